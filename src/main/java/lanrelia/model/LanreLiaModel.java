/*
 * Holds the page of FileData rows shown in the main list, the paging state and the on/off flag of
 * the built-in HTTP server. Searches go through LanreLiaLogic: reload replaces the observable list
 * with one page of results, stores the total in listMax, and derives the four paging-button flags
 * and the "(from - to ) / total" message from offset, row count and total. Callers move pageOffset
 * with pagePrev, pageNext or pageLast and then call reload; pageLast relies on the listMax from
 * the previous reload. File actions take selected ids; browse and delete look them up in the
 * displayed list, while open and export read them by id through LanreLiaLogic. setView must be
 * called before showTags.
 */
package lanrelia.model;

import lanrelia.LanreLiaApp;
import lanrelia.LanreLiaLogic;
import lanrelia.LanreLiaView;
import lanrelia.lib.AnsSearch;
import lanrelia.lib.LanreLiaDAO;
import lanrelia.lib.FileData;
import lanrelia.lib.IniData;

import seldanex.web.http.HttpSingleServer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jdesktop.application.AbstractBean;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;

/**
 * Only pageMsg fires a bean property change; changes to the rows reach bound views through the
 * ObservableList itself.
 */
public class LanreLiaModel extends AbstractBean{
    private String pageMsg;
    private int pageOffset; // ページの表示開始位置
    /**
     * Total match count from the last reload, used by pageLast to find the start of the final
     * page.
     */
    private int listMax;  // リスト全体の最大数

    /**
     * Flags in the order first, prev, next, last, rewritten in place by reload.
     */
    private boolean[] pageButton = new boolean[]{false, false, false, false};

    private ObservableList<FileData> fileDataList;

    // view
    private LanreLiaView view;

    //----------------------------------------------------
    // server
    private boolean server = false;

    public LanreLiaModel() {
        pageOffset = 0;
        pageMsg = "";
        // The list object is created once and only cleared and refilled afterwards, so bindings
        // made on it stay valid.
        fileDataList = ObservableCollections.observableList(new ArrayList<FileData>());
        // Seeds one sample row so the list is not empty before the first reload, which clears it.
        FileData data = new FileData();
        data.setFileName("test.txt");
        data.setFileType("txt");
        data.setFileSize(2);
        data.setNote("サンプル内容");
        fileDataList.add(data);
    }

    @Override
    protected void finalize() throws Throwable {
        // サーバ停止
        HttpSingleServer.getInstance().stop();
        super.finalize();
    }

    public void setView(LanreLiaView view) {
        this.view = view;
    }

    /**
     * 指定したファイル(複数)のタグを表示する
     * @param list
     */
    public void showTags(List<Long> list) {
        // flgSame turns false as soon as any id's tags differ from those of the first id. Ids are
        // joined with commas, e.g. [3, 5] gives "3,5", with the tags taken from id 3. An empty
        // list gives "" for both and true.
        boolean flgSame = true;
        String tags = null;
        StringBuilder sb = new StringBuilder();
        for (long id : list) {
            if (tags == null) {
                tags = LanreLiaLogic.selectTags(id);
            } else {
                if (! tags.equals(LanreLiaLogic.selectTags(id))) {
                    flgSame = false;
                }
                sb.append(",");
            }
            sb.append(id);
        }
        if (tags == null) {
            tags = "";
        }
        view.showTag(sb.toString(), tags, flgSame);
    }

