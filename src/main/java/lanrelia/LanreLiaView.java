/*
 * Runs the main window of a Swing Application Framework program whose table lists the stored files
 * of one open database, and lets the user search them, page through them and edit their tags,
 * notes and names. The view keeps the current search criteria and hands data work to a
 * LanreLiaModel; the model's file list feeds the table and its pageMsg property feeds the page
 * label, both through read-only bindings. Opening, backup, restore and compaction go through
 * static LanreLiaLogic calls. Most actions first confirm that a database is open, then change the
 * model's data or page offset, then call refresh. refresh reloads the model with the stored
 * criteria and enables the four paging buttons from the model's flags.
 */
package lanrelia;

import lanrelia.dialog.IniDialog;
import lanrelia.dialog.NewDbDialog;
import lanrelia.dialog.SavedDbDialog;
import lanrelia.lib.DBparam;
import lanrelia.lib.FileData;
import lanrelia.lib.IniData;
import lanrelia.model.LanreLiaModel;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * The application's main frame.
 */
public class LanreLiaView extends FrameView {

    /**
     * Created in the constructor before initComponents, because the table binding and the
     * page-label binding read this instance's file list and pageMsg while the components are
     * built.
     */
    private LanreLiaModel lanreLiaModel;
    /**
     * Assigned in initComponents, which runs in the constructor; every label text and message
     * dialog reads from it, so it must not be used before that call.
     */
    private ResourceMap resourceMap;
    // 現在の検索条件 (0:ファイル名 1:タグとメモ 2:全て)
    private int searchType = 2;
    /**
     * The word and note criteria sit alongside searchType, so refresh and the paging actions can
     * reload with the same search. Only search changes these fields. The starting values of type 2
     * with empty strings mean "show all".
     */
    private String searchWord = "";
    private String searchNote = "";

