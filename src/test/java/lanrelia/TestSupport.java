/*
 * Shared helpers for the Swing tests: they reset the program's settings database, launch the
 * application, write files and operate components on the event dispatch thread. Components are
 * found by name or by type through a recursive search of containers that, for names, also descends
 * into menu popups. A modal dialog is handled in two steps. The action that opens it is queued
 * with invokeLater (later, clickLater), then waitDialog polls the open windows and closeMessage,
 * answer or choose acts on the dialog on the EDT.
 */
package lanrelia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lanrelia.lib.IniData;

import org.h2.tools.DeleteDbFiles;

/**
 * テストの共通処理
 */
public class TestSupport {

    /** 作業ディレクトリのプログラム用データベースを消して初期状態から始め、Webサーバは起動しない設定にする */
    public static void resetPrgDb() throws Exception {
        // Deletes the LanreLiaDB files in the working directory quietly, so settings start from
        // what checkPrgIni sets up, then saves the server flag off so launching does not start a
        // listener.
        DeleteDbFiles.execute(".", "LanreLiaDB", true);
        LanreLiaLogic.checkPrgIni();
        IniData.getInstance().setServer(false);
        LanreLiaLogic.savePrgIni();
    }

    /** アプリケーションを起動し、起動時の処理が終わるのを待ってメイン画面を返す */
    public static LanreLiaView startApp(String... args) throws Exception {
        LanreLiaApp.main(args);
        // startup と、引数のデータベースを開く処理
        edt(() -> { });
        edt(() -> { });
        return LanreLiaApp.getApplication().getView();
    }

    /** 内容を書いたファイルを作る */
    public static File file(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** 止めたサーバのポートが接続を拒むまで待つ (受付中のスレッドが起きるまで待ち受けが残ることがある) */
    public static void assertStopped(int port) throws Exception {
        // Connects every 50 ms for up to five seconds. A refused connection ends the wait, and
        // still connecting when time runs out fails. Other IOExceptions propagate to the caller.
        long end = System.currentTimeMillis() + 5000;
        try {
            while (System.currentTimeMillis() < end) {
                new Socket("localhost", port).close();
                Thread.sleep(50);
            }
            throw new AssertionError("server still running");
        } catch (ConnectException e) {
            // 停止している
        }
    }

    /** EDTで実行して終わるのを待つ */
    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** ダイアログを開く処理をEDTで始め、結果は後で受け取る */
    public static <T> FutureTask<T> later(Callable<T> c) {
        // The task is not run here; it runs later on the EDT, and get() blocks the test thread
        // until the queued call has returned.
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeLater(task);
        return task;
    }

    /** 表示されたダイアログを待って返す */
    public static JDialog waitDialog() throws InterruptedException {
        // Polls every 100 ms, about ten seconds in all, and returns the first showing JDialog in
        // Window.getWindows order.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /** 表示されたメッセージを読んで閉じる */
    public static String closeMessage() throws Exception {
        final JDialog d = waitDialog();
        JOptionPane pane = find(d, JOptionPane.class);
        // String.valueOf turns a null message into the text "null" rather than failing.
        String msg = String.valueOf(pane.getMessage());
        edt(new Runnable() {
            public void run() {
                d.dispose();
            }
        });
        return msg;
    }

    /** 名前で指定したボタンやメニューを、終わるのを待たずに押す (モーダルのダイアログが開くもの) */
    public static void clickLater(final Container root, final String name) {
        // Returns at once, so a modal dialog opened by the click does not block the test thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((AbstractButton) find(root, name)).doClick();
            }
        });
    }

    /** 名前で指定したボタンやメニューを押す */
    public static void click(final Container root, final String name) throws Exception {
        edt(new Runnable() {
            public void run() {
                ((AbstractButton) find(root, name)).doClick();
            }
        });
    }

    /** 入力ダイアログに答える */
    public static void answer(final String text) throws Exception {
        final JDialog d = waitDialog();
        edt(new Runnable() {
            public void run() {
                JOptionPane pane = find(d, JOptionPane.class);
                pane.setInputValue(text);
                // The input value is set first, because setting the pane's value is what ends a
                // dialog created by JOptionPane.
                pane.setValue(JOptionPane.OK_OPTION);
            }
        });
    }

    /** ファイル選択ダイアログでファイルを選ぶ */
    public static void choose(final File... files) throws Exception {
        final JDialog d = waitDialog();
        edt(new Runnable() {
            public void run() {
                JFileChooser fc = find(d, JFileChooser.class);
                if (fc.isMultiSelectionEnabled()) {
                    fc.setSelectedFiles(files);
                } else {
                    // A single-selection chooser gets only the first file; an empty array would
                    // fail here.
                    fc.setSelectedFile(files[0]);
                }
                fc.approveSelection();
            }
        });
    }

    /** 名前で部品を探す */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container c, String name) {
        // Depth-first in child order; the first component with the name is returned, or null if
        // none has it.
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) {
                return (T) child;
            }
            if (child instanceof JMenu) {
                // A menu's items are children of its popup, not of the menu, so the search
                // continues into the popup.
                child = ((JMenu) child).getPopupMenu();
            }
            if (child instanceof Container) {
                T t = (T) find((Container) child, name);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** 型で部品を探す */
    public static <T extends Component> T find(Container c, Class<T> type) {
        // Same depth-first search, returning the first instance of the class, but it does not look
        // into menu popups.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