    /**
     * 指定したファイルをアプリで開く
     * @param targets
     * @return
     */
    public boolean openFileByApp(List<Long> targets) {
        // An empty selection only shows a prompt. Every path of this method returns true.
        if (targets.size() == 0) {
            JOptionPane.showMessageDialog(null, "ファイルを選択してください");
            return true;
        }
        Desktop desktop = Desktop.getDesktop();
        for (long id : targets) {
            try {
                // データ読み出し
                FileData fd = LanreLiaLogic.selectData(id);
                // The stored file name is used as the temp-file suffix, so the extension is kept
                // and the desktop can pick the matching application.
                File file = File.createTempFile("tmp_", fd.getFileName());
                // 保存
                FileChannel dist = new FileOutputStream(file).getChannel();
                InputStream in = fd.getFileData();
                ReadableByteChannel src = Channels.newChannel(in);
                try {
                    // Copies at most getFileSize bytes, starting at position 0 of the new file.
                    dist.transferFrom(src, 0, fd.getFileSize());
                } finally {
                    src.close();
                    dist.close();
                }
                desktop.open(file);
                // The temp file is removed when the JVM exits, not here, so the external
                // application can still read it.
                file.deleteOnExit();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "ファイルを開けませんでした");
            }
        }
        return true;
    }

    /**
     * 指定ファイルをブラウザで表示させる
     * @param targets
     * @return
     */
    public boolean openFileByBrowse(List<Long> targets) {
        if (targets.size() == 0) {
            JOptionPane.showMessageDialog(null, "ファイルを選択してください");
            return true;
        }
        IniData ini = IniData.getInstance();

        String serverName = ini.getServerName();
        // A blank configured server name falls back to localhost for the view URL.
        if (serverName.equals("")) {
            serverName = "localhost";
        }
        Desktop desktop = Desktop.getDesktop();

        for (long id : targets) {
            try {
                // Looks the id up in the currently displayed list, not in the database. If it is
                // absent, fd is null and the exception that follows is reported by the dialog
                // below.
                FileData fd = getFileData(id);
                String fileName = fd.getFileName();
                // Rows without a file name are skipped without a message.
                if (fileName != null) {
                    URI uri = LanreLiaLogic.getViewURL(serverName, fd.getId(), fileName);
                    desktop.browse(uri);
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "ファイルを開けませんでした");
            }
        }
        return true;
    }

    /**
     * 指定ファイルを別ディレクトリに書き出す
     * @param targets
     * @return
     */
    public boolean outFile(List<Long> targets) {
        if (targets.size() == 0) {
            JOptionPane.showMessageDialog(null, "ファイルを選択してください");
            return true;
        }
        JFileChooser fc = new JFileChooser(".");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The dialog is parented to the main frame. Cancelling exports nothing and still returns
        // true.
        int selected = fc.showOpenDialog(LanreLiaApp.getApplication().getMainFrame());
        if (selected == JFileChooser.APPROVE_OPTION) {
            File directory = fc.getSelectedFile();
            String directoryName = directory.getAbsolutePath();
            try {
                for (long id : targets) {
                    FileData fd = null;
                    try {
                        // データ読み出し
                        fd = LanreLiaLogic.selectData(id);
                        // 結果の保存
                        File file = new File(directoryName + File.separator + fd.getFileName());
                        FileChannel dist = new FileOutputStream(file).getChannel();
                        InputStream in = fd.getFileData();
                        ReadableByteChannel src = Channels.newChannel(in);
                        try {
                            dist.transferFrom(src, 0, fd.getFileSize());
                        } finally {
                            src.close();
                            dist.close();
                        }
                    } catch (IOException ex) {
                        if (fd != null) {
                            JOptionPane.showMessageDialog(null, fd.getFileName() + "ファイルを取り出せませんでした");
                        }
                    }
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "エラーが発生しました");
            }
        }
        return true;
    }

    /**
     * 表示中の値と検索値を用いて値を更新する
     * @param searchType
     * @param word
     * @param wordNote
     */
    public void reload(int searchType, String word, String wordNote) {
        LanreLiaDAO.AnsSearch ret;

        int total = 0;
        int num = 0;
        // Uses the stored pageOffset, so the offset must be set before calling reload.
        int offset = getPageOffset();

        // The list is cleared before searching, so it stays empty if the search throws.
        clear();
        // search
        switch (searchType) {
            case 0:
                ret = search(word, offset);
                break;
            case 1:
                ret = search(word, wordNote, offset);
                break;
            case 2:
            default:
                ret = LanreLiaLogic.getFileList(offset);
        }
        total = ret.getTotal();
        listMax = total;
        List<FileData> fileList = ret.getList();
        if (fileList != null) {
            addAll(fileList);
            num = fileList.size();
        }

        boolean first = false, prev = false, next = false, last = false;
        // Example: total 50 with offset 20 and 20 rows makes all four flags true; offset 40 with
        // 10 rows leaves next and last false, because 40 + 10 is not below 50.
        if (total > 0) {
            if (offset > 0) {
                // 前へあり
                first = true;
                prev = true;
            }
            if (offset + num < total) {
                // 次へあり
                next = true;
                last = true;
            }
        }
        pageButton[0] = first;
        pageButton[1] = prev;
        pageButton[2] = next;
        pageButton[3] = last;

        // ページメッセージ更新
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(offset);
        sb.append(" - ");
        sb.append(offset + num);
        sb.append(" ) / ");
        sb.append(total);
        setPageMsg(sb.toString());
    }

    /**
     *
     * @param searchType
     * @param word
     * @param wordNote
     * @param offset
     * @param pageMax
     * @return
     */
    public AnsSearch search(int searchType, String word, String wordNote, int offset, int pageMax) {

        // A pageMax of 0 selects the configured page size; pageMax is only copied into the result
        // and does not limit the search.
        if (pageMax == 0) {
            pageMax = IniData.getInstance().getLimitNumInPage();
        }

        LanreLiaDAO.AnsSearch ans;

        int total = 0;
        int num = 0;

        // search
        switch (searchType) {
            case 0:
                ans = search(word, offset);
                break;
            case 1:
                ans = search(word, wordNote, offset);
                break;
            case 2:
            default:
                ans = LanreLiaLogic.getFileList(offset);
        }
        total = ans.getTotal();
        List<FileData> fileList = ans.getList();
        if (fileList != null) {
            num = fileList.size();
        }
        // 設定処理
        boolean first = false, prev = false, next = false, last = false;
        if (total > 0) {
            if (offset > 0) {
                // 前へあり
                first = true;
                prev = true;
            }
            if (offset + num < total) {
                // 次へあり
                next = true;
                last = true;
            }
        }

        AnsSearch ret = new AnsSearch();
        ret.setMenu(first, prev, next, last);
        ret.setOffset(offset);
        ret.setViewNum(num);
        ret.setTotal(total);
        ret.setSheet(fileList);
        ret.setPageMax(pageMax);

        return ret;
    }

    /**
     *
     * @param word
     * @return
     */
    public LanreLiaDAO.AnsSearch search(String word, int offset) {
        // Duplicate words are dropped but empty tokens are kept, e.g. "a  b" yields "a", "", "b".
        String[] words = word.split(" ");
        List<String> wordList = new ArrayList<String>();

        for (String s : words) {
            if (! wordList.contains(s)) {
                wordList.add(s);
            }
        }
        return LanreLiaLogic.getFileList(wordList, offset);
    }

    /**
     *
     * @param tag
     * @param note
     * @return
     */
    public LanreLiaDAO.AnsSearch search(String tag, String note, int offset) {
        // Duplicate and empty tokens are dropped from both inputs, so an empty string gives an
        // empty list.
        String[] tags = tag.split(" ");
        String[] notes = note.split(" ");
        List<String> tagList = new ArrayList<String>();
        List<String> noteList = new ArrayList<String>();
        for (String s : tags) {
            if ((! tagList.contains(s)) && (! s.equals(""))) {
                tagList.add(s);
            }
        }
        for (String s : notes) {
            if ((! noteList.contains(s)) && (! s.equals(""))) {
                noteList.add(s);
            }
        }
        return LanreLiaLogic.getFileList(tagList, noteList, offset);
    }

    /**
     * リストデータにValueObjectを追加する
     * @param list
     */
    public void addAll(List<FileData> list) {
        // Elements are added one by one, so listeners are notified for each element.
        for (FileData f:list) {
            fileDataList.add(f);
        }
    }

    /**
     * リストデータにValueObjectを追加する.
     * @param data
     */
    public void add(FileData data) {
        fileDataList.add(data);
    }

    /**
     * リストデータをクリアする
     */
    public void clear() {
        fileDataList.clear();
    }

    /**
     * idに対応するデータをリスト内から取り出して返す。
     * @param id
     * @return
     */
    public FileData getFileData(long id) {
        // Linear scan of the displayed rows only; returns null when no row has the id.
        for (FileData fd : fileDataList) {
            if (fd.getId() == id) {
                return fd;
            }
        }
        return null;
    }

    /**
     *
     * @param selectedList
     * @return
     */
    public boolean delFileList(List<Long> selectedList) {
        if (selectedList.size() == 0) {
            JOptionPane.showMessageDialog(null, "ファイルを選択してください");
            return true;
        }
        // IDを取得する
        List<Long> list = new ArrayList<Long>();
        List<FileData> delList = new ArrayList<FileData>();
        // Ids missing from the displayed list are skipped and so are not deleted from the database
        // either.
        for (long id : selectedList) {
            FileData fd = getFileData(id);
            if (fd != null) {
                list.add(id);
                delList.add(fd);
            }
        }
        // リストから削除
        fileDataList.removeAll(delList);
        // DBから削除
        return LanreLiaLogic.deleteData(list);
    }

    /**
     * ファイルデータリストを返す
     * @return
     */
    public ObservableList<FileData> getFileDataList() {
        return fileDataList;
    }

    /**
     *
     * @param selectedList
     * @param tagList
     */
    public void updateTag(List<Long> selectedList, List<String> tagList) {
        LanreLiaLogic.updateTags(selectedList, tagList);
    }

    /**
     *
     * @param id
     * @param note
     */
    public void updateNote(long id, String note) {
        LanreLiaLogic.updateNote(id, note);
    }

    /**
     * ファイル名を更新する
     * @param id
     * @param fileName
     */
    public void updateFileName(long id, String fileName) {
        LanreLiaLogic.updateFileName(id, fileName);
    }

    //------------------------------------------------------
