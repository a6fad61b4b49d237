package seldanex.lib.db;

/**
 * データベースへのアクセスに失敗したことを表す例外です。
 */
public class DataAccessException extends Exception {

    /**
     * コンストラクタ
     * @param message メッセージ
     * @param cause 原因
     */
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
