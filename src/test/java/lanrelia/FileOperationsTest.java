/*
 * UI tests for file operations started from the main window: registering, deleting, exporting,
 * tagging, notes and renaming. One application instance serves the whole class, and each test
 * opens a new empty database. The tests drive the window through menu items and TestSupport
 * helpers, then check both the on-screen model and the stored data through LanreLiaLogic. Small
 * helpers register files, select table rows by ID, and read back stored content or on-screen text.
 */
package lanrelia;

import static lanrelia.TestSupport.*;
import static org.junit.Assert.*;

import lanrelia.lib.FileData;
import lanrelia.model.LanreLiaModel;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * メイン画面からのファイル操作: 登録、削除、書き出し、タグ、メモ、名前
 */
public class FileOperationsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static LanreLiaView view;
    static LanreLiaModel model;
    static JFrame frame;
    File db;

    @BeforeClass
    public static void launch() throws Exception {
        resetPrgDb();
        view = startApp();
        model = view.getLanreLiaModel();
        frame = view.getFrame();
    }

    /** テストごとに新しいデータベースを開く */
    @Before
    public void openDb() throws Exception {
        db = tmp.newFolder();
        // Recorded with user "sa" and an empty password before the view opens it.
        LanreLiaLogic.saveDbFile(new File(db, "files").getPath(), "sa", "");
        edt(() -> assertTrue(view.openDb(new File(db, "files"))));
    }

    String read(long id) throws Exception {
        InputStream in = LanreLiaLogic.selectData(id).getFileData();
        // The stream is read fully, decoded as UTF-8 and closed here.
        String s = new String(in.readAllBytes(), "UTF-8");
        in.close();
        return s;
    }

    long add(String name, String text, String tags) throws Exception {
        LanreLiaLogic.setFileData(file(db, name, text), tags);
        edt(() -> view.refresh());
        // Looks the new ID up by file name after the view has been refreshed.
        return LanreLiaLogic.selectData(name).getId();
    }

    void select(long... ids) throws Exception {
        edt(() -> {
            JTable table = find(frame.getContentPane(), "fileTable");
            // Rows are found by each file's position in the current page list, so the files must
            // be on the page being shown; with no IDs the table ends up with nothing selected.
            table.clearSelection();
            for (long id : ids) {
                int row = model.getFileDataList().indexOf(model.getFileData(id));
                table.addRowSelectionInterval(row, row);
            }
        });
    }

    String text(String name) {
        Object c = find(frame.getRootPane(), name);
        // Any component that is not a JLabel is taken to be a JTextField.
        return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextField) c).getText();
    }

    @Test
    public void registerFilesWithTagsThroughTheTaskService() throws Exception {
        File a = file(tmp.getRoot(), "report.txt", "first");
        File b = file(tmp.getRoot(), "photo.jpg", "second");
        clickLater(frame.getRootPane(), "registerMenuItem");
        choose(a, b);
        // The two spaces between the tags are collapsed in the stored tags, and each file's
        // extension is added as a further tag.
        answer("work  2010");
        // Registration runs as a background task, so this polls up to 100 times at 100 ms
        // intervals, about 10 seconds, for both files to appear.
        for (int i = 0; i < 100 && model.getFileDataList().size() < 2; i++) {
            Thread.sleep(100);
        }
        edt(() -> { });
        assertEquals(2, model.getFileDataList().size());
        assertEquals("登録終了", text("statusMessageLabel"));
        long idA = LanreLiaLogic.selectData("report.txt").getId();
        long idB = LanreLiaLogic.selectData("photo.jpg").getId();
        assertEquals("work 2010 .txt", LanreLiaLogic.selectTags(idA));
        assertEquals("work 2010 .jpg", LanreLiaLogic.selectTags(idB));
        assertEquals("first", read(idA));
        assertEquals("second", read(idB));
        assertEquals("text/plain", LanreLiaLogic.selectData(idA).getFileType());
        // 登録の後で届いた名前は、最後のメッセージを上書きしない
        LanreLiaApp.RegisterFileTask task = new LanreLiaApp.RegisterFileTask(LanreLiaApp.getApplication(), new java.util.ArrayList<File>(), "");
        // The task is built and run directly with an empty file list, so process can be called by
        // hand after the run has finished.
        task.doInBackground();
        task.process(java.util.Arrays.asList("report.txt"));
        assertEquals("登録終了", task.getMessage());
    }

    @Test
    public void reRegisteringWithOnlyTheExtensionKeepsEarlierTagsAndNote() throws Exception {
        long first = add("plan.txt", "v1", "project");
        LanreLiaLogic.updateNote(first, "draft");
        // Registering the same name again with empty tags gives a new ID but carries over the
        // earlier tag and note; the extension tag still appears only once.
        LanreLiaLogic.setFileData(file(db, "plan.txt", "v2"), "");
        long second = LanreLiaLogic.selectData("plan.txt").getId();
        assertNotEquals(first, second);
        assertEquals("v2", read(second));
        assertEquals("project .txt", LanreLiaLogic.selectTags(second));
        assertEquals("draft", LanreLiaLogic.selectDataNote(second).getNote());
        // タグを付け直した場合は、前のタグを引き継がない
        LanreLiaLogic.setFileData(file(db, "plan.txt", "v3"), "final");
        assertEquals("final .txt", LanreLiaLogic.selectTags(LanreLiaLogic.selectData("plan.txt").getId()));
    }

    @Test
    public void deleteRemovesSelectedFilesAndUpdatesThePage() throws Exception {
        long a = add("a.txt", "a", "");
        long b = add("b.txt", "b", "");
        add("c.txt", "c", "");
        select(a, b);
        click(frame.getRootPane(), "deleteFileMenuItem");
        assertEquals(1, model.getFileDataList().size());
        // One file remains, so the page label reports it as the only one.
        assertEquals("(0 - 1 ) / 1", text("pageLabel"));
        assertNull(LanreLiaLogic.selectData(a));
        // The tags of a deleted file read back as an empty string.
        assertEquals("", LanreLiaLogic.selectTags(b));
    }

    @Test
    public void exportWritesSelectedFilesIntoTheChosenFolder() throws Exception {
        long a = add("a.txt", "alpha", "");
        long b = add("b.bin", "beta", "");
        File out = tmp.newFolder();
        select(a, b);
        clickLater(frame.getRootPane(), "outFileMenuItem");
        // Files are written under their stored names, so a.txt and b.bin land directly in the
        // chosen folder.
        choose(out);
        edt(() -> { });
        assertEquals("alpha", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), "UTF-8"));
        assertEquals("beta", new String(Files.readAllBytes(new File(out, "b.bin").toPath()), "UTF-8"));
    }

    @Test
    public void tagsOfTheSelectionAreShownAndReplaced() throws Exception {
        long a = add("a.txt", "a", "red");
        long b = add("b.txt", "b", "blue");
        select(a);
        // With one row selected, the ID label shows that ID and the tag field shows its tags.
        assertEquals(String.valueOf(a), text("idsLabel"));
        assertEquals("red .txt", text("tagEditTextField"));
        assertEquals("", text("tagStateLabel"));
        select(a, b);
        // Selecting two files with different tags sets the state message instead.
        assertEquals("タグが異なります", text("tagStateLabel"));

        edt(() -> ((JTextField) find(frame.getContentPane(), "tagEditTextField")).setText("green  shared"));
        // Updating replaces the tags of every selected file, so both end with the same value and
        // the mismatch message clears.
        click(frame.getRootPane(), "updateTagButton");
        assertEquals("", text("tagStateLabel"));
        assertEquals("green shared", LanreLiaLogic.selectTags(a));
        assertEquals("green shared", LanreLiaLogic.selectTags(b));

        edt(() -> view.search(1, "shared", ""));
        assertEquals(2, model.getFileDataList().size());
        // "red" was replaced, so a search for it now finds nothing.
        edt(() -> view.search(1, "red", ""));
        assertEquals(0, model.getFileDataList().size());
    }

    @Test
    public void noteAndNameAreChangedAndListed() throws Exception {
        long a = add("a.txt", "a", "");
        select(a);
        clickLater(frame.getRootPane(), "editNoteMenuItem");
        answer("会議の資料");
        select(a);
        clickLater(frame.getRootPane(), "renameFileMenuItem");
        answer("minutes.txt");
        edt(() -> { });
        FileData fd = model.getFileData(a);
        assertEquals("会議の資料", fd.getNote());
        // The new name is checked both in the page model and in the stored record.
        assertEquals("minutes.txt", fd.getFileName());
        assertEquals("minutes.txt", LanreLiaLogic.selectData(a).getFileName());
    }

    @Test
    public void actionsOnNoSelectionAskForOne() throws Exception {
        add("a.txt", "a", "");
        // Called with no IDs, this clears the selection before the menu items are tried.
        select();
        clickLater(frame.getRootPane(), "editNoteMenuItem");
        assertEquals("ファイルを選択してください", closeMessage());
        clickLater(frame.getRootPane(), "deleteFileMenuItem");
        assertEquals("ファイルを選択してください", closeMessage());
        edt(() -> { });
        // The delete attempt without a selection removed nothing.
        assertEquals(1, model.getFileDataList().size());
    }
}
