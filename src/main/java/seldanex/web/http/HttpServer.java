/*
 * Runs a small blocking HTTP/1.0 server. The constructor binds a ServerSocket, and service()
 * installs an Authority and a ClientService, then hands each accepted socket to the ClientService
 * until accept() returns null. For each connection, requestAndResponse resolves the local host
 * once, parses the header with Request (which also has the authority check the header lines), and
 * routes by the first path segment to one of five handlers: a search page, player link documents,
 * stored file data, static files, or the index page. Each successful body is written after one of
 * the responseSuccess variants has written the status line and headers. Failures travel as
 * BadRequestException and become a bare status reply, and close() nulls serverSocket, which stops
 * the accept loop.
 */
package seldanex.web.http;

import lanrelia.LanreLiaApp;
import lanrelia.LanreLiaLogic;
import lanrelia.lib.AnsSearch;
import lanrelia.lib.FileData;
import lanrelia.lib.IniData;
import lanrelia.model.LanreLiaModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpServer {

    /**
     * Resolved by the first requestAndResponse call and reused afterwards; its host name and
     * address are spliced into generated links.
     */
    InetAddress localServer = null;
    /**
     * Kept as text because it is only ever concatenated into absolute URLs of generated documents.
     */
    String localPort;
    static final String LF = System.getProperty("line.separator");
    static final int DEFAULT_PORT = 8800;
    /**
     * Checked only when the header buffer is full and about to double; see header() for where that
     * actually stops growth.
     */
    static final int MAX_HEADER_SIZE = 16384;
    /**
     * The target is matched lazily so the trailing " HTTP/x.y" is left for group 3, e.g. "GET
     * /cmd/search?file=a HTTP/1.1" gives GET, /cmd/search?file=a and 1.1.
     */
    static final Pattern COMMAND = Pattern.compile("^(\\w+)\\s+(.+?)\\s+HTTP/([\\d.]+)$");
    /**
     * A CRLF followed by spaces or tabs continues the previous header field, so it is folded into
     * one space before the block is split into lines.
     */
    static final Pattern LINEAR_WHITE_SPACE = Pattern.compile("\\r\\n[ \\t]+");
    /**
     * volatile because close() may null it from another thread while accept() is reading it.
     */
    volatile ServerSocket serverSocket = new ServerSocket();
    boolean debug;
    /**
     * Assigned by service(); Request and the error reply both call it, so requests can only be
     * handled after service() has started.
     */
    Authority authority;
    boolean stopService;

    /**
     * Carries the status code and the short text sent back to the client, while the exception
     * message (shown in debug output) may hold more detail.
     */
    static class BadRequestException extends RuntimeException {

        String responseMessage;
        int statusCode;

        BadRequestException(String msg, String resp, int initCode) {
            super(msg);
            responseMessage = resp;
            statusCode = initCode;
        }

        /**
         * The message doubles as the reply text.
         */
        BadRequestException(String msg, int initCode) {
            super(msg);
            responseMessage = msg;
            statusCode = initCode;
        }

        BadRequestException(String msg) {
            this(msg, 400);
        }
    }

    /**
     * Parsing happens entirely in the constructor, so a Request is either fully filled or its
     * construction throws.
     */
    class Request {

        String method;
        String version;
        String path;
        /* not "private" nor "protected" */
        String[] metadata;
        InputStream in;

        /**
         * Constructing a Request consumes exactly the header bytes and leaves any body unread on
         * the stream; authorization runs last, after the debug dump.
         */
        Request(Socket sock) throws IOException {
            assert authority != null;
            in = sock.getInputStream();
            header();
            if (debug) {
                System.out.println(this);
                for (int i = 0; i < metadata.length; i++) {
                    System.out.println(metadata[i]);
                }
            }
            authority.authorize(metadata);
        }

        /**
         * Reads one byte at a time so nothing past the blank line is taken from the socket; when
         * the last four bytes are CR LF CR LF at index i, createHeader gets i-4, the last byte
         * before that terminator.
         */
        void header() throws IOException {
            byte[] buff = new byte[2000];
            for (int i = 0;; i++) { /* reads until the empty line that ends the header */
                int c = in.read();
                // The stream ended before the blank line; the exception message keeps what was
                // read, while the client only sees the fixed text.
                if (c < 0) {
                    //for safety
                    throw new BadRequestException("header too short:" + new String(buff, 0, i), "header too short", 400);
                }
                buff[i] = (byte) c;
                if (i > 3
                        && buff[i - 3] == '\r' && buff[i - 2] == '\n'
                        && buff[i - 1] == '\r' && buff[i] == '\n') {
                    createHeader(buff, i - 4);
                    return;
                }
                // Buffer full: starting at 2000 bytes it doubles to 4000, 8000, 16000 and 32000
                // (at i=15999, still under 16384), and at i=31999 the limit trips, so about 32000
                // header bytes are the most accepted.
                if (i == buff.length - 1) {
                    if (i > MAX_HEADER_SIZE) {
                        //for safety
                        throw new BadRequestException("header too long:" + new String(buff, 0, 256), "header too long", 400);
                    }
                    byte[] nbuff = new byte[buff.length * 2];
                    // Copies i+1 bytes, which is the whole filled buffer.
                    System.arraycopy(buff, 0, nbuff, 0, i + 1);
                    buff = nbuff;
                }
            }
        }

        /**
         * The first CRLF ends the request line; the loop runs to len+2 so that CRLF is still found
         * when no header fields follow. For "GET / HTTP/1.0\r\n\r\n", header() passes len=13, the
         * CRLF is found at i=15, the remaining length max(0, 13-15) is 0, and metadata becomes a
         * single empty string.
         */
        void createHeader(byte[] buff, int len) {
            for (int i = 0; i <= len + 2; i++) { /* end of the request line */
                if (i > 2 && buff[i - 1] == '\r' && buff[i] == '\n') {
                    Matcher m = COMMAND.matcher(new String(buff, 0, i - 1));
                    // A request line that does not fit COMMAND is rejected with status 400.
                    if (!m.matches()) {
                        //for safety
                        throw new BadRequestException(new String(buff, 0, i + 1), "header too long", 400);
                    }
                    method = m.group(1);
                    path = m.group(2);
                    version = m.group(3);
                    // The substring covers bytes i+1 through len, i.e. every header field line
                    // without the final terminator; Math.max keeps the length at zero when there
                    // are none.
                    String headers = LINEAR_WHITE_SPACE.matcher(new String(buff, i + 1, Math.max(0, len - i))).replaceAll(" ");
                    metadata = headers.split("\\r\\n");
                    break;
                }
            }
        }

        @Override
        public String toString() {
            // Begins with Object's identity string, then a line separator and the request line
            // rebuilt from the parsed parts; only the debug output uses it.
            StringBuffer sb = (new StringBuffer(super.toString())).append(LF);
            sb.append(method);
            sb.append(' ').append(path).append(" HTTP/").append(version);
            return sb.toString();
        }
    }

    /**
     * Constructs a <code>HttpServer</code> object.
     *
     * @param port a port number the <code>HttpServer</code> binds to
     * @throws IOException if an I/O error occurred while binding the socket.
     */
    public HttpServer(int port) throws IOException {
        // Address reuse must be set before bind to take effect, letting a restarted server rebind
        // a port whose old connections are still closing.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        localPort = String.valueOf(port);
    }

    /**
     * Enables the debugging.
     *
     * @param b a flag for debugging. false is default.
     */
    public void setDebugEnabled(boolean b) {
        debug = b;
    }

    /**
     * Reports whether the debugging is enabled or not.
     *
     * @return boolean a flag for debugging
     */
    public boolean isDebugEnabled() {
        return debug;
    }

    /**
     * Closes the server socket.
     *
     */
    public synchronized void close() {
        // A second call returns here; if close() throws, the field stays set and a later call
        // tries again.
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
            // Nulling the field is what makes accept() return null and ends the loop in service().
            serverSocket = null;
        } catch (IOException e) { /* ignore */
        }
    }

    /**
     * Runs the service of the HttpServer. The HttpServer waits for a new
     * connection unless the server socket is closed.
     *
     * @see #close()
     * @see ClientService
     *
     * @throws IOException
     */
    public void service() throws IOException {
        service(null);
    }

    /**
     * Runs the service of the HttpServer with pre-defined authorization type.
     *
     * @param authtype an authorization type
     * @throws IOException
     */
    public void service(String authtype) throws IOException {
        // The loop ends only when accept() yields null, after close() or a SocketException; then
        // the ClientService is stopped.
        assert serverSocket != null;
        authority = Authority.newAuthority(authtype);
        ClientService svc = ClientService.newService(this);
        for (;;) {
            Socket sock = accept();
            if (sock == null) {
                break;
            }
            svc.doService(sock);
        }
        svc.stop();
    }

    /**
     * Handles a request and response. This method is invoked on a socket
     * accepted.
     *
     * @see ClientService
     * @param sock socket for the coming connection
     * @throws IOException
     */
    public void requestAndResponse(Socket sock) throws IOException {
        // IOExceptions other than BadRequestException leave this method to the caller; only bad
        // requests get an error reply here.
        try {
            if (localServer == null) {
                // An empty configured server name means the address the client connected to is
                // used.
                IniData ini = IniData.getInstance();
                String serverName = ini.getServerName();
                if (serverName.equals("")) {
                    localServer = sock.getLocalAddress();
                } else {
                    localServer = InetAddress.getByName(serverName);
                }
            }
            HttpServer.Request req = new HttpServer.Request(sock);
            // Only the exact path matches, so "/cmd/quit?x" goes through normal routing; the reply
            // is sent before the listening socket closes, and service() then finishes.
            if (req.path.equals("/cmd/quit")) {
                this.response(200, "OK", sock.getOutputStream());
                this.close();
            } else {
                this.response(req, sock.getOutputStream());
            }
        } catch (BadRequestException e) {
            if (debug) {
                e.printStackTrace();
            }
            this.response(sock.getOutputStream(), e);
        }
    }

    /**
     * Only GET is served; any other method gets 405. The path is split into a type segment, a name
     * and query pairs, e.g. "/cmd/search?file=a%20b&offset=20" gives cmdType "cmd", fileName
     * "search" and cmds {file="a b", offset="20"}.
     */
    void response(Request req, OutputStream out) throws IOException {

        if (req.method.equals("GET")) {
            boolean flgOut = false;
            //Request Uri
            String urlArg = req.path;
            //Request data
            String cmdType = ""; //cmd, st, data or html
            String fileName = "";
            Map<String, String> cmds = new HashMap<String, String>();
            // A path without a second slash, such as "/" or "/favicon.ico", leaves cmdType empty
            // and falls through to the index page.
            if (urlArg.startsWith("/")) {
                int p = urlArg.indexOf("/", 1);
                if (p >= 0) {
                    cmdType = urlArg.substring(1, p);
                    String tmp = urlArg.substring(p + 1);
                    p = tmp.indexOf("?");
                    if (p == -1) {
                        fileName = tmp;
                    } else {
                        fileName = tmp.substring(0, p);
                        tmp = tmp.substring(p + 1);
                        // Values are URL-decoded but keys are not; pairs without '=' are dropped
                        // and a repeated key keeps its last value. fileName stays encoded here and
                        // is decoded only where it is looked up.
                        String[] params = tmp.split("&");
                        for (String s : params) {
                            p = s.indexOf("=");
                            if (p != -1) {
                                String k = s.substring(0, p);
                                String v = s.substring(p + 1);
                                cmds.put(k, URLDecoder.decode(v, "UTF-8"));
                            }
                        }
                    }
                }
            }
            //Server name
            IniData ini = IniData.getInstance();
            // This name goes into the view and download links; an empty configured name falls back
            // to the resolved local host name.
            String serverName = ini.getServerName();
            if (serverName.equals("")) {
                serverName = localServer.getHostName();
            }
            //Process request data
            if (cmdType.equals("cmd")) {
                //Then search
                if (fileName.equals("search")) {
                    try {
                        // The template is read line by line and joined without line breaks, then
                        // used as a format string that receives the menu and the table as its two
                        // arguments.
                        File f = new File(".", "html/search.html");
                        StringBuffer sb = new StringBuffer();
                        FileInputStream fis = new FileInputStream(f);
                        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                        BufferedReader br = new BufferedReader(isr);
                        String tmp;
                        while ((tmp = br.readLine()) != null) {
                            sb.append(tmp);
                        }
                        br.close();
                        // A non-numeric offset throws NumberFormatException, which the catch below
                        // logs, so the request ends as 404.
                        int offset = cmds.containsKey("offset") ? Integer.parseInt(cmds.get("offset")) : 0;
                        String searchFile = cmds.containsKey("file") ? cmds.get("file") : "";
                        String searchTag = cmds.containsKey("tag") ? cmds.get("tag") : "";
                        String searchNote = cmds.containsKey("note") ? cmds.get("note") : "";
                        final int FILE_SEARCH_MODE = 0;
                        final int FILE_OPT_MODE = 1;
                        final int NORMAL_MODE = 2;
                        // A file word takes precedence over tag and note; with none of the three
                        // given, NORMAL_MODE searches with both words left empty.
                        int searchType = FILE_SEARCH_MODE;
                        if (searchFile.length() > 0) {
                            searchType = FILE_SEARCH_MODE;
                        } else if (searchTag.length() > 0 || searchNote.length() > 0) {
                            searchType = FILE_OPT_MODE;
                        } else {
                            searchType = NORMAL_MODE;
                        }
                        //Search words
                        String word = "";
                        String wordNote = "";
                        switch (searchType) {
                            case FILE_SEARCH_MODE: {
                                word = searchFile;
                                break;
                            }
                            case FILE_OPT_MODE: {
                                word = searchTag;
                                wordNote = searchNote;
                                break;
                            }
                        }
                        LanreLiaModel model = LanreLiaApp.getApplication().getView().getLanreLiaModel();
                        AnsSearch ans = model.search(searchType, word, wordNote, offset, 0);
                        StringBuffer sbMenu = new StringBuffer();
                        sbMenu.append("(");
                        // The counter shows offset plus rows shown over the total, e.g. offset 20
                        // with 10 rows out of 57 gives "(30 / 57)".
                        sbMenu.append(ans.getOffset() + ans.getViewNum());
                        sbMenu.append(" / ");
                        sbMenu.append(ans.getTotal());
                        sbMenu.append(")&nbsp;&nbsp;");

                        // Each navigation link repeats the current criteria, escaped for the
                        // attribute, and varies only the offset; each link is added only when its
                        // AnsSearch flag is set.
                        String linkSearch = "<a href=\"/cmd/search?file=" + escapeHtml(searchFile) + "&amp;tag=" + escapeHtml(searchTag) + "&amp;note=" + escapeHtml(searchNote);
                        if (ans.isFirst()) {
                            sbMenu.append(linkSearch + "&amp;offset=" + ans.getFirstPos() + "\">" + "\u6700\u521d" + "</a>&nbsp;");
                        }
                        if (ans.isPrev()) {
                            sbMenu.append(linkSearch + "&amp;offset=" + ans.getPrevPos() + "\">" + "\u524d\u3078" + "</a>&nbsp;");
                        }
                        if (ans.isNext()) {
                            sbMenu.append(linkSearch + "&amp;offset=" + ans.getNextPos() + "\">" + "\u6b21\u3078" + "</a>&nbsp;");
                        }
                        if (ans.isLast()) {
                            sbMenu.append(linkSearch + "&amp;offset=" + ans.getLastPos() + "\">" + "\u6700\u5f8c" + "</a>&nbsp;");
                        }
                        //Make Table
                        StringBuffer sbData = new StringBuffer();
                        // With no rows the table slot is filled with an empty string.
                        if (ans.getSheet().size() > 0) {
                            sbData.append("<table id=\"sheet\">");
                            sbData.append("<tr class=\"rowFile\">");
                            sbData.append("<th class=\"fileName\">");
                            sbData.append("\u30d5\u30a1\u30a4\u30eb\u540d");
                            sbData.append("</th>");
                            sbData.append("<th class=\"fileAction\">");
                            sbData.append("\u64cd\u4f5c");
                            sbData.append("</th>");
                            sbData.append("<th class=\"fileNote\">");
                            sbData.append("\u30e1\u30e2");
                            sbData.append("</th>");
                            sbData.append("<th class=\"fileAcc\">");
                            sbData.append("\u30a2\u30af\u30bb\u30b9\u65e5");
                            sbData.append("</th>");
                            sbData.append("</tr>");
                            for (FileData fd : ans.getSheet()) {
                                sbData.append("<tr class=\"rowFile\">");
                                sbData.append("<td class=\"fileName\">");
                                sbData.append(escapeHtml(fd.getFileName()));
                                sbData.append("</td>");
                                sbData.append("<td class=\"fileAction\">");
                                // Each link has its own try, so a failing URL for one row is
                                // logged and the row is still written without that link.
                                try {
                                    if (fd.getFileName() != null) {
                                        URI uri = LanreLiaLogic.getViewURL(serverName, fd.getId(), fd.getFileName());
                                        String linkView = escapeHtml(uri.toString());
                                        sbData.append("<a href=\"" + linkView + "\" title=\"\u30d5\u30a1\u30a4\u30eb\u3092\u8868\u793a\u3057\u307e\u3059\">\uff36</a>");
                                    }
                                } catch (Exception ex) {
                                    Logger.getLogger(HttpServer.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                sbData.append("&nbsp;");
                                try {
                                    if (fd.getFileName() != null) {
                                        URI uri = LanreLiaLogic.getDownloadURL(serverName, fd.getId(), fd.getFileName());
                                        String linkDownload = escapeHtml(uri.toString());
                                        sbData.append("<a href=\"" + linkDownload + "\" title=\"\u30d5\u30a1\u30a4\u30eb\u3092\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3057\u307e\u3059\">\uff24</a>");
                                    }
                                } catch (Exception ex) {
                                    Logger.getLogger(HttpServer.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                sbData.append("</td>");
                                sbData.append("<td class=\"fileNote\">");
                                sbData.append(escapeHtml(fd.getNote()));
                                sbData.append("</td>");
                                sbData.append("<td class=\"fileAcc\">");
                                sbData.append(fd.getAccDateFormat());
                                sbData.append("</td>");
                                sbData.append("</tr>");
                            }
                            sbData.append("</table>");
                        }
                        // Building the whole page first means nothing reaches the client if any
                        // step above throws.
                        String doc = String.format(sb.toString(), sbMenu.toString(), sbData.toString());
                        this.response(doc, "text/html;charset=UTF-8", out);
                        flgOut = true;
                    } catch (Exception ex) {
                        Logger.getLogger(HttpServer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } else if (cmdType.equals("st")) {
                // Each type builds a small document whose single link points back to /data/ on
                // this server by host address and port. asx, wax and wvx share one body and differ
                // only in content type; an id, when given, is appended so /data looks the file up
                // by id.
                if (cmds.containsKey("type")) {
                    String type = cmds.get("type");
                    if (type.equals("asx")) {
                        String id = cmds.containsKey("id") ? cmds.get("id") : null;
                        StringBuffer xml = new StringBuffer();
                        xml.append("<asx version=\"3.0\">\r\n");
                        xml.append("<entry>\r\n");
                        if (id == null) {
                            xml.append("<ref href=\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeHtml(fileName) + "\"/>\r\n");
                        } else {
                            xml.append("<ref href=\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeHtml(fileName) + "?id=" + escapeHtml(id) + "\"/>\r\n");
                        }
                        xml.append("</entry>\r\n");
                        xml.append("</asx>\r\n");
                        this.response(xml.toString(), "video/x-ms-asf", out);
                        flgOut = true;
                    } else if (type.equals("wax")) {
                        String id = cmds.containsKey("id") ? cmds.get("id") : null;
                        StringBuffer xml = new StringBuffer();
                        xml.append("<asx version=\"3.0\">\r\n");
                        xml.append("<entry>\r\n");
                        if (id == null) {
                            xml.append("<ref href=\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeHtml(fileName) + "\"/>\r\n");
                        } else {
                            xml.append("<ref href=\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeHtml(fileName) + "?id=" + escapeHtml(id) + "\"/>\r\n");
                        }
                        xml.append("</entry>\r\n");
                        xml.append("</asx>\r\n");
                        this.response(xml.toString(), "audio/x-ms-wax", out);
                        flgOut = true;
                    } else if (type.equals("wvx")) {
                        String id = cmds.containsKey("id") ? cmds.get("id") : null;
                        StringBuffer xml = new StringBuffer();
                        xml.append("<asx version=\"3.0\">\r\n");
                        xml.append("<entry>\r\n");
                        if (id == null) {
                            xml.append("<ref href=\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeHtml(fileName) + "\"/>\r\n");
                        } else {
                            xml.append("<ref href=\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeHtml(fileName) + "?id=" + escapeHtml(id) + "\"/>\r\n");
                        }
                        xml.append("</entry>\r\n");
                        xml.append("</asx>\r\n");
                        this.response(xml.toString(), "video/x-ms-wvx", out);
                        flgOut = true;
                    } else if (type.equals("mov")) {
                        // Same link as the playlist types, wrapped as a QuickTime media link
                        // document.
                        String id = cmds.containsKey("id") ? cmds.get("id") : null;
                        StringBuffer xml = new StringBuffer();
                        xml.append("<?xml version=\"1.0\"?>\r\n");
                        xml.append("<?quicktime type=\"application/x-quicktime-media-link\"?>\r\n");
                        if (id == null) {
                            xml.append("<embed src=\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeHtml(fileName) + "\"/>\r\n");
                        } else {
                            xml.append("<embed src=\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeHtml(fileName) + "?id=" + escapeHtml(id) + "\"/>\r\n");
                        }
                        this.response(xml.toString(), "video/quicktime", out);
                        flgOut = true;
                    } else if (type.equals("flv")) {
                        String id = cmds.containsKey("id") ? cmds.get("id") : null;
                        // Width and height default to 320 by 240 and are JS-escaped because they
                        // land inside script string literals.
                        String width = cmds.containsKey("width") ? cmds.get("width") : "320";
                        String height = cmds.containsKey("height") ? cmds.get("height") : "240";
                        // The id takes precedence over the name; a non-numeric id throws
                        // NumberFormatException, which is not a BadRequestException and so leaves
                        // requestAndResponse.
                        FileData data = id == null ? LanreLiaLogic.selectData(URLDecoder.decode(fileName, "UTF-8")) : LanreLiaLogic.selectData(Long.parseLong(id));
                        if (data == null) {
                            throw new BadRequestException(req.path + " not found", 404);
                        }
                        StringBuffer xml = new StringBuffer();
                        xml.append("<html>\r\n");
                        xml.append("<head>\r\n");
                        xml.append("<title>" + escapeHtml(data.getFileName()) + "</title>\r\n");
                        xml.append("</head>\r\n");
                        xml.append("<body>\r\n");
                        xml.append("<div id=\"container\">\r\n");
                        xml.append("<a href=\"http://www.macromedia.com/go/getflashplayer\">Get the Flash Player</a>\r\n");
                        xml.append("to see this player.\r\n");
                        xml.append("</div>\r\n");
                        xml.append("<script type=\"text/javascript\" src=\"http://" + localServer.getHostAddress() + ":" + localPort + "/html/swfobject.js\"></script>\r\n");
                        xml.append("<script type=\"text/javascript\">\r\n");
                        xml.append("var s1 = new SWFObject(\"/html/mediaplayer.swf\",\"mediaplayer\",\"" + escapeJs(width) + "\",\"" + escapeJs(height) + "\",\"8\");\r\n");
                        xml.append("s1.addParam(\"allowfullscreen\",\"true\");\r\n");
                        xml.append("s1.addVariable(\"width\",\"" + escapeJs(width) + "\");\r\n");
                        xml.append("s1.addVariable(\"height\",\"" + escapeJs(height) + "\");\r\n");
                        // The player's file link uses the still-encoded name only, without the id.
                        xml.append("s1.addVariable(\"file\",\"" + "http://" + localServer.getHostAddress() + ":" + localPort + "/data/" + escapeJs(fileName) + "\");\r\n");
                        xml.append("s1.write(\"container\");\r\n");
                        xml.append("</script>\r\n");
                        xml.append("</body>\r\n");
                        xml.append("</html>\r\n");
                        this.response(xml.toString(), "text/html", out);
                        flgOut = true;
                    }
                }
            } else if (cmdType.equals("data")) {
                FileData data = null;
                // The id takes precedence over the name; the name is decoded here because the path
                // parsing left it encoded.
                if (cmds.containsKey("id")) {
                    String id = cmds.get("id");
                    data = LanreLiaLogic.selectData(Long.parseLong(id));
                } else if (!fileName.equals("")) {
                    data = LanreLiaLogic.selectData(URLDecoder.decode(fileName, "UTF-8"));
                }
                // Served only when found and its type is non-empty; a type parameter with any
                // value turns the reply into an attachment download, otherwise the file is sent
                // inline with its stored type.
                if (data != null && !data.getFileType().equals("")) {
                    if (cmds.containsKey("type")) {
                        this.response(data, out, true);
                    } else {
                        this.response(data, out, false);
                    }
                    flgOut = true;
                }
            } else if (cmdType.equals("html")) {
                // The whole request path, query included, is resolved against the working
                // directory; an absolute path containing ".." or not naming a regular file gives
                // 404.
                File f = new File(".", req.path);
                if (f.getAbsolutePath().indexOf("..") >= 0 || !f.isFile()) {
                    if (debug) {
                        System.out.println(f.getAbsolutePath() + " is not found.");
                    }
                    throw new BadRequestException(req.path + " not found", 404);
                }
                this.response(f, out);
                flgOut = true;
            } else {
                // Every other first segment ends up serving the index page.
                File f = new File(".", "html/index.html");
                if (f.getAbsolutePath().indexOf("..") >= 0 || !f.isFile()) {
                    if (debug) {
                        System.out.println(f.getAbsolutePath() + " is not found.");
                    }
                    throw new BadRequestException(req.path + " not found", 404);
                }
                this.response(f, out);
                flgOut = true;
            }
            // Reached when a branch produced nothing: an unknown cmd name, st without a known
            // type, missing data, or a failed search.
            if (!flgOut) {
                throw new BadRequestException(req.path + " not found", 404);
            }
        } else {
            throw new BadRequestException("unknown method:" + req.method, 405);
        }
    }

    /**
     * Replaces the five markup characters with entities, e.g. a"b<c becomes a&quot;b&lt;c; null
     * passes through as null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>'
                    || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    void response(File f, OutputStream out) throws IOException {
        // The type is guessed from the file name's extension, falling back to octet-stream.
        String type = URLConnection.guessContentTypeFromName(f.getName());
        // The length is cast to int for the header, and the bytes then follow one at a time
        // through the buffered stream.
        this.responseSuccess((int) f.length(), type != null ? type : "application/octet-stream", out);
        BufferedInputStream bi = new BufferedInputStream(new FileInputStream(f));
        try {
            for (int c = bi.read(); c >= 0; c = bi.read()) {
                out.write(c);
            }
        } finally {
            bi.close();
        }
    }

    void response(FileData f, OutputStream out, boolean download) throws IOException {
        // A download is sent as an octet-stream attachment; otherwise the file is sent inline with
        // its stored type.
        if (download) {
            responseSuccess(f.getFileSize(), out, f.getFileName());
        } else {
            this.responseSuccess(f.getFileSize(), f.getFileType(), out, f.getFileName());
        }
        // The stream from FileData is always closed in finally; an 8,000,000-byte buffer is
        // allocated on each call.
        InputStream in = f.getFileData();
        try {
            byte[] buffer = new byte[8000000];
            int wsize;
            while ((wsize = in.read(buffer)) != -1) {
                out.write(buffer, 0, wsize);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    void response(String data, String type, OutputStream out) throws IOException {
        // Encoding first makes Content-Length count bytes, not characters: "é" is one char but two
        // UTF-8 bytes.
        byte[] byteData = data.getBytes("UTF-8");
        this.responseSuccess(byteData.length, type, out);
        // The header writer was flushed inside responseSuccess, so the body cannot overtake the
        // headers.
        BufferedOutputStream bos = new BufferedOutputStream(out);
        bos.write(byteData, 0, byteData.length);
        bos.flush();
    }

    /**
     * Writes the status line and no-cache headers for a plain body, ending with the blank line
     * that separates the headers from the body.
     */
    void responseSuccess(long len, String type, OutputStream out) throws IOException {
        PrintWriter prn = new PrintWriter(out);
        prn.print("HTTP/1.0 200 OK\r\n");
        prn.print("Connection: close\r\n");
        prn.print("Content-Length: ");
        prn.print(len);
        prn.print("\r\n");
        prn.print("Content-Type: ");
        prn.print(type);
        prn.print("\r\n");
        prn.print("Expires: Mon, 26 Jul 1997 05:00:00 GMT");
        prn.print("\r\n");
        prn.print("Pragma: no-cache");
        prn.print("\r\n");
        prn.print("\r\n");
        prn.flush();
    }

    void responseSuccess(long len, String type, OutputStream out, String fileName) throws IOException {
        PrintWriter prn = new PrintWriter(out);
        prn.print("HTTP/1.0 200 OK\r\n");
        prn.print("Connection: close\r\n");
        prn.print("Content-Length: ");
        prn.print(len);
        prn.print("\r\n");
        prn.print("Content-Type: ");
        prn.print(type);
        prn.print("\r\n");
        // URLEncoder encodes spaces as '+', which would be read literally in this filename* form,
        // so they become %20, e.g. "my file.mp4" becomes my%20file.mp4.
        prn.print("Content-Disposition: inline;filename*=UTF-8''");
        prn.print(URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
        prn.print("\r\n");
        prn.print("\r\n");
        prn.flush();
    }

    /**
     * Attachment variant: the type is always octet-stream and the same filename encoding is used.
     */
    void responseSuccess(long len, OutputStream out, String fileName) throws IOException {
        PrintWriter prn = new PrintWriter(out);
        prn.print("HTTP/1.0 200 OK\r\n");
        prn.print("Connection: close\r\n");
        prn.print("Content-Length: ");
        prn.print(len);
        prn.print("\r\n");
        prn.print("Content-Type: application/octet-stream");
        prn.print("\r\n");
        prn.print("Content-Disposition: attachment;filename*=UTF-8''");
        prn.print(URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
        prn.print("\r\n");
        prn.print("\r\n");
        prn.flush();
    }

    void response(OutputStream out, BadRequestException e) throws IOException {
        this.response(e.statusCode, e.responseMessage, out);
    }

    /**
     * Writes a status line with the message, whatever the authority adds as a challenge, and the
     * closing blank line, with no body.
     */
    void response(int stat, String msg, OutputStream out) throws IOException {
        PrintWriter prn = new PrintWriter(out);
        prn.print("HTTP/1.0 ");
        prn.print(stat);
        prn.print(" ");
        prn.print(msg);
        prn.print("\r\n");
        authority.challenge(prn);
        prn.print("\r\n");
        prn.print("\r\n");
        prn.flush();
    }

    /**
     * Tries to accept a coming connection. It would be stopped when the server
     * socket was closed.
     *
     * @see #close()
     */
    Socket accept() throws IOException {
        // The volatile field is read once, so a concurrent close() cannot null it between the
        // check and accept().
        ServerSocket s = serverSocket;
        if (s == null) {
            return null;
        }
        try {
            return s.accept();
        } catch (SocketException e) { /* assumes this means the socket was closed */
            System.out.println("done");
            return null;
        }
    }

    /**
     * Starts the HttpServer.
     *
     * @param args command line parameters
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        boolean debug = false;
        // "-d" turns debugging on, and an all-digit argument sets the port, with the last such
        // argument winning; anything else is ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-d")) {
                debug = true;
            } else if (args[i].matches("^\\d+$")) {
                port = Integer.parseInt(args[i]);
            }
        }
        HttpServer server = new HttpServer(port);
        server.setDebugEnabled(debug);
        server.service(null);
        server.close();
    }
}
