package seldanex.web.http;

import java.io.PrintWriter;

/**
 * リクエストの認可をおこないます。認可の種類は null (認可なし) のみで、
 * 全てのリクエストを通し、チャレンジのヘッダも付けません。
 */
public class Authority {

    private Authority() {
    }

    /**
     * 指定された種類の認可を返します。
     * @param authtype 認可の種類。null のみ
     * @return 認可
     */
    public static Authority newAuthority(String authtype) {
        if (authtype != null) {
            throw new IllegalArgumentException("unknown authorization type: " + authtype);
        }
        return new Authority();
    }

    /**
     * リクエストのヘッダを調べます。全て通します。
     * @param headers リクエストのヘッダ
     */
    public void authorize(String[] headers) {
    }

    /**
     * エラー応答にチャレンジのヘッダを書き出します。何も書きません。
     * @param prn 応答の出力先
     */
    public void challenge(PrintWriter prn) {
    }
}
