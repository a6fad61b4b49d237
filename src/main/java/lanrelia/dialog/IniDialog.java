/*
 * Lets the user edit three program settings held by the object returned from
 * IniData.getInstance(): the page size, the server checkbox and the server name. The constructor
 * builds the components and then copies the current settings into them. saveIni checks the page
 * size, writes all three values back, persists them through LanreLiaLogic.savePrgIni() and hides
 * the dialog. cancel hides it without writing anything. The two buttons get their actions from the
 * application's action map, which binds them by name to these two @Action methods.
 */
package lanrelia.dialog;

import lanrelia.LanreLiaLogic;
import lanrelia.lib.IniData;

import java.awt.Component;
import java.awt.Dimension;
import java.util.regex.Pattern;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import org.jdesktop.application.Action;

/**
 * IniDialogクラス
 * プログラムの設定値 (1ページの件数、起動時のWebサーバ、サーバ名) を変更します。
 */
public class IniDialog extends javax.swing.JDialog {

    /**
     * The names given to these components with setName are also the prefixes of their resource
     * keys and are what the tests look them up by, so changing a name breaks both.
     */
    private JButton jButtonCancel;
    private JButton jButtonOk;
    private JCheckBox jCheckBoxServer;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabelError;
    private JTextField limitTextField;
    private JTextField serverNameTextField;

    /**
     * コンストラクタ
     * @param parent
     * @param modal
     */
    public IniDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // initComponents must run first because the following lines write into the fields it
        // creates; the fields show the settings as they are when the dialog is built, not when it
        // is later shown.
        initComponents();
        IniData ini = IniData.getInstance();
        limitTextField.setText(String.valueOf(ini.getLimitNumInPage()));
        jCheckBoxServer.setSelected(ini.isServer());
        serverNameTextField.setText(ini.getServerName());
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        limitTextField = new JTextField();
        jCheckBoxServer = new JCheckBox();
        jLabel2 = new JLabel();
        serverNameTextField = new JTextField();
        jLabel3 = new JLabel();
        jLabelError = new JLabel();
        jButtonOk = new JButton();
        jButtonCancel = new JButton();

        // The window's close button disposes the dialog, whereas both actions only call
        // setVisible(false).
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Title, texts and the error colour come from this class's resource map under keys of the
        // form componentName.property, so each key must match the name set on its component.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(lanrelia.LanreLiaApp.class).getContext().getResourceMap(IniDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        setResizable(false);

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        limitTextField.setName("limitTextField"); // NOI18N

        jCheckBoxServer.setText(resourceMap.getString("jCheckBoxServer.text")); // NOI18N
        jCheckBoxServer.setName("jCheckBoxServer"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        serverNameTextField.setName("serverNameTextField"); // NOI18N

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jLabelError.setForeground(resourceMap.getColor("jLabelError.foreground")); // NOI18N
        jLabelError.setName("jLabelError"); // NOI18N

        // The action map is built from this instance's @Action methods, so the keys "saveIni" and
        // "cancel" must equal those method names.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(lanrelia.LanreLiaApp.class).getContext().getActionMap(IniDialog.class, this);
        jButtonOk.setAction(actionMap.get("saveIni")); // NOI18N
        jButtonOk.setMinimumSize(new Dimension(80, 21));
        jButtonOk.setName("jButtonOk"); // NOI18N

        jButtonCancel.setAction(actionMap.get("cancel")); // NOI18N
        jButtonCancel.setMinimumSize(new Dimension(80, 21));
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(limitTextField, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                            .addComponent(serverNameTextField, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                            .addComponent(jLabel3)))
                    .addComponent(jCheckBoxServer)
                    .addComponent(jLabelError, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOk, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Gives both buttons the width of the wider one.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonCancel, jButtonOk});

        // The error label gets a fixed 20-pixel row, so its height is reserved even while the
        // message is empty.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(limitTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxServer)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(serverNameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jLabel3)
                .addGap(11, 11, 11)
                .addComponent(jLabelError, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonOk)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        // Sizes the dialog to its components' preferred sizes; with setResizable(false) this is
        // the size the user sees.
        pack();
    }

    /**
     * 設定値を保存します。
     */
    @Action
    public void saveIni() {
        String limit = limitTextField.getText();
        // Accepts one to nine digits with no leading zero, so the largest value is 999999999 and
        // parseInt below cannot overflow; "0", "-3", "abc", "" and a ten-digit value such as
        // 1000000000 all fail.
        boolean check = Pattern.matches("^[1-9][0-9]{0,8}$", limit);
        if (check) {
            jLabelError.setText("");
        } else {
            // On failure nothing is written and the dialog stays visible, so the user can correct
            // the field and press OK again.
            jLabelError.setText("1ページの件数には、正の整数を入力してください");
            return;
        }

        IniData ini = IniData.getInstance();
        // All three values are set in memory before savePrgIni writes them out; the server name is
        // taken exactly as typed, including an empty one.
        ini.setLimitNumInPage(Integer.parseInt(limit));
        ini.setServer(jCheckBoxServer.isSelected());
        ini.setServerName(serverNameTextField.getText());
        LanreLiaLogic.savePrgIni();
        setVisible(false);
    }

    /**
     * 処理を取り消します。
     */
    @Action
    public void cancel() {
        setVisible(false);
    }
}
