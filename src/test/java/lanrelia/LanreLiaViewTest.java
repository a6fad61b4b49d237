/*
 * Drives the main window end to end. Class setup saves a two-rows-per-page setting in the program
 * database, builds a database of five registered files, stores its user and password, and launches
 * the application with that database file as its argument. Tests read the page label, the enabled
 * state of the four paging buttons and the model's file list, pressing named components on the
 * event dispatch thread through TestSupport. The window, view and open database are static state
 * shared by all tests, so most tests first reopen the main database with openMain. The one test
 * that raises the page size puts it back to 2.
 */
package lanrelia;

import static lanrelia.TestSupport.*;
import static org.junit.Assert.*;

import lanrelia.lib.IniData;
import lanrelia.model.LanreLiaModel;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import lanrelia.lib.FileData;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * メイン画面: 起動、データベースを開く、一覧、ページ送り、検索、Webサーバ
 */
public class LanreLiaViewTest {

    /**
     * Temporary directory for the whole class, holding the text files and the database files.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Base path of the main database; the file the application opens is this path plus ".h2.db".
     */
    static File db;
    static LanreLiaView view;
    static JFrame frame;

    @BeforeClass
    public static void launch() throws Exception {
        resetPrgDb();
        // 1ページ2件の設定を LanreLiaDB に保存し、起動時に読まれることを確かめる
        IniData.getInstance().setLimitNumInPage(2);
        LanreLiaLogic.savePrgIni();
        // The in-memory value is set back to 100 so that the 2 checked after launch can only come
        // from the saved settings read at startup.
        IniData.getInstance().setLimitNumInPage(100);

        db = new File(tmp.getRoot(), "files");
        // The files are registered through the logic layer before any window exists.
        LanreLiaLogic.openDB(db.getPath(), "sa", "pw");
        // Tags are chosen for the search test: "red blue" gives beta.txt two tags and alphabet.md
        // gets none.
        LanreLiaLogic.setFileData(file(tmp.getRoot(), "alpha.txt", "a"), "red");
        LanreLiaLogic.setFileData(file(tmp.getRoot(), "beta.txt", "b"), "red blue");
        LanreLiaLogic.setFileData(file(tmp.getRoot(), "gamma.log", "g"), "blue");
        LanreLiaLogic.setFileData(file(tmp.getRoot(), "alphabet.md", "ab"), "");
        LanreLiaLogic.setFileData(file(tmp.getRoot(), "delta.txt", "d"), "red");
        // The note is attached by the id looked up from the file name, and the note search matches
        // it later.
        LanreLiaLogic.updateNote(LanreLiaLogic.selectData("delta.txt").getId(), "月曜の会議");
        LanreLiaLogic.closeDb();
        // Stores the user and password for this path, so the application can open the database at
        // launch without asking.
        LanreLiaLogic.saveDbFile(db.getPath(), "sa", "pw");

        // Startup state is captured here, before any test reopens or searches, so the first test
        // checks what launching alone produced.
        view = startApp(db.getPath() + ".h2.db");
        frame = view.getFrame();
        startDb = ((JLabel) find(frame.getContentPane(), "dbFileLabel")).getText();
        startRows = view.getLanreLiaModel().getFileDataList().size();
        startMsg = pageMsg();
    }

    static String startDb;
    static int startRows;
    static String startMsg;

    /**
     * Sorted so the assertions do not depend on the order of the model's list.
     */
    static List<String> names() {
        List<String> list = new ArrayList<String>();
        for (FileData fd : view.getLanreLiaModel().getFileDataList()) {
            list.add(fd.getFileName());
        }
        java.util.Collections.sort(list);
        return list;
    }

    static String pageMsg() {
        return ((JLabel) find(frame.getContentPane(), "pageLabel")).getText();
    }

    /**
     * Encodes first, prev, next and last as 1 for enabled and 0 for disabled; "0011" means only
     * next and last can be pressed.
     */
    static String buttons() {
        String s = "";
        for (String name : new String[]{"firstButton", "prevButton", "nextButton", "lastButton"}) {
            s += ((JButton) find(frame.getContentPane(), name)).isEnabled() ? "1" : "0";
        }
        return s;
    }

    static void click(String name) throws Exception {
        TestSupport.click(frame.getRootPane(), name);
    }

    /**
     * Reopens the main database on the EDT after earlier tests searched or switched databases; the
     * tests then expect the first page of all five files.
     */
    static void openMain() throws Exception {
        edt(new Runnable() {
            public void run() {
                assertTrue(view.openDb(new File(db.getPath() + ".h2.db")));
            }
        });
    }

    @Test
    public void startOpensCommandLineDatabaseWithStoredSettings() throws Exception {
        assertTrue(frame.isVisible());
        assertEquals(2, IniData.getInstance().getLimitNumInPage());
        assertEquals(db.getAbsolutePath(), startDb);
        assertEquals(2, startRows);
        // Two rows per page out of five files: the first page is rows 0 to 2 of 5.
        assertEquals("(0 - 2 ) / 5", startMsg);
    }

    @Test
    public void pagingButtonsFollowThePage() throws Exception {
        openMain();
        assertEquals("(0 - 2 ) / 5", pageMsg());
        assertEquals("0011", buttons());
        click("nextButton");
        assertEquals("(2 - 4 ) / 5", pageMsg());
        assertEquals("1111", buttons());
        click("lastButton");
        // Last shows the final two rows, 3 to 5, so the last page is total minus page size rather
        // than a multiple of two.
        assertEquals("(3 - 5 ) / 5", pageMsg());
        assertEquals("1100", buttons());
        click("prevButton");
        // Prev steps back two rows from 3, giving 1 to 3, not a page boundary.
        assertEquals("(1 - 3 ) / 5", pageMsg());
        click("firstButton");
        assertEquals("(0 - 2 ) / 5", pageMsg());
        assertEquals("0011", buttons());
    }

