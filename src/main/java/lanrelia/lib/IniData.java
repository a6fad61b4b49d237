/*
 * Keeps the program settings in one shared object: the page limit (default 100), a server flag
 * (default true), a server name and a server port (default 80). getTblPrgDataList flattens them
 * into four keyword/value rows of TblPrgData, the row type that PrgDAO stores. setTblPrgDataList
 * applies such rows back by keyword, so the keyword strings in both methods must stay identical.
 */
package lanrelia.lib;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * プログラムの設定値を所持する
 *
 */
public class IniData {
    private int LimitNumInPage;//一度に表示する件数の最大値
    private boolean server;
    private String serverName;
    private int serverPort;

    /**
     * Created eagerly, and the constructor is private, so every caller of getInstance shares this
     * one object.
     */
    private static IniData instance = new IniData();

    private IniData() {
        this.LimitNumInPage = 100; //初期値は100に設定
        server = true;
        serverName = "";
        serverPort = 80;
    }

    public static IniData getInstance() {
        return instance;
    }

    public int getLimitNumInPage() {
        return LimitNumInPage;
    }

    public void setLimitNumInPage(int LimitNumInPage) {
        this.LimitNumInPage = LimitNumInPage;
    }

    /**
     * Builds a new list on each call; values are converted with String.valueOf, so for example 100
     * becomes "100" and true becomes "true".
     */
    public List<TblPrgData> getTblPrgDataList() {
        List<TblPrgData> list = new ArrayList<TblPrgData>();
        TblPrgData tpg = new TblPrgData();
        tpg.setKeyword("LIMIT_NUM_IN_PAGE");
        tpg.setKValue(String.valueOf(LimitNumInPage));
        list.add(tpg);

        tpg = new TblPrgData();
        tpg.setKeyword("SERVER");
        tpg.setKValue(String.valueOf(server));
        list.add(tpg);

        tpg = new TblPrgData();
        tpg.setKeyword("SERVER_NAME");
        tpg.setKValue(serverName);
        list.add(tpg);

        tpg = new TblPrgData();
        tpg.setKeyword("SERVER_PORT");
        tpg.setKValue(String.valueOf(serverPort));
        list.add(tpg);

        return list;
    }

   /**
    * Matches each row by keyword and ignores unknown keywords; when a keyword repeats, the later
    * row wins. A non-numeric value for a page or port row throws NumberFormatException, and
    * settings applied before that row stay in place.
    */
   public void setTblPrgDataList(List<TblPrgData> list) {
        for (TblPrgData word : list) {
           if (word.getKeyword().equals("LIMIT_NUM_IN_PAGE")) {
               setLimitNumInPage(Integer.parseInt(word.getKValue()));
               continue;
           }
           if (word.getKeyword().equals("SERVER")) {
               // Boolean.parseBoolean yields true only for "true" in any letter case; any other
               // value, including null, becomes false.
               setServer(Boolean.parseBoolean(word.getKValue()));
               continue;
           }
           if (word.getKeyword().equals("SERVER_NAME")) {
               setServerName(word.getKValue());
               continue;
           }
           if (word.getKeyword().equals("SERVER_PORT")) {
               setServerPort(Integer.parseInt(word.getKValue()));
               continue;
           }
        }
    }

    public boolean isServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
}
