package lanrelia;

import seldanex.web.http.HttpSingleServer;

import java.io.File;
import java.util.List;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class LanreLiaApp extends SingleFrameApplication {
    private LanreLiaView lanreLiaView;
    private String currentDb;

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        //大容量対応
        System.setProperty("h2.lobFilesInDirectories", "true");
        System.setProperty("h2.lobFilesPerDirectory","4000");

        // checkPrgIni opens the first database, so the H2 large-object options above must be set
        // before it to apply to every database this run opens.
        LanreLiaLogic.checkPrgIni();
        lanreLiaView = new LanreLiaView(this);
        show(lanreLiaView);
    }

    @Override protected void initialize(String[] args) {
        currentDb = null;
        // The last non-empty argument wins; with none, currentDb stays null.
        for (String s : args) {
            if (s.length() > 0) {
                currentDb = s;
            }
        }
        super.initialize(args);
    }

    @Override 
    protected void shutdown() {
        HttpSingleServer.getInstance().stop();
        super.shutdown();
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Windows shown in our application come fully initialized from the GUI
     * builder, so this additional configuration is not needed.
     */
    @Override protected void configureWindow(java.awt.Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of LanreLiaApp
     */
    public static LanreLiaApp getApplication() {
        return Application.getInstance(LanreLiaApp.class);
    }

    /**
     * Returns the main window.
     */
    public LanreLiaView getView() {
        return lanreLiaView;
    }

    /**
     * Returns the last non-empty command line argument, or null if there is none.
     */
    public String getCurrentDb() {
        return currentDb;
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(LanreLiaApp.class, args);
    }

    /**
     * Background task that registers each file with the same space-separated tag string, then
     * refreshes the view.
     */
    static class RegisterFileTask extends org.jdesktop.application.Task<Void,String> {
        private final List<File> fileList;
        private final String tags;
        // 登録の後で届いた名前が、最後のメッセージを上書きしないように
        private volatile boolean finished;
        RegisterFileTask(org.jdesktop.application.Application app, List<File> fileList, String tags) {
            super(app);
            this.fileList = fileList;
            this.tags = tags;
        }

        @Override 
        protected Void doInBackground() throws Exception {
            boolean success = true;
            setMessage("登録中");
            // One failed file does not stop the loop; it only changes the final message to
            // failure. Each name is published so the status shows progress.
            for (File file : fileList) {
                if (!LanreLiaLogic.setFileData(file, tags)) {
                    success = false;
                }
                publish(file.getName());
            }
            finished = true;

            if (success)
                setMessage("登録終了");
            else
                setMessage("登録失敗");

            return null;
        }

        @Override 
        protected void succeeded(Void v) {
            // Runs whenever doInBackground returns normally, even when some files failed to
            // register.
            LanreLiaApp.getApplication().lanreLiaView.refresh();
        }

        @Override 
        protected void process(List<String> messages) {
            // Published names arrive in batches, so only the first name of each batch is shown.
            if (messages.size()>0 && !finished) {
                setMessage(messages.get(0));
            }
            super.process(messages);
        }
    }

}