    @Test
    public void searchByNameTagNoteOrAll() throws Exception {
        openMain();
        // A large page size keeps paging from hiding any match; the finally block restores 2 for
        // the other tests.
        IniData.getInstance().setLimitNumInPage(100);
        try {
            ((JTextField) find(frame.getContentPane(), "wordTextField")).setText("ALPHA");
            click("searchFileButton");
            assertEquals(Arrays.asList("alpha.txt", "alphabet.md"), names());

            ((JTextField) find(frame.getContentPane(), "tagTextField")).setText("red .txt");
            // The result equals the three files tagged red.
            click("searchTagButton");
            assertEquals(Arrays.asList("alpha.txt", "beta.txt", "delta.txt"), names());
            ((JTextField) find(frame.getContentPane(), "noteTextField")).setText("会議");
            // The tag field still holds "red .txt"; adding the note narrows the result to
            // delta.txt, whose note was set in setup.
            click("searchTagButton");
            assertEquals(Arrays.asList("delta.txt"), names());
            ((JTextField) find(frame.getContentPane(), "tagTextField")).setText("blue");
            // No file is tagged blue and has the note, so the list is empty and the label reads 0
            // - 0 of 0.
            click("searchTagButton");
            assertEquals(new ArrayList<String>(), names());
            assertEquals("(0 - 0 ) / 0", pageMsg());

            click("showAllButton");
            assertEquals(5, names().size());
        } finally {
            IniData.getInstance().setLimitNumInPage(2);
        }
    }

    @Test
    public void newDatabaseAsksForUserAndRemembersIt() throws Exception {
        // This path has no stored user, so opening it brings up the user and password dialog.
        final File db2 = new File(tmp.getRoot(), "other");
        // openDb does not return while the modal dialog is showing, so it is queued with later and
        // its result is read from the FutureTask.
        FutureTask<Boolean> open = later(new Callable<Boolean>() {
            public Boolean call() {
                return view.openDb(db2);
            }
        });
        JDialog dialog = waitDialog();
        ((JTextField) find(dialog.getContentPane(), "usrIdTextField")).setText("user1");
        ((JTextField) find(dialog.getContentPane(), "dbPasswordField")).setText("pw1");
        edt(new Runnable() {
            public void run() {
                ((JButton) find(waitDialogNow(), "jButtonOk")).doClick();
            }
        });
        // Ten seconds bounds the wait if the dialog never closes.
        assertTrue(open.get(10, TimeUnit.SECONDS));
        assertEquals(db2.getAbsolutePath(), LanreLiaLogic.getDbFileName());
        assertEquals("(0 - 0 ) / 0", pageMsg());
        // The user typed into the dialog is stored for this database path.
        assertEquals("user1", LanreLiaLogic.getDbFile(db2.getPath()).getUsrId());
    }

    /**
     * Wraps waitDialog for use inside a Runnable, which cannot throw InterruptedException.
     */
    static JDialog waitDialogNow() {
        try {
            return waitDialog();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        final File db3 = new File(tmp.getRoot(), "locked");
        // The database is created with one password and then stored with a different one, so the
        // application's open attempt fails.
        LanreLiaLogic.openDB(db3.getPath(), "owner", "right");
        LanreLiaLogic.saveDbFile(db3.getPath(), "owner", "wrong");
        // The main database is opened first so the test can check that the window drops it after
        // the failed open.
        openMain();
        FutureTask<Boolean> open = later(new Callable<Boolean>() {
            public Boolean call() {
                return view.openDb(db3);
            }
        });
        // The error dialog is read and closed before the result is awaited, because openDb returns
        // only after that dialog goes away.
        assertEquals("データベースを開けませんでした", closeMessage());
        assertFalse(open.get(10, TimeUnit.SECONDS));
        assertFalse(LanreLiaLogic.isOpened());
        // 前のデータベースを表示したままにしない
        assertEquals("(開かれていません)", ((JLabel) find(frame.getContentPane(), "dbFileLabel")).getText());
        assertEquals(new ArrayList<String>(), names());
        assertEquals("0000", buttons());
    }

    @Test
    public void serverSwitchStartsAndStopsTheWebServer() throws Exception {
        LanreLiaModel model = view.getLanreLiaModel();
        assertFalse(model.isServer());
        click("serverCheckBoxMenuItem");
        assertTrue(model.isServer());
        Socket s = null;
        // Retries port 80 every 100 ms, 50 times, about five seconds, for the listener to start
        // accepting.
        for (int i = 0; s == null && i < 50; i++) {
            try {
                s = new Socket("localhost", 80);
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(s);
        s.close();
        click("serverCheckBoxMenuItem");
        assertFalse(model.isServer());
        // Switching off must leave port 80 refusing connections.
        assertStopped(80);
        // ポートが使われていて待ち受けを始められなくても、切れる
        try (java.net.ServerSocket other = new java.net.ServerSocket(80)) {
            // With port 80 held by this socket, switching on and then off must still leave the
            // flag off.
            click("serverCheckBoxMenuItem");
            click("serverCheckBoxMenuItem");
            assertFalse(model.isServer());
        }
    }
}
