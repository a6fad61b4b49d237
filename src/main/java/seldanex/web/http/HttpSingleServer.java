/*
 * Keeps one background HttpServer on port 80 behind a singleton. start() stops any previous
 * Server, then runs a new one on its own thread, and stop() closes it and forgets it.
 */
package seldanex.web.http;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpSingleServer {
    
    private static HttpSingleServer instance = new HttpSingleServer();
    private static Server server;
    
    private HttpSingleServer() {
    }
    
    private class Server implements Runnable {
        /**
         * Assigned on the worker thread, so stop() can run before it exists.
         */
        private volatile HttpServer server;
        // 待ち受けを始める前に止められた場合も、始めずに閉じる
        private volatile boolean stopped;
        @Override
        public void run() {
            try {
                server = new HttpServer(80);
                // Checking after construction means a stop() that arrived while the port was being
                // bound still prevents serving.
                if (!stopped) {
                    server.service(null);
                }
            } catch (IOException ex) {
                Logger.getLogger(HttpSingleServer.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Closing here also ends a server stopped before it began accepting.
                if (server != null) {
                    server.close();
                }
            }
        }
        public void stop() {
            stopped = true;
            if (server != null) {
                server.close();
            }
        }
    }
    
    public static HttpSingleServer getInstance() {
        return instance;
    }
    
    /**
     * Replacing the Server first stops the old one so its port is released before the new thread
     * binds.
     */
    public void start() {
        if(server != null) {
            this.stop();
        }
        server = new Server();
        Thread t = new Thread(server);
        t.start();
    }
    
    public void stop() {
        if(server != null) {
            server.stop();
            server = null;
        }
    }
    
}
