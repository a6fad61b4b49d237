/*
 * Presents a fixed-size dialog that collects a user ID, a password and a save option for a
 * database file that the caller supplies. Widget texts and colors come from this class's Swing
 * Application Framework resource map, and both buttons get their behavior from its action map, so
 * OK runs makeDb and Cancel runs cancel. setDbFile must be called before OK is pressed, because
 * makeDb passes the stored path to LanreLiaLogic.openDB and, when the check box is ticked, to
 * LanreLiaLogic.saveDbFile. Both actions hide the dialog rather than dispose it, while closing it
 * from the window frame disposes it.
 */
package lanrelia.dialog;

import lanrelia.LanreLiaLogic;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.regex.Pattern;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import org.jdesktop.application.Action;

/**
 * NewDbDialogクラス
 *
 */
public class NewDbDialog extends javax.swing.JDialog {

    private JPasswordField dbPasswordField;
    private JButton jButtonCancel;
    private JButton jButtonOk;
    /**
     * Starts selected, and makeDb reads it to decide whether the credentials are also passed to
     * LanreLiaLogic.saveDbFile.
     */
    private JCheckBox jCheckBox_flg;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    /**
     * Shows one validation message at a time; makeDb clears it after each check that passes.
     */
    private JLabel jLabelError;
    private JLabel newFileLabel;
    private JTextField usrIdTextField;
    /**
     * Absolute path set by setDbFile; it stays null until that call.
     */
    private String dbFile;


