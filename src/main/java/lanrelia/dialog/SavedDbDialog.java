/*
 * Shows the databases whose user ID and password were recorded and lets the user delete chosen
 * entries. A SavedDbModel supplies the list, and a read-only binding connects it to the JList.
 * deleteDb passes the selected positions to the model, and close only hides the dialog. The model
 * is created before the components because the binding reads its list, and it is opened only after
 * that binding is in place.
 */
package lanrelia.dialog;

import lanrelia.model.SavedDbModel;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import org.jdesktop.application.Action;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.swingbinding.JListBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * SavedDbDialogクラス
 * ユーザIDとパスワードを記録したデータベースの一覧を表示し、記録を削除します。
 */
public class SavedDbDialog extends javax.swing.JDialog {

    private JButton jButtonClose;
    private JButton jButtonDelete;
    private JLabel jLabel1;
    private JList dbList;
    private JScrollPane jScrollPane1;
    private SavedDbModel savedDbModel;
    private BindingGroup bindingGroup;

    /**
     * コンストラクタ
     * @param parent
     * @param modal
     */
    public SavedDbDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Must exist before initComponents, which passes savedDbModel.getDbList() to the JList
        // binding.
        savedDbModel = new SavedDbModel();
        initComponents();
        // Called after initComponents, so it works on the model whose list is already bound to the
        // JList.
        savedDbModel.openDb();
    }

    private void initComponents() {
        bindingGroup = new BindingGroup();

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        dbList = new JList();
        jButtonDelete = new JButton();
        jButtonClose = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(lanrelia.LanreLiaApp.class).getContext().getResourceMap(SavedDbDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        dbList.setName("dbList"); // NOI18N

        // READ copies from the model's list into the JList only; the JList never writes back, so
        // removing entries goes through deleteDb and the model.
        JListBinding jListBinding = SwingBindings.createJListBinding(AutoBinding.UpdateStrategy.READ, savedDbModel.getDbList(), dbList);
        bindingGroup.addBinding(jListBinding);
        jScrollPane1.setViewportView(dbList);

        // The keys "deleteDb" and "close" name the @Action methods of this instance.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(lanrelia.LanreLiaApp.class).getContext().getActionMap(SavedDbDialog.class, this);
        jButtonDelete.setAction(actionMap.get("deleteDb")); // NOI18N
        jButtonDelete.setMinimumSize(new Dimension(80, 21));
        jButtonDelete.setName("jButtonDelete"); // NOI18N

        jButtonClose.setAction(actionMap.get("close")); // NOI18N
        jButtonClose.setMinimumSize(new Dimension(80, 21));
        jButtonClose.setName("jButtonClose"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonDelete, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonClose, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Equal widths for the two buttons.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonClose, jButtonDelete});

        // Only the scroll pane stretches vertically, from a preferred height of 180.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonDelete)
                    .addComponent(jButtonClose))
                .addContainerGap())
        );

        // Activates the list binding added above, which fills the JList from the model's list.
        bindingGroup.bind();

        pack();
    }

    /**
     * 選択されたデータベースの記録を削除します。
     */
    @Action
    public void deleteDb() {
        // getSelectedIndices returns the selected rows in ascending order, or an empty array when
        // none is selected; the positions refer to the JList, which mirrors the model's list.
        savedDbModel.deleteDbList(dbList.getSelectedIndices());
    }

    /**
     * ダイアログを閉じます。
     */
    @Action
    public void close() {
        // Only hides the dialog; the window's close button disposes it instead.
        setVisible(false);
    }
}
