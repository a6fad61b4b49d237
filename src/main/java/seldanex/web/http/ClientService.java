/*
 * Runs each accepted connection on a pool thread so the caller is not blocked while a response is
 * written. doService queues one task per socket, which calls the server's requestAndResponse and
 * then closes the socket, and stop shuts the pool down.
 */
package seldanex.web.http;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 受け付けた接続を別スレッドで処理します。ファイルの送信中も次の接続を受け付けます。
 */
public class ClientService {

    private final HttpServer server;
    /**
     * The cached pool reuses idle threads and otherwise starts a new one, with no upper limit on
     * the number of threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ClientService(HttpServer server) {
        this.server = server;
    }

    /**
     * サーバの接続を処理するサービスを作ります。
     * @param server サーバ
     * @return サービス
     */
    public static ClientService newService(HttpServer server) {
        return new ClientService(server);
    }

    /**
     * 接続のリクエストに応答し、終わったら接続を閉じます。呼び出し元を待たせません。
     * @param sock 受け付けた接続
     */
    public void doService(final Socket sock) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    server.requestAndResponse(sock);
                } catch (IOException ex) {
                    Logger.getLogger(ClientService.class.getName()).log(Level.FINE, null, ex);
                } finally {
                    // In finally, so the socket is closed even when the response throws.
                    try {
                        sock.close();
                    } catch (IOException ex) {
                        // 何もしない
                    }
                }
            }
        });
    }

    /**
     * サービスを終了します。処理中の接続は最後まで応答します。
     */
    public void stop() {
        // Queued and running tasks still finish; a later doService call is rejected by the pool
        // with RejectedExecutionException.
        executor.shutdown();
    }
}
