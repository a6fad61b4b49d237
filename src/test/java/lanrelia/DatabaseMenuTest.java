/*
 * UI tests for the database menu: the list of remembered databases, the settings dialog, backup,
 * restore and compaction. The application is started once per class and shared by every test,
 * while each test gets a fresh database holding two files. TestSupport helpers click menu items,
 * wait for dialogs and close message boxes. contents() reduces the open database to sorted
 * name-and-hash pairs, so a whole state can be compared before and after an operation.
 */
package lanrelia;

import static lanrelia.TestSupport.*;
import static org.junit.Assert.*;

import lanrelia.lib.FileData;
import lanrelia.lib.IniData;
import lanrelia.model.LanreLiaModel;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * データベースのメニュー: 記録したデータベース、設定、バックアップ、復元、最適化
 */
public class DatabaseMenuTest {

    /**
     * One temporary root for the whole class; each test creates its own subfolder in it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static LanreLiaView view;
    static LanreLiaModel model;
    static JFrame frame;
    File dir;

    @BeforeClass
    public static void launch() throws Exception {
        resetPrgDb();
        view = startApp();
        model = view.getLanreLiaModel();
        frame = view.getFrame();
    }

    /** テストごとに新しいデータベースを開き、2件登録する (1件は大きなファイル) */
    @Before
    public void openDb() throws Exception {
        dir = tmp.newFolder();
        // The folder name is unique per test, so each test opens a database file with a different
        // name.
        File db = new File(dir, "box" + dir.getName());
        // The database is recorded with its user ID and password before view.openDb opens it.
        LanreLiaLogic.saveDbFile(db.getPath(), "owner", "secret");
        edt(() -> assertTrue(view.openDb(db)));
        byte[] big = new byte[200000];
        // A fixed seed makes the 200000 bytes the same on every run.
        new Random(7).nextBytes(big);
        java.nio.file.Files.write(new File(dir, "big.bin").toPath(), big);
        LanreLiaLogic.setFileData(new File(dir, "big.bin"), "");
        LanreLiaLogic.setFileData(file(dir, "small.txt", "small"), "");
        edt(() -> view.refresh());
    }

    /** 一覧のファイル名と内容 */
    List<String> contents() throws Exception {
        List<String> list = new ArrayList<String>();
        for (FileData fd : model.getFileDataList()) {
            InputStream in = LanreLiaLogic.selectData(fd.getId()).getFileData();
            // Content is reduced to Arrays.hashCode of its bytes, and the list is sorted below, so
            // two results are equal when names and contents match in any order.
            list.add(fd.getFileName() + ":" + Arrays.hashCode(in.readAllBytes()));
            in.close();
        }
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void rememberedDatabasesAreListedAndDeleted() throws Exception {
        LanreLiaLogic.saveDbFile("/a/first", "u", "p");
        LanreLiaLogic.saveDbFile("/b/second", "u", "p");
        clickLater(frame.getRootPane(), "savedDbMenuItem");
        final JDialog d = waitDialog();
        final JList list = find(d.getContentPane(), "dbList");
        // At least three entries: the database opened in openDb plus the two just recorded, and
        // earlier tests may have left more.
        assertTrue(list.getModel().getSize() >= 3);
        // Entries are listed by the last element of their path, so "/a/first" appears as "first".
        edt(() -> list.setSelectedValue("first", false));
        click(d.getContentPane(), "jButtonDelete");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            names.add((String) list.getModel().getElementAt(i));
        }
        assertFalse(names.contains("first"));
        assertTrue(names.contains("second"));
        assertNull(LanreLiaLogic.getDbFile("first"));
        click(d.getContentPane(), "jButtonClose");
        assertFalse(d.isShowing());
    }

    @Test
    public void settingsAreCheckedSavedAndReadBack() throws Exception {
        clickLater(frame.getRootPane(), "settingsMenuItem");
        final JDialog d = waitDialog();
        final JTextField limit = find(d.getContentPane(), "limitTextField");
        // Each rejected value must leave the error text set and the dialog still showing.
        for (String bad : new String[]{"0", "-3", "abc", ""}) {
            edt(() -> limit.setText(bad));
            click(d.getContentPane(), "jButtonOk");
            assertEquals("1ページの件数には、正の整数を入力してください", ((JLabel) find(d.getContentPane(), "jLabelError")).getText());
            assertTrue(d.isShowing());
        }
        edt(() -> {
            limit.setText("1");
            ((JCheckBox) find(d.getContentPane(), "jCheckBoxServer")).setSelected(true);
            ((JTextField) find(d.getContentPane(), "serverNameTextField")).setText("files.example");
        });
        click(d.getContentPane(), "jButtonOk");
        edt(() -> { });
        try {
            assertFalse(d.isShowing());
            // 一覧はすぐに新しい件数で表示される
            assertEquals(1, model.getFileDataList().size());

            // Overwrites the in-memory settings and reloads them with checkPrgIni, so the asserts
            // below can only pass with values that saveIni persisted.
            IniData ini = IniData.getInstance();
            ini.setLimitNumInPage(100);
            ini.setServer(false);
            ini.setServerName("");
            LanreLiaLogic.checkPrgIni();
            assertEquals(1, ini.getLimitNumInPage());
            assertTrue(ini.isServer());
            assertEquals("files.example", ini.getServerName());
        } finally {
            // Restores the defaults both in memory and on disk, so the shared application state
            // does not carry over into other tests.
            IniData.getInstance().setLimitNumInPage(100);
            IniData.getInstance().setServer(false);
            IniData.getInstance().setServerName("");
            LanreLiaLogic.savePrgIni();
        }
    }

    @Test
    public void restoreGivesBackTheFilesAsAtBackup() throws Exception {
        List<String> before = contents();
        clickLater(frame.getRootPane(), "backupMenuItem");
        // The backup goes to the working directory, named after the database file plus ".zip".
        File zip = new File(new File(LanreLiaLogic.getDbFileName()).getName() + ".zip").getAbsoluteFile();
        assertEquals("バックアップしました : " + zip.getPath(), closeMessage());
        assertTrue(zip.isFile());

        // Adding later.txt and deleting small.txt makes the state differ, so the equality after
        // restore shows the restore happened.
        LanreLiaLogic.setFileData(file(dir, "later.txt", "later"), "");
        LanreLiaLogic.deleteData(Arrays.asList(LanreLiaLogic.selectData("small.txt").getId()));
        edt(() -> view.refresh());
        assertNotEquals(before, contents());

        clickLater(frame.getRootPane(), "restoreMenuItem");
        choose(zip);
        edt(() -> { });
        assertEquals(before, contents());
        zip.delete();
    }

    @Test
    public void compactKeepsEveryFileAndItsBytes() throws Exception {
        List<String> before = contents();
        clickLater(frame.getRootPane(), "compactMenuItem");
        assertEquals("最適化しました", closeMessage());
        edt(() -> { });
        assertEquals(before, contents());
        // Guards against both lists being empty, which would let the comparison above pass
        // trivially.
        assertEquals(2, before.size());
    }

    @Test
    public void backupRestoreAndCompactNeedAnOpenDatabase() throws Exception {
        // With no database open, each of the three menu items only shows a message.
        LanreLiaLogic.closeDb();
        for (String item : new String[]{"backupMenuItem", "restoreMenuItem", "compactMenuItem"}) {
            clickLater(frame.getRootPane(), item);
            assertEquals("データベースが開かれていません", closeMessage());
        }
    }
}