    /**
     * コンストラクタ
     * @param app
     */
    public LanreLiaView(SingleFrameApplication app) {
        // FrameView needs the application before getFrame, getApplication and the context lookups
        // below can work.
        super(app);
        // The model gets a reference back to this view before the components exist, and
        // initComponents then binds to the model. Swapping these lines would bind widgets to a
        // null model.
        lanreLiaModel = new LanreLiaModel();
        lanreLiaModel.setView(this);
        initComponents();

        // タスクのメッセージをステータスバーに表示する
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // The TaskMonitor reports on the application's tasks, such as the register task returned
        // by registerFiles. Only the "message" property goes to the status bar, and other
        // properties like progress are ignored.
        taskMonitor.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("message".equals(evt.getPropertyName())) {
                    statusMessageLabel.setText((String) evt.getNewValue());
                }
            }
        });

        // Webサーバの起動
        lanreLiaModel.setServer(IniData.getInstance().isServer());
        // Reads the model's resulting state rather than the setting itself, so the check mark
        // shows whatever server state setServer actually left.
        serverCheckBoxMenuItem.setSelected(lanreLiaModel.isServer());

        // 引数で指定されたデータベースを開く
        final String currentDb = ((LanreLiaApp) app).getCurrentDb();
        // A null value means no database was named at startup. Otherwise opening is queued on the
        // event dispatch thread, so it runs after the constructor returns, and any dialog openDb
        // shows is owned by the frame this view has built.
        if (currentDb != null) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // The name may carry the ".h2.db" suffix or not, because openDb strips it
                    // either way.
                    openDb(new File(currentDb));
                }
            });
        }
    }

    private void initComponents() {
        // Collects the table and page-label bindings so the single bind call near the end starts
        // them together.
        bindingGroup = new BindingGroup();

        mainPanel = new JPanel();
        dbLabel = new JLabel();
        dbFileLabel = new JLabel();
        wordLabel = new JLabel();
        wordTextField = new JTextField();
        searchFileButton = new JButton();
        tagLabel = new JLabel();
        tagTextField = new JTextField();
        noteLabel = new JLabel();
        noteTextField = new JTextField();
        searchTagButton = new JButton();
        showAllButton = new JButton();
        jScrollPane1 = new JScrollPane();
        fileTable = new JTable();
        firstButton = new JButton();
        prevButton = new JButton();
        nextButton = new JButton();
        lastButton = new JButton();
        pageLabel = new JLabel();
        idsTitleLabel = new JLabel();
        idsLabel = new JLabel();
        tagEditLabel = new JLabel();
        tagEditTextField = new JTextField();
        updateTagButton = new JButton();
        tagStateLabel = new JLabel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openDbMenuItem = new JMenuItem();
        registerMenuItem = new JMenuItem();
        savedDbMenuItem = new JMenuItem();
        dbMenu = new JMenu();
        settingsMenuItem = new JMenuItem();
        backupMenuItem = new JMenuItem();
        restoreMenuItem = new JMenuItem();
        compactMenuItem = new JMenuItem();
        outFileMenuItem = new JMenuItem();
        editMenu = new JMenu();
        openFileMenuItem = new JMenuItem();
        browseFileMenuItem = new JMenuItem();
        deleteFileMenuItem = new JMenuItem();
        editNoteMenuItem = new JMenuItem();
        renameFileMenuItem = new JMenuItem();
        serverCheckBoxMenuItem = new JCheckBoxMenuItem();
        exitMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();

        resourceMap = org.jdesktop.application.Application.getInstance(lanrelia.LanreLiaApp.class).getContext().getResourceMap(LanreLiaView.class);
        // The ActionMap is built from this instance's @Action methods. Each key passed to get
        // below must match a method name exactly, such as "searchFile" for searchFile(), or the
        // component receives no action.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(lanrelia.LanreLiaApp.class).getContext().getActionMap(LanreLiaView.class, this);

        mainPanel.setName("mainPanel"); // NOI18N

        dbLabel.setText(resourceMap.getString("dbLabel.text")); // NOI18N
        dbLabel.setName("dbLabel"); // NOI18N

        dbFileLabel.setText(resourceMap.getString("dbFileLabel.text")); // NOI18N
        dbFileLabel.setName("dbFileLabel"); // NOI18N

        wordLabel.setText(resourceMap.getString("wordLabel.text")); // NOI18N
        wordLabel.setName("wordLabel"); // NOI18N

        wordTextField.setName("wordTextField"); // NOI18N

        searchFileButton.setAction(actionMap.get("searchFile")); // NOI18N
        searchFileButton.setName("searchFileButton"); // NOI18N

        tagLabel.setText(resourceMap.getString("tagLabel.text")); // NOI18N
        tagLabel.setName("tagLabel"); // NOI18N

        tagTextField.setName("tagTextField"); // NOI18N

        noteLabel.setText(resourceMap.getString("noteLabel.text")); // NOI18N
        noteLabel.setName("noteLabel"); // NOI18N

        noteTextField.setName("noteTextField"); // NOI18N

        searchTagButton.setAction(actionMap.get("searchTag")); // NOI18N
        searchTagButton.setName("searchTagButton"); // NOI18N

        showAllButton.setAction(actionMap.get("showAll")); // NOI18N
        showAllButton.setName("showAllButton"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        fileTable.setName("fileTable"); // NOI18N
        // Several rows may be selected, because the delete, open, browse, export and tag actions
        // all work on the list from getSelectedIds.
        fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // READ strategy: the table only mirrors the model's list, and every column is set
        // non-editable. Changes go through the menu and tag actions, which update the model and
        // then reload it.
        JTableBinding jTableBinding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ, lanreLiaModel.getFileDataList(), fileTable);
        // Each column reads an EL property from the list element, so the element type must expose
        // fileName, fileType, fileSize, note and accDateFormat getters.
        JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${fileName}"));
        columnBinding.setColumnName(resourceMap.getString("fileTable.columnModel.title0")); // NOI18N
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${fileType}"));
        columnBinding.setColumnName(resourceMap.getString("fileTable.columnModel.title1")); // NOI18N
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${fileSize}"));
        columnBinding.setColumnName(resourceMap.getString("fileTable.columnModel.title2")); // NOI18N
        // The size column is declared Long, so JTable uses its number renderer for it instead of
        // plain text.
        columnBinding.setColumnClass(Long.class);
        columnBinding.setEditable(false);
        columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${note}"));
        columnBinding.setColumnName(resourceMap.getString("fileTable.columnModel.title3")); // NOI18N
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        columnBinding = jTableBinding.addColumnBinding(ELProperty.create("${accDateFormat}"));
        columnBinding.setColumnName(resourceMap.getString("fileTable.columnModel.title4")); // NOI18N
        columnBinding.setColumnClass(String.class);
        columnBinding.setEditable(false);
        bindingGroup.addBinding(jTableBinding);
        jTableBinding.bind();
        jScrollPane1.setViewportView(fileTable);
        // Keeps the tag-editing row in step with the selection by asking the model to show the
        // tags of the selected ids.
        fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // While the user drags a selection, intermediate events are skipped, so showTags
                // runs once for the selection that finally settles.
                if (!e.getValueIsAdjusting()) {
                    lanreLiaModel.showTags(getSelectedIds());
                }
            }
        });

        firstButton.setAction(actionMap.get("firstPage")); // NOI18N
        // The paging buttons start disabled, and only refresh enables them from the model's flags
        // after a database is loaded.
        firstButton.setEnabled(false);
        firstButton.setName("firstButton"); // NOI18N

        prevButton.setAction(actionMap.get("prevPage")); // NOI18N
        prevButton.setEnabled(false);
        prevButton.setName("prevButton"); // NOI18N

        nextButton.setAction(actionMap.get("nextPage")); // NOI18N
        nextButton.setEnabled(false);
        nextButton.setName("nextButton"); // NOI18N

        lastButton.setAction(actionMap.get("lastPage")); // NOI18N
        lastButton.setEnabled(false);
        lastButton.setName("lastButton"); // NOI18N

        pageLabel.setName("pageLabel"); // NOI18N

        idsTitleLabel.setText(resourceMap.getString("idsTitleLabel.text")); // NOI18N
        idsTitleLabel.setName("idsTitleLabel"); // NOI18N

        idsLabel.setName("idsLabel"); // NOI18N

        tagEditLabel.setText(resourceMap.getString("tagEditLabel.text")); // NOI18N
        tagEditLabel.setName("tagEditLabel"); // NOI18N

        tagEditTextField.setName("tagEditTextField"); // NOI18N

        updateTagButton.setAction(actionMap.get("updateTag")); // NOI18N
        updateTagButton.setName("updateTagButton"); // NOI18N

        tagStateLabel.setForeground(resourceMap.getColor("tagStateLabel.foreground")); // NOI18N
        tagStateLabel.setName("tagStateLabel"); // NOI18N

        // The page label's text follows the model's pageMsg property one way, so refresh only has
        // to reload the model to update the label.
        AutoBinding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, lanreLiaModel, ELProperty.create("${pageMsg}"), pageLabel, BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        // Six rows from top to bottom: database path, file-name search, tag and note search, the
        // table, the paging buttons with the page label, and the tag editing row.
        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Horizontally, each row is a sequence inside the container gaps. The table, path label,
        // text fields and page label grow up to Short.MAX_VALUE, while idsLabel is held at 80
        // pixels so long id lists do not push the tag field aside.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 660, Short.MAX_VALUE)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(dbLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(dbFileLabel, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE))
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(wordLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(wordTextField, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(searchFileButton))
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(tagLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(tagTextField, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(noteLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(noteTextField, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(searchTagButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(showAllButton))
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(firstButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(prevButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(nextButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(lastButton)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(pageLabel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE))
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(idsTitleLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(idsLabel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(tagEditLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(tagEditTextField, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(updateTagButton)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(tagStateLabel)))
                .addContainerGap())
        );
        // Vertically, the rows are baseline-aligned groups, and only the scroll pane can grow,
        // from 300 pixels upward, when the window is resized.
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(dbLabel)
                    .addComponent(dbFileLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(wordLabel)
                    .addComponent(wordTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(searchFileButton))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(tagLabel)
                    .addComponent(tagTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(noteLabel)
                    .addComponent(noteTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(searchTagButton)
                    .addComponent(showAllButton))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(firstButton)
                    .addComponent(prevButton)
                    .addComponent(nextButton)
                    .addComponent(lastButton)
                    .addComponent(pageLabel))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(idsTitleLabel)
                    .addComponent(idsLabel)
                    .addComponent(tagEditLabel)
                    .addComponent(tagEditTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(updateTagButton)
                    .addComponent(tagStateLabel))
                .addContainerGap())
        );

        // The File menu holds open, saved credentials, register, export, the server toggle and
        // exit. The Edit menu acts on the selected rows, and the database menu holds settings,
        // backup, restore and compaction.
        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        openDbMenuItem.setAction(actionMap.get("openDb")); // NOI18N
        openDbMenuItem.setName("openDbMenuItem"); // NOI18N
        fileMenu.add(openDbMenuItem);

        savedDbMenuItem.setAction(actionMap.get("savedDb")); // NOI18N
        savedDbMenuItem.setName("savedDbMenuItem"); // NOI18N
        fileMenu.add(savedDbMenuItem);

        registerMenuItem.setAction(actionMap.get("registerFiles")); // NOI18N
        registerMenuItem.setName("registerMenuItem"); // NOI18N
        fileMenu.add(registerMenuItem);

        outFileMenuItem.setAction(actionMap.get("outFile")); // NOI18N
        outFileMenuItem.setName("outFileMenuItem"); // NOI18N
        fileMenu.add(outFileMenuItem);

        // A JCheckBoxMenuItem toggles its selected state before firing its action, so switchServer
        // reads the new state.
        serverCheckBoxMenuItem.setAction(actionMap.get("switchServer")); // NOI18N
        serverCheckBoxMenuItem.setName("serverCheckBoxMenuItem"); // NOI18N
        fileMenu.add(serverCheckBoxMenuItem);

        // There is no quit method in this class, so the key is resolved through the action map's
        // parent chain in the application.
        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setText(resourceMap.getString("editMenu.text")); // NOI18N
        editMenu.setName("editMenu"); // NOI18N

        openFileMenuItem.setAction(actionMap.get("openFile")); // NOI18N
        openFileMenuItem.setName("openFileMenuItem"); // NOI18N
        editMenu.add(openFileMenuItem);

        browseFileMenuItem.setAction(actionMap.get("browseFile")); // NOI18N
        browseFileMenuItem.setName("browseFileMenuItem"); // NOI18N
        editMenu.add(browseFileMenuItem);

        editNoteMenuItem.setAction(actionMap.get("editNote")); // NOI18N
        editNoteMenuItem.setName("editNoteMenuItem"); // NOI18N
        editMenu.add(editNoteMenuItem);

        renameFileMenuItem.setAction(actionMap.get("renameFile")); // NOI18N
        renameFileMenuItem.setName("renameFileMenuItem"); // NOI18N
        editMenu.add(renameFileMenuItem);

        deleteFileMenuItem.setAction(actionMap.get("deleteFile")); // NOI18N
        deleteFileMenuItem.setName("deleteFileMenuItem"); // NOI18N
        editMenu.add(deleteFileMenuItem);

        menuBar.add(editMenu);

        dbMenu.setText(resourceMap.getString("dbMenu.text")); // NOI18N
        dbMenu.setName("dbMenu"); // NOI18N

        settingsMenuItem.setAction(actionMap.get("settings")); // NOI18N
        settingsMenuItem.setName("settingsMenuItem"); // NOI18N
        dbMenu.add(settingsMenuItem);

        backupMenuItem.setAction(actionMap.get("backupDb")); // NOI18N
        backupMenuItem.setName("backupMenuItem"); // NOI18N
        dbMenu.add(backupMenuItem);

        restoreMenuItem.setAction(actionMap.get("restoreDb")); // NOI18N
        restoreMenuItem.setName("restoreMenuItem"); // NOI18N
        dbMenu.add(restoreMenuItem);

        compactMenuItem.setAction(actionMap.get("compactDb")); // NOI18N
        compactMenuItem.setName("compactMenuItem"); // NOI18N
        dbMenu.add(compactMenuItem);

        menuBar.add(dbMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        // The status bar is a 2-pixel separator above the message label, which the TaskMonitor
        // listener in the constructor fills.
        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 680, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel, GroupLayout.DEFAULT_SIZE, 660, Short.MAX_VALUE)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(statusMessageLabel)
                .addGap(3, 3, 3))
        );

        // This starts the table and page-label bindings, so the widgets show the model's current
        // list and page message from here on.
        bindingGroup.bind();

        // These calls hand the finished panel, menu bar and status panel to FrameView, which
        // places them in the frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    /**
     * データベースファイルを選択して開きます。
     */
    @Action
    public void openDb() {
        // The chooser starts in the working directory. If the user cancels, nothing changes and
        // the current database stays on screen.
        JFileChooser fc = new JFileChooser(".");
        if (fc.showOpenDialog(getFrame()) == JFileChooser.APPROVE_OPTION) {
            openDb(fc.getSelectedFile());
        }
    }

    /**
     * データベースを開き、先頭ページから全てのファイルを表示します。
     * 記録されたユーザIDとパスワードがなければ、入力を求めます。
     * @param file データベースファイル (X.h2.db はデータベース X を表す)
     * @return 開けた場合 true
     */
    public boolean openDb(File file) {
        // Both "X.h2.db" and "X" name database X. For example, "/data/books.h2.db" becomes
        // "/data/books", while "/data/books" is left as it is. That base path is used both to look
        // up stored credentials and to compare against the opened name below.
        String path = file.getAbsolutePath();
        if (path.endsWith(".h2.db")) {
            path = path.substring(0, path.length() - ".h2.db".length());
        }
        // A non-null result means a user id and password are stored for this path, so it opens
        // with them directly. Otherwise the modal NewDbDialog asks for them and does the opening
        // itself.
        DBparam db = LanreLiaLogic.getDbFile(path);
        if (db != null) {
            LanreLiaLogic.openDB(path, db.getUsrId(), db.getUsrPassword());
        } else {
            NewDbDialog dialog = new NewDbDialog(getFrame(), true);
            dialog.setDbFile(new File(path));
            dialog.setLocationRelativeTo(getFrame());
            dialog.setVisible(true);
        }
        // This check runs after either branch. If nothing is open, the view returns to its
        // no-database state: the label text goes back to its resource default, the model is
        // cleared and all paging buttons are disabled, so they cannot page a list that no longer
        // exists.
        if (!LanreLiaLogic.isOpened()) {
            JOptionPane.showMessageDialog(getFrame(), resourceMap.getString("openError.message"));
            // 開いているデータベースはないので、表示を開く前の状態に戻す
            dbFileLabel.setText(resourceMap.getString("dbFileLabel.text"));
            lanreLiaModel.clear();
            firstButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            lastButton.setEnabled(false);
            return false;
        }
        // An open database whose name differs from path means the requested one was not opened
        // (the comment marks this as cancelled). The display of the database that is still open is
        // left untouched.
        if (!path.equals(LanreLiaLogic.getDbFileName())) {
            // 取り消された
            return false;
        }
        // On success the full path is shown, and the list restarts as "show all" from the first
        // page, whatever criteria were set for the previous database.
        dbFileLabel.setText(LanreLiaLogic.getDbFileName());
        search(2, "", "");
        return true;
    }

    /**
     * ユーザIDとパスワードを記録したデータベースの一覧を表示します。
     */
    @Action
    public void savedDb() {
        SavedDbDialog dialog = new SavedDbDialog(getFrame(), true);
        dialog.setLocationRelativeTo(getFrame());
        dialog.setVisible(true);
    }

    /**
     * 設定を変更し、一覧を新しい件数で表示し直します。
     */
    @Action
    public void settings() {
        // The modal dialog blocks until it closes. Only then does the list reload, and only if a
        // database is open, so the noDb message never appears just for changing settings.
        IniDialog dialog = new IniDialog(getFrame(), true);
        dialog.setLocationRelativeTo(getFrame());
        dialog.setVisible(true);
        if (LanreLiaLogic.isOpened()) {
            refresh();
        }
    }

    /**
     * 開いているデータベースを作業ディレクトリにバックアップします。
     */
    @Action
    public void backupDb() {
        if (!checkOpened()) {
            return;
        }
        try {
            // The message reports a zip path built from the database's base name in the working
            // directory. For example, "/data/books" is reported as "<working dir>/books.zip".
            LanreLiaLogic.backupDb();
            File zip = new File(new File(LanreLiaLogic.getDbFileName()).getName() + ".zip");
            JOptionPane.showMessageDialog(getFrame(), resourceMap.getString("backupDb.message", zip.getAbsolutePath()));
        } catch (Exception ex) {
            Logger.getLogger(LanreLiaView.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(getFrame(), resourceMap.getString("backupError.message"));
        }
    }

    /**
     * 選択したバックアップから、開いているデータベースを復元します。
     */
    @Action
    public void restoreDb() {
        if (!checkOpened()) {
            return;
        }
        JFileChooser fc = new JFileChooser(".");
        if (fc.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // The chosen file's absolute path goes to the restore. A cancelled chooser returns
            // above, before anything is touched.
            LanreLiaLogic.restoreDb(fc.getSelectedFile().getAbsolutePath());
        } catch (Exception ex) {
            Logger.getLogger(LanreLiaView.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(getFrame(), resourceMap.getString("restoreError.message"));
        }
        // The list reloads whether or not the restore threw, so the table shows the database as it
        // is now.
        refresh();
    }

    /**
     * 開いているデータベースを最適化します。
     */
    @Action
    public void compactDb() {
        if (!checkOpened()) {
            return;
        }
        try {
            // The success message appears only if compactDb returns normally. The refresh after
            // the try block runs in both cases.
            LanreLiaLogic.compactDb();
            JOptionPane.showMessageDialog(getFrame(), resourceMap.getString("compactDb.message"));
        } catch (Exception ex) {
            Logger.getLogger(LanreLiaView.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(getFrame(), resourceMap.getString("compactError.message"));
        }
        refresh();
    }

    /**
     * ファイル名で検索します。
     */
    @Action
    public void searchFile() {
        // A file-name search takes only the word field. The note criterion is set to "".
        search(0, wordTextField.getText(), "");
    }

    /**
     * タグとメモで検索します。
     */
    @Action
    public void searchTag() {
        // A tag and note search sends both fields as typed. Splitting on spaces is left to the
        // model's reload.
        search(1, tagTextField.getText(), noteTextField.getText());
    }

    /**
     * 全てのファイルを表示します。
     */
    @Action
    public void showAll() {
        search(2, "", "");
    }

    /**
     * 検索条件を変えて、先頭ページから表示します。
     * @param type 0:ファイル名 1:タグとメモ 2:全て
     * @param word ファイル名またはタグ (空白区切り)
     * @param note メモ (空白区切り)
     */
    public void search(int type, String word, String note) {
        // New criteria always restart from the first page. Otherwise a search could land on an
        // offset beyond the new, shorter result.
        searchType = type;
        searchWord = word;
        searchNote = note;
        lanreLiaModel.setPageOffset(0);
        refresh();
    }

    @Action
    public void firstPage() {
        // The first page is set here directly. The other three paging actions leave the offset
        // arithmetic to the model, and each then reloads through refresh.
        lanreLiaModel.setPageOffset(0);
        refresh();
    }

    @Action
    public void prevPage() {
        lanreLiaModel.pagePrev();
        refresh();
    }

    @Action
    public void nextPage() {
        lanreLiaModel.pageNext();
        refresh();
    }

    @Action
    public void lastPage() {
        lanreLiaModel.pageLast();
        refresh();
    }

    /**
     * 現在の検索条件で一覧を読み直します。
     */
    public void refresh() {
        // When no database is open, this shows the noDb message as a side effect and leaves the
        // table as it was. Callers that must stay silent, such as settings, check isOpened first.
        if (!checkOpened()) {
            return;
        }
        lanreLiaModel.reload(searchType, searchWord, searchNote);
        // The array is indexed as 0 first, 1 previous, 2 next and 3 last, so the model must return
        // at least four flags. They are applied after reload so they match the page just loaded.
        boolean[] pageButton = lanreLiaModel.getPageButton();
        firstButton.setEnabled(pageButton[0]);
        prevButton.setEnabled(pageButton[1]);
        nextButton.setEnabled(pageButton[2]);
        lastButton.setEnabled(pageButton[3]);
    }

    /**
     * データベースが開かれていなければ、その旨を表示します。
     * @return 開かれている場合 true
     */
    private boolean checkOpened() {
        // Returning false always comes with a message dialog, so callers just return without
        // reporting anything themselves.
        if (LanreLiaLogic.isOpened()) {
            return true;
        }
        JOptionPane.showMessageDialog(getFrame(), resourceMap.getString("noDb.message"));
        return false;
    }

    /**
     * 選択したファイルを、同じタグを付けて登録します。
     * @return 登録のタスク。取り消された場合 null
     */
    @Action
    public Task registerFiles() {
        // Returning a Task from an @Action method lets the framework run it in the background, and
        // the TaskMonitor shows its messages in the status bar. Returning null means there is
        // nothing to run.
        if (!checkOpened()) {
            return null;
        }
        JFileChooser fc = new JFileChooser(".");
        // Several files can be chosen at once, and all of them are registered with the same tag
        // string.
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        String tags = JOptionPane.showInputDialog(getFrame(), resourceMap.getString("registerTags.message"));
        // A cancelled input dialog returns null and aborts the registration. An empty string is
        // accepted and passed on as the tag text.
        if (tags == null) {
            return null;
        }
        return new LanreLiaApp.RegisterFileTask(getApplication(), Arrays.asList(fc.getSelectedFiles()), tags);
    }

    /**
     * 選択されたファイルを削除します。
     */
    @Action
    public void deleteFile() {
        if (checkOpened()) {
            // The current selection is passed to the model as it is. After deletion, refresh
            // reloads the page so removed rows disappear and the paging buttons are recalculated.
            lanreLiaModel.delFileList(getSelectedIds());
            refresh();
        }
    }

    /**
     * 選択されたファイルをアプリケーションで開きます。
     */
    @Action
    public void openFile() {
        if (checkOpened()) {
            // Opening a file changes no stored data, so there is no refresh afterwards. The same
            // holds for browseFile and outFile.
            lanreLiaModel.openFileByApp(getSelectedIds());
        }
    }

    /**
     * 選択されたファイルをWebサーバ経由でブラウザに表示します。
     */
    @Action
    public void browseFile() {
        if (checkOpened()) {
            lanreLiaModel.openFileByBrowse(getSelectedIds());
        }
    }

    /**
     * 選択されたファイルをフォルダに書き出します。
     */
    @Action
    public void outFile() {
        if (checkOpened()) {
            lanreLiaModel.outFile(getSelectedIds());
        }
    }

    /**
     * 選択された全てのファイルのタグを、入力したタグに置き換えます。
     */
    @Action
    public void updateTag() {
        // The ids are read before the checks, because checkSelected needs the list. With an empty
        // selection the user gets the noSelection message and nothing is updated.
        List<Long> ids = getSelectedIds();
        if (!checkOpened() || !checkSelected(ids)) {
            return;
        }
        List<String> tagList = new ArrayList<String>();
        // Splitting on single spaces leaves empty pieces wherever spaces repeat or lead. Those are
        // dropped, so "a  b " gives ["a", "b"]. An empty field gives an empty list, which is still
        // passed to updateTag.
        for (String s : tagEditTextField.getText().split(" ")) {
            if (!s.equals("")) {
                tagList.add(s);
            }
        }
        lanreLiaModel.updateTag(ids, tagList);
        // Only the tag row is redrawn, without a refresh, because tags are not a table column and
        // a reload would reset the selection.
        lanreLiaModel.showTags(ids);
    }

    /**
     * 選択されたファイルのメモを変更します。
     */
    @Action
    public void editNote() {
        // A null result means either no database is open or no row is selected. The matching
        // message has already been shown.
        FileData fd = getSelectedFile();
        if (fd == null) {
            return;
        }
        // The dialog opens with the current note. Cancel returns null and changes nothing, while
        // an empty string is saved as the new note.
        String note = JOptionPane.showInputDialog(getFrame(), resourceMap.getString("editNote.message"), fd.getNote());
        if (note != null) {
            lanreLiaModel.updateNote(fd.getId(), note);
            refresh();
        }
    }

    /**
     * 選択されたファイルの名前を変更します。
     */
    @Action
    public void renameFile() {
        FileData fd = getSelectedFile();
        if (fd == null) {
            return;
        }
        String fileName = JOptionPane.showInputDialog(getFrame(), resourceMap.getString("renameFile.message"), fd.getFileName());
        // Unlike a note, an empty name is treated like cancel and not saved.
        if (fileName != null && !fileName.equals("")) {
            lanreLiaModel.updateFileName(fd.getId(), fileName);
            refresh();
        }
    }

    /**
     * 一覧で選択されているファイルのIDを返します。
     * @return ID のリスト
     */
    private List<Long> getSelectedIds() {
        List<Long> list = new ArrayList<Long>();
        // Selected rows are view indices. Each one is converted to a model index before the list
        // lookup, so the ids stay correct if a sorter or filter is ever added. The ids follow the
        // table's selection order.
        for (int row : fileTable.getSelectedRows()) {
            list.add(lanreLiaModel.getFileDataList().get(fileTable.convertRowIndexToModel(row)).getId());
        }
        return list;
    }

    /**
     * 一覧で最初に選択されているファイルを返します。
     * @return ファイル。データベースが開かれていないか、選択されていない場合 null
     */
    private FileData getSelectedFile() {
        // Only the first selected id is used. The FileData is fetched from the model by that id
        // rather than taken from the table row.
        List<Long> ids = getSelectedIds();
        if (!checkOpened() || !checkSelected(ids)) {
            return null;
        }
        return lanreLiaModel.getFileData(ids.get(0));
    }

    /**
     * ファイルが選択されていなければ、その旨を表示します。
     * @return 選択されている場合 true
     */
    private boolean checkSelected(List<Long> ids) {
        // Any non-empty list passes. An empty list shows noSelection and returns false, and
        // callers then stop without further messages.
        if (ids.size() > 0) {
            return true;
        }
        JOptionPane.showMessageDialog(getFrame(), resourceMap.getString("noSelection.message"));
        return false;
    }

    /**
     * Webサーバを起動または停止します。
     */
    @Action
    public void switchServer() {
        // The menu item has already toggled when this runs, so the model receives the new check
        // state and starts or stops the server to match.
        lanreLiaModel.setServer(serverCheckBoxMenuItem.isSelected());
    }

    /**
     * 選択されたファイルのタグを表示します。
     * @param ids ファイルのID (カンマ区切り)
     * @param tags タグ (空白区切り)
     * @param flgSame 全てのファイルのタグが同じ場合 true
     */
    public void showTag(String ids, String tags, boolean flgSame) {
        // Sets the three tag-row widgets straight from its arguments: the comma-separated ids, the
        // space-separated tags for editing, and the warning label.
        idsLabel.setText(ids);
        tagEditTextField.setText(tags);
        // When the selected files have different tags, the resource warning appears next to the
        // field, because Update will replace every selected file's tags with the field's text.
        // Otherwise the label is cleared.
        tagStateLabel.setText(flgSame ? "" : resourceMap.getString("tagStateLabel.text"));
    }

    /**
     * モデルを返します。
     * @return モデル
     */
    public LanreLiaModel getLanreLiaModel() {
        // Returns the same instance the table and page label are bound to, so changes made through
        // it show up in this window.
        return lanreLiaModel;
    }

    /**
     * These components are created and named in initComponents. Their names match the resource
     * keys, so the framework can inject text from the resource map.
     */
    private JLabel dbFileLabel;
    private JLabel dbLabel;
    private JMenuItem backupMenuItem;
    private JMenuItem compactMenuItem;
    private JMenu dbMenu;
    private JMenuItem restoreMenuItem;
    private JMenuItem savedDbMenuItem;
    private JMenuItem settingsMenuItem;
    private JMenuItem browseFileMenuItem;
    private JMenuItem deleteFileMenuItem;
    private JMenu editMenu;
    private JMenuItem editNoteMenuItem;
    private JLabel idsLabel;
    private JLabel idsTitleLabel;
    private JMenuItem openFileMenuItem;
    private JMenuItem outFileMenuItem;
    private JMenuItem registerMenuItem;
    private JMenuItem renameFileMenuItem;
    private JLabel tagEditLabel;
    private JTextField tagEditTextField;
    private JLabel tagStateLabel;
    private JButton updateTagButton;
    private JMenuItem exitMenuItem;
    private JTable fileTable;
    private JMenu fileMenu;
    private JButton firstButton;
    private JScrollPane jScrollPane1;
    private JButton lastButton;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JButton nextButton;
    private JLabel noteLabel;
    private JTextField noteTextField;
    private JMenuItem openDbMenuItem;
    private JLabel pageLabel;
    private JButton prevButton;
    private JButton searchFileButton;
    private JButton searchTagButton;
    private JCheckBoxMenuItem serverCheckBoxMenuItem;
    private JButton showAllButton;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private JSeparator statusPanelSeparator;
    private JLabel tagLabel;
    private JTextField tagTextField;
    private JLabel wordLabel;
    private JTextField wordTextField;
    /**
     * This group holds the table binding and the pageMsg-to-label binding, and initComponents
     * starts them together with one bind call.
     */
    private BindingGroup bindingGroup;
}