    /**
     * コンストラクタ
     * @param parent
     * @param modal
     */
     public NewDbDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Every widget must exist before the dialog is shown, because makeDb and setDbFile use the
        // fields directly.
        initComponents();
    }

    /**
     * Creates all widgets, applies texts, names and actions from the framework maps, lays them out
     * with GroupLayout and ends with pack.
     */
    private void initComponents() {
        jButtonCancel = new JButton();
        jButtonOk = new JButton();
        jLabel1 = new JLabel();
        newFileLabel = new JLabel();
        usrIdTextField = new JTextField();
        dbPasswordField = new JPasswordField();
        jLabel5 = new JLabel();
        jLabel2 = new JLabel();
        jLabel6 = new JLabel();
        jCheckBox_flg = new JCheckBox();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabelError = new JLabel();

        // Only closing from the window frame disposes the dialog; both actions merely hide it.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Each key such as "Form.title" or "jLabel1.text" is looked up in the resources bound to
        // NewDbDialog, so text changes belong in that resource bundle.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(lanrelia.LanreLiaApp.class).getContext().getResourceMap(NewDbDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        setResizable(false);

        // Actions are looked up by name, so "cancel" and "makeDb" must match the @Action method
        // names; an unknown name yields no action and the button does nothing.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(lanrelia.LanreLiaApp.class).getContext().getActionMap(NewDbDialog.class, this);
        jButtonCancel.setAction(actionMap.get("cancel")); // NOI18N
        // Set after setAction so the resource text replaces the text that the action supplies; the
        // OK button keeps its action's text.
        jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
        // Both buttons get the same fixed bounds so they stay at 80 by 21 regardless of their
        // text.
        jButtonCancel.setMaximumSize(new Dimension(80, 21));
        jButtonCancel.setMinimumSize(new Dimension(80, 21));
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        jButtonOk.setAction(actionMap.get("makeDb")); // NOI18N
        jButtonOk.setMaximumSize(new Dimension(80, 21));
        jButtonOk.setMinimumSize(new Dimension(80, 21));
        jButtonOk.setName("jButtonOk"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        newFileLabel.setText(resourceMap.getString("newFileLabel.text")); // NOI18N
        newFileLabel.setName("newFileLabel"); // NOI18N

        usrIdTextField.setText(resourceMap.getString("usrIdTextField.text")); // NOI18N
        usrIdTextField.setName("usrIdTextField"); // NOI18N

        dbPasswordField.setText(resourceMap.getString("dbPasswordField.text")); // NOI18N
        dbPasswordField.setName("dbPasswordField"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N

        // Ticked by default, so credentials are saved unless the user unticks the box.
        jCheckBox_flg.setSelected(true);
        jCheckBox_flg.setText(resourceMap.getString("jCheckBox_flg.text")); // NOI18N
        jCheckBox_flg.setName("jCheckBox_flg"); // NOI18N

        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        // The error color is also a resource, so it can change without code edits.
        jLabelError.setForeground(resourceMap.getColor("jLabelError.foreground")); // NOI18N
        jLabelError.setText(resourceMap.getString("jLabelError.text")); // NOI18N
        jLabelError.setName("jLabelError"); // NOI18N

        // Horizontally, the two row labels form a right-aligned column next to the user ID and
        // password fields, with hint labels after them; the error label is indented by 117 and the
        // buttons start at 110.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel6, Alignment.TRAILING)
                            .addComponent(jLabel2, Alignment.TRAILING))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jCheckBox_flg)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                                    .addComponent(usrIdTextField, Alignment.LEADING)
                                    .addComponent(dbPasswordField, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 153, Short.MAX_VALUE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jLabel8)
                                    .addComponent(jLabel7)))))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(117, 117, 117)
                        .addComponent(jLabelError, GroupLayout.PREFERRED_SIZE, 221, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(newFileLabel, GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE))
                    .addComponent(jLabel5)))
            .addGroup(layout.createSequentialGroup()
                .addGap(110, 110, 110)
                .addComponent(jButtonOk, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE))
        );
        // Forces OK and Cancel to share one width, even though the group gives them different
        // preferred widths of 92 and 112.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonCancel, jButtonOk});

        // Vertically, from top to bottom: the file row, a 35-pixel gap, the heading, the user ID
        // row, the password row, the check box, a 20-pixel error label and the button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(newFileLabel))
                .addGap(35, 35, 35)
                .addComponent(jLabel5)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(usrIdTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel7))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(dbPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel8))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jCheckBox_flg)
                .addGap(11, 11, 11)
                .addComponent(jLabelError, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(19, 19, 19)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonOk, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred size; setResizable(false) then keeps it at
        // that size.
        pack();
    }

    /**
     * メインプログラム
     * @param args
     */
    public static void main(String args[]) {
        // Standalone launch on the event dispatch thread for trying the form; setDbFile is never
        // called on this path.
        java.awt.EventQueue.invokeLater(new Runnable() {

          @Override
            public void run() {
                // A throwaway JFrame serves only as the owner of the modal dialog.
                NewDbDialog dialog = new NewDbDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                  @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Ends the JVM when the window is closed, because in standalone use
                        // nothing else keeps running.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * DBの作成をおこないます。
     */
    @Action
    public void makeDb() {
        // The user ID must be one or more ASCII letters or digits; "+" rejects an empty ID, so
        // "abc123" passes while "" and "a b" fail.
        String usrId = usrIdTextField.getText();
        boolean check = Pattern.matches("^[a-zA-Z0-9]+$", usrId);
        if (check) {
            // Clearing the label stops a message from an earlier failed attempt from lingering.
            jLabelError.setText("");
        } else {
            jLabelError.setText("ユーザIDには、英数字を入力してください");
            // Returning leaves the dialog visible so the user can correct the input.
            return;
        }
        // The password may be empty because the pattern uses "*", so "" passes but "pa ss" fails.
        String password = new String(dbPasswordField.getPassword());
        check = Pattern.matches("^[a-zA-Z0-9]*$", password);
        if (check) {
            jLabelError.setText("");
        } else {
            jLabelError.setText("パスワードには、英数字を入力してください");
            return;
        }

        // The flag is read before the database is opened; openDB always runs for valid input, and
        // saveDbFile runs only when the box is ticked.
        boolean flg = jCheckBox_flg.isSelected();
        LanreLiaLogic.openDB(dbFile, usrId, password);
        if (flg) {
            LanreLiaLogic.saveDbFile(dbFile, usrId, password);
        }
        // Hiding returns control to the code that showed a modal dialog, so the caller continues
        // once the database has been opened.
        setVisible(false);
    }

  /**
   * 処理を取り消します。
   */
    @Action
    public void cancel() {
        // Hides the dialog without opening the database or saving anything.
        setVisible(false);
    }

    /**
     * DBファイル名を格納します。
     * @param file
     */
    public void setDbFile(File file) {
        // Resolves a relative file against the working directory; file must not be null. The label
        // shows the same path that makeDb will use.
        dbFile = file.getAbsolutePath();
        newFileLabel.setText(dbFile);
    }
}
