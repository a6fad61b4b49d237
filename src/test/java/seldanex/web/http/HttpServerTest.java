/*
 * Exercises the web server over raw HTTP/1.0 sockets against a database opened through the
 * application. Setup registers files, report1.txt twice, and starts a server on a free port in a
 * background thread. Each request opens a new socket, sends one request, reads until the server
 * closes the connection and splits headers from body at the first blank line. The ids saved at
 * registration are shared by the tests to build expected links and downloads. The one test that
 * lowers the page size puts it back to 100 in a finally block.
 */
package seldanex.web.http;

import static lanrelia.TestSupport.*;
import static org.junit.Assert.*;

import lanrelia.LanreLiaLogic;
import lanrelia.LanreLiaView;
import lanrelia.lib.IniData;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Webサーバ: ページ、検索、ファイルの送信
 */
public class HttpServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static int port;
    /**
     * Ids of the registered files, used in the URLs the tests expect.
     */
    static long report1, report2, memo, minutes, clip;

    @BeforeClass
    public static void start() throws Exception {
        resetPrgDb();
        LanreLiaView view = startApp();
        File db = new File(tmp.getRoot(), "web");
        // Credentials are stored for the path before the view opens it.
        LanreLiaLogic.saveDbFile(db.getPath(), "sa", "");
        // openDb runs on the EDT, and edt waits for it to finish.
        edt(() -> view.openDb(db));
        File dir = tmp.newFolder();
        // report1.txt is registered twice with different content; requests without an id expect
        // the later "first report".
        LanreLiaLogic.setFileData(file(dir, "report1.txt", "old"), "");
        Thread.sleep(20); // 登録日時で新しい方を選ぶため
        report1 = register(file(dir, "report1.txt", "first report"), "会議");
        report2 = register(file(dir, "report2.txt", "second"), "");
        memo = register(file(dir, "memo.txt", "memo"), "");
        minutes = register(file(dir, "議事録.txt", "議事録の本文"), "会議");
        clip = register(file(dir, "clip.wmv", "video"), "");
        port = startServer();
    }

    /**
     * The id is looked up by name, so for report1.txt it is whichever of the two records
     * selectData returns.
     */
    static long register(File f, String tags) {
        LanreLiaLogic.setFileData(f, tags);
        return LanreLiaLogic.selectData(f.getName()).getId();
    }

    static int startServer() throws IOException {
        // Binding port 0 makes the system pick a free port, which is closed and handed to
        // HttpServer.
        ServerSocket free = new ServerSocket(0);
        int p = free.getLocalPort();
        free.close();
        final HttpServer server = new HttpServer(p);
        // service blocks, so it runs on its own thread; an IOException is rethrown as a
        // RuntimeException on that thread.
        new Thread(() -> {
            try {
                server.service();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        return p;
    }

    /** 応答のヘッダと本体 */
    static String[] request(int p, String method, String path) throws IOException {
        Socket s = new Socket("localhost", p);
        // An HTTP/1.0 request; readAllBytes then returns once the server closes the connection.
        s.getOutputStream().write((method + " " + path + " HTTP/1.0\r\nHost: localhost\r\n\r\n").getBytes("UTF-8"));
        String text = new String(s.getInputStream().readAllBytes(), "UTF-8");
        s.close();
        // pos + 4 skips the CRLF CRLF between headers and body.
        int pos = text.indexOf("\r\n\r\n");
        return new String[]{text.substring(0, pos), text.substring(pos + 4)};
    }

    static String[] get(String path) throws IOException {
        return request(port, "GET", path);
    }

    @Test
    public void searchListsFilesWithViewAndDownloadLinks() throws Exception {
        String[] r = get("/cmd/search?file=report&tag=&note=");
        assertTrue(r[0], r[0].startsWith("HTTP/1.0 200 OK"));
        assertTrue(r[0].contains("Content-Type: text/html;charset=UTF-8"));
        // Three records match "report": both report1.txt records and report2.txt, all on one page
        // at the default size.
        assertTrue(r[1].contains("(3 / 3)"));
        assertTrue(r[1].contains("/data/report1.txt?id=" + report1 + "\""));
        // In the HTML, & between query parameters is written as &amp;.
        assertTrue(r[1].contains("/data/report1.txt?type=down&amp;id=" + report1 + "\""));
        assertTrue(r[1].contains("/data/report2.txt?id=" + report2 + "\""));
        assertFalse(r[1].contains("memo.txt"));
        // 再生リストを使う種類は /st/ へのリンク
        assertTrue(get("/cmd/search?file=clip")[1].contains("/st/clip.wmv?type=wvx&amp;id=" + clip));
        // ひな形のファイルを開いたままにしない
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).endsWith("search.html");
                } catch (IOException e) {
                    return false;
                }
            }).count());
        }
    }

    @Test
    public void encodedWordsAreDecoded() throws Exception {
        // The + decodes to a space, giving two name words that match different files, both listed.
        String twoWords = get("/cmd/search?file=report2+memo&tag=&note=")[1];
        assertTrue(twoWords.contains("(2 / 2)"));
        assertTrue(twoWords.contains("report2.txt") && twoWords.contains("memo.txt"));
        // A percent-encoded UTF-8 tag is decoded before the search; two records match.
        String japanese = get("/cmd/search?file=&tag=%E4%BC%9A%E8%AD%B0&note=")[1];
        assertTrue(japanese.contains("(2 / 2)"));
        assertTrue(japanese.contains(">report1.txt<") && japanese.contains(">議事録.txt<"));
        assertTrue(get("/cmd/search?file=%E8%AD%B0%E4%BA%8B")[1].contains(">議事録.txt<"));
    }

    @Test
    public void pagingLinksFollowTheOffset() throws Exception {
        IniData.getInstance().setLimitNumInPage(2);
        try {
            String first = get("/cmd/search?file=report")[1];
            // With two rows per page the first page reads (2 / 3): rows up to 2 of 3.
            assertTrue(first.contains("(2 / 3)"));
            assertTrue(first.contains("&amp;offset=2\">次へ</a>"));
            // Last links to offset 1, total 3 minus page size 2, so the last page shows the final
            // two rows.
            assertTrue(first.contains("&amp;offset=1\">最後</a>"));
            assertFalse(first.contains("前へ"));
            // Offset 2 shows only the third row, (3 / 3); first and previous both link to offset
            // 0, since 2 minus 2 is 0.
            String last = get("/cmd/search?file=report&tag=&note=&offset=2")[1];
            assertTrue(last.contains("(3 / 3)"));
            assertTrue(last.contains("<a href=\"/cmd/search?file=report&amp;tag=&amp;note=&amp;offset=0\">最初</a>"));
            assertTrue(last.contains("&amp;offset=0\">前へ</a>"));
            assertFalse(last.contains("次へ"));
        } finally {
            IniData.getInstance().setLimitNumInPage(100);
        }
    }

    @Test
    public void dataIsSentInlineOrAsDownload() throws Exception {
        String[] inline = get("/data/report1.txt?id=" + report1);
        assertTrue(inline[0].startsWith("HTTP/1.0 200 OK"));
        assertTrue(inline[0].contains("Content-Type: text/plain"));
        // 12 bytes, the length of "first report".
        assertTrue(inline[0].contains("Content-Length: 12"));
        assertTrue(inline[0].contains("Content-Disposition: inline;filename*=UTF-8''report1.txt"));
        assertEquals("first report", inline[1]);

        // The file name is percent-encoded in the path, and type=down asks for an attachment.
        String[] down = get("/data/%E8%AD%B0%E4%BA%8B%E9%8C%B2.txt?type=down&id=" + minutes);
        assertTrue(down[0].contains("Content-Type: application/octet-stream"));
        assertTrue(down[0].contains("Content-Disposition: attachment;filename*=UTF-8''%E8%AD%B0%E4%BA%8B%E9%8C%B2.txt"));
        assertEquals("議事録の本文", down[1]);

        // id がなければ、その名前の最新のファイル
        assertEquals("first report", get("/data/report1.txt")[1]);
        assertEquals("議事録の本文", get("/data/%E8%AD%B0%E4%BA%8B%E9%8C%B2.txt")[1]);
    }

    @Test
    public void playListPointsAtTheData() throws Exception {
        String[] r = get("/st/clip.wmv?type=wvx&id=" + clip);
        assertTrue(r[0].contains("Content-Type: video/x-ms-wvx"));
        assertTrue(r[1].contains("<ref href=\"http://127.0.0.1:" + port + "/data/clip.wmv?id=" + clip + "\"/>"));
    }

    @Test
    public void pagesAndErrors() throws Exception {
        assertTrue(get("/")[1].contains("action=\"/cmd/search\""));
        // An unknown path is answered with the search page.
        assertTrue(get("/anything/else")[1].contains("action=\"/cmd/search\""));
        assertTrue(get("/html/search.html")[0].startsWith("HTTP/1.0 200 OK"));
        // An id with no record gives 404.
        assertTrue(get("/data/report1.txt?id=999999")[0].startsWith("HTTP/1.0 404"));
        assertTrue(get("/cmd/unknown")[0].startsWith("HTTP/1.0 404"));
        // A /st request without an id gives 404.
        assertTrue(get("/st/clip.wmv")[0].startsWith("HTTP/1.0 404"));
        assertTrue(get("/html/none.html")[0].startsWith("HTTP/1.0 404"));
        // POST is answered with 405.
        assertTrue(request(port, "POST", "/cmd/search")[0].startsWith("HTTP/1.0 405"));
    }

    @Test
    public void quitStopsTheServer() throws Exception {
        // A separate server on its own port, so quitting it leaves the shared one running for the
        // other tests.
        int p = startServer();
        assertTrue(request(p, "GET", "/cmd/quit")[0].startsWith("HTTP/1.0 200 OK"));
        assertStopped(p);
    }
}
