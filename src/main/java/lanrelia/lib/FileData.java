/*
 * Carries one registered file between the logic layer and the list model: its ID, content stream,
 * name, type such as "text/plain", size, a note and three timestamps in epoch milliseconds. Only
 * the access time has a formatted view.
 */
package lanrelia.lib;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 登録したファイル1件分のデータを格納する。日付はミリ秒で持つ。
 *
 */
public class FileData {
    private long id;
    /**
     * Stored as given and never read here; whoever reads it closes it, as the tests do after
     * readAllBytes.
     */
    private InputStream fileData;
    private String fileName;
    private String fileType;
    private long fileSize;
    private long regDate;
    private long accDate;
    private long fileUpdate;
    private String note;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public InputStream getFileData() {
        return fileData;
    }

    public void setFileData(InputStream fileData) {
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getRegDate() {
        return regDate;
    }

    public void setRegDate(long regDate) {
        this.regDate = regDate;
    }

    public long getAccDate() {
        return accDate;
    }

    public void setAccDate(long accDate) {
        this.accDate = accDate;
    }

    /**
     * アクセス日を文字列で返します。
     * @return 例 "2010/04/01 12:34"
     */
    public String getAccDateFormat() {
        // A new SimpleDateFormat is built on each call because the class is not thread-safe; it
        // uses the default time zone, so an accDate of 0 shows the epoch in local time.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(accDate));
    }

    public long getFileUpdate() {
        return fileUpdate;
    }

    public void setFileUpdate(long fileUpdate) {
        this.fileUpdate = fileUpdate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