// page
// ページングのボタン制御
//------------------------------------------------------
/**
 * ページオフセット設定値のセッタ
 * @param pageOffset
 */
    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    /**
     * ページオフセットを返す
     * @return
     */
    public int getPageOffset() {
        return pageOffset;
    }

    /**
     * 前ページへ移動
     */
    public void pagePrev() {
        // Steps back one page, clamped at 0, e.g. offset 10 with a page size of 20 gives 0.
        int p = pageOffset - IniData.getInstance().getLimitNumInPage();
        if (p < 0) p = 0;
        setPageOffset(p);
    }

    /**
     * 次ページへ移動
     */
    public void pageNext() {
        // There is no upper bound here; reload's next and last flags keep the buttons from going
        // past the end.
        setPageOffset(pageOffset + IniData.getInstance().getLimitNumInPage());
    }

    /**
     * 一番最後のページへ移動
     */
    public void pageLast() {
        // Starts the last page at total minus the page size, e.g. 50 - 20 = 30, which need not be
        // a multiple of the page size.
        int p = listMax - IniData.getInstance().getLimitNumInPage();
        if (p < 0) p = 0;
        setPageOffset(p);
    }

    /**
     * ページメッセージgetter
     * @return
     */
    public String getPageMsg() {
        return pageMsg;
    }

    /**
     * ページメッセージsetter
     * @param pageMsg
     */
    public void setPageMsg(String pageMsg) {
        String old = this.pageMsg;
        this.pageMsg = pageMsg;
        firePropertyChange("pageMsg", old, pageMsg);
    }

    /**
     * ページ制御ボタン情報を受け取る
     * @return
     */
    public boolean[] getPageButton() {
        // Returns the internal array itself, not a copy.
        return pageButton;
    }

    //-----------------------------------------------
    // server
    //-----------------------------------------------

    /**
     * http-serverの状態を返す
     * @return
     */
    public boolean isServer() {
        return server;
    }

    /**
     * http-serverの状態をセットする
     * @param server
     */
    public void setServer(boolean server) {
        // Starts the server only on a false-to-true change and stops it only on true-to-false;
        // setting the same value again does nothing.
        if (server) {
            // true -> サーバをスタートさせたい
            if (! this.server) {
                // 現在false -> サーバを起動させる
                HttpSingleServer.getInstance().start();
            } else {
                // ignore
            }
        } else {
            // false -> サーバを終了させたい
            if (this.server) {
                // 現在true -> サーバを停止させる
                HttpSingleServer.getInstance().stop();
            } else {
                // ignore
            }
        }
        // Set after the start or stop call, so if that call throws, the flag keeps its old value.
        this.server = server;
    }

}
