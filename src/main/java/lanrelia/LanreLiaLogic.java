/*
 * Static layer between the UI and two H2 databases: a program database in the working directory
 * that holds settings rows and saved database credentials, and a user-chosen content database of
 * files with tags and notes. checkPrgIni must run first, because it sets prgPath, which getPrgDb
 * uses to open the program database anew on each call. openDB keeps the open LanreLiaDAO and its
 * file name, user and password in static fields. The search, registration, tag and note methods
 * return null, false or "" while no database is open, and compactDb, backupDb and restoreDb reuse
 * the stored name and credentials.
 */
package lanrelia;

import lanrelia.lib.DBparam;
import lanrelia.lib.LanreLiaDAO;
import lanrelia.lib.FileData;
import lanrelia.lib.IniData;
import lanrelia.lib.PrgDAO;
import lanrelia.lib.TblPrgData;

import seldanex.lib.db.DataAccessException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.swing.JOptionPane;

import org.h2.tools.Backup;
import org.h2.tools.DeleteDbFiles;
import org.h2.tools.Restore;
import org.h2.tools.RunScript;
import org.h2.tools.Script;

public class LanreLiaLogic {
    public static String prgPath;
    private static LanreLiaDAO data;
    private static String dbFileName;
    private static String dbUsr;    
    private static String dbPass;

    /**
     * Opens a new PrgDAO on each call. A DataAccessException is reported to the user as the
     * application already being open, and the JVM exits, so a normal return means construction
     * succeeded.
     */
    private static PrgDAO getPrgDb() throws NamingException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        PrgDAO dao = null;
        try {
            String dbFile = prgPath +"LanreLiaDB";
            dao = new PrgDAO(dbFile, "sa", null);
        } catch (DataAccessException ex) {
            JOptionPane.showMessageDialog(null, "既にアプリケーションが開いています");
            System.exit(0);
        }
        return dao;
    }

    /**
     * Sets prgPath from the working directory, then loads the settings rows into the IniData
     * singleton. Failures are only logged, so startup continues with whatever IniData already
     * holds.
     */
    public static void checkPrgIni() {
        try {
            // getAbsolutePath of "." ends in "."; dropping the last character keeps the trailing
            // separator, e.g. "/opt/dp/." becomes "/opt/dp/", so the program database is
            // "/opt/dp/LanreLiaDB".
            File app = new File(".");
            prgPath = app.getAbsolutePath();
            prgPath = prgPath.substring(0, prgPath.length() - 1);

            // Needs prgPath, which is set just above.
            PrgDAO dao = getPrgDb();
            List<TblPrgData> list = dao.getPrgData();
            IniData ini = IniData.getInstance();
            ini.setTblPrgDataList(list);
        } catch (DataAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NamingException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void savePrgIni() {
        try {
            IniData ini = IniData.getInstance();

            PrgDAO dao = getPrgDb();
            // delPrgData runs before setPrgData, so the list in IniData replaces what was stored
            // instead of being added to it.
            dao.delPrgData();
            dao.setPrgData(ini.getTblPrgDataList());
        } catch (DataAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NamingException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Credentials are keyed by the bare file name, e.g. "/data/music" and "/backup/music" both
     * become "music", so the later save overwrites the earlier one. Deleting an existing entry
     * before inserting keeps one entry per name.
     */
    public static void saveDbFile(String dbName, String usrId, String password) {
        try {
            File f = new File(dbName);
            String fileName = f.getName();

            PrgDAO dao = getPrgDb();
            DBparam db = dao.selectDB(fileName);
            if (db != null) {
                dao.deleteDB(fileName);
            }
            dao.insertDB(fileName, usrId, password);
        } catch (NamingException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Uses the same bare-name key as saveDbFile. Returns null both when no entry exists and when
     * opening the program database fails.
     */
    public static DBparam getDbFile(String dbName) {
        try {
            File f = new File(dbName);
            String fileName = f.getName();

            PrgDAO dao = getPrgDb();
            return dao.selectDB(fileName);
        } catch (NamingException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when the program database could not be opened.
     */
    public static List<DBparam> getDbFileList() {
        try {
            PrgDAO dao = getPrgDb();
            return dao.selectDB();
        } catch (NamingException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Expects names already in key form; unlike saveDbFile, it does not strip directories. Returns
     * true once every name has been passed to deleteDB, so an empty list gives true. It returns
     * false only when opening the program database fails.
     */
    public static boolean delDbFile(List<String> list) {
        try {
            PrgDAO dao = getPrgDb();
            for(String s:list) {
                dao.deleteDB(s);
            }
            return true;
        } catch (NamingException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    public static boolean isOpened() {
        return (data != null);
    }

    public static String getDbFileName() {
        return dbFileName;
    }
    /**
     * closeDb runs first, so a failed open leaves no database open. The name and credentials
     * fields are updated only after the DAO constructor succeeds.
     */
    public static boolean openDB(String dbFile, String usrName, String password) {
        try {
            closeDb();
            data = new LanreLiaDAO(dbFile, usrName, password);
            dbFileName = dbFile;
            dbUsr = usrName;
            dbPass = password;
            return true;
        } catch (NamingException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        } catch (DataAccessException ex) {
            Logger.getLogger(LanreLiaLogic.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Only drops the reference. After that, isOpened reports false and the data methods return
     * their fallback values.
     */
    public static void closeDb() {
        if (data!=null) {
            data = null;
        }
    }

    /**
     * Compacts by dumping the database to the fixed relative script "data/test.sql", deleting its
     * files and rebuilding it from that script. The order is required, because the dump must exist
     * before the files are removed. With dir "/home/u" and dbName "music", the URL is
     * "jdbc:h2:file:/home/u/music". The false flag makes RunScript stop at the first failing
     * statement.
     */
    public static void compact(String dir, String dbName, String user, String password) throws Exception{
        String url = "jdbc:h2:file:"+dir+"/"+dbName ;
        String file = "data/test.sql";
        Script.execute(url, user, password, file);
        DeleteDbFiles.execute(dir, dbName, true);
        RunScript.execute(url, user, password, file, null, false);
    }

    /**
     * Splits the stored path, e.g. "/home/u/music" gives directory "/home/u" and name "music".
     */
    public static void compactDb() throws Exception{
        File dbFile = new File(dbFileName);
        compact(dbFile.getParent(), dbFile.getName(), dbUsr, dbPass);
    }

    public static void backupDb() throws Exception{
        File dbFile = new File(dbFileName);
        String dir = dbFile.getParent();
        String dbName = dbFile.getName();

        // The zip name is relative, so for "music" the archive "music.zip" is written in the
        // working directory, not beside the database.
        Backup.execute(dbName+".zip",dir,dbName, true);
    }
    public static void restoreDb(String zipFileName) throws Exception{
        File dbFile = new File(dbFileName);
        String dir = dbFile.getParent();
        String dbName = dbFile.getName();

        // The existing database files are deleted first, so restored files do not mix with old
        // ones.
        DeleteDbFiles.execute(dir, dbName, true);
        Restore.execute(zipFileName, dir, dbName, true);
    }

    public static LanreLiaDAO.AnsSearch getFileList(int offset) {
        if (data ==null) return null;
        // Returns one page of all files, with the page size taken from IniData.
        return data.selectFileData(0,false, offset, IniData.getInstance().getLimitNumInPage(), false);
    }

    public static LanreLiaDAO.AnsSearch getFileList(List<String> word, int offset) {
        if (data ==null) return null;
        return data.selectFileData(word, offset, IniData.getInstance().getLimitNumInPage(), false);
    }

    /**
     * Narrows idList by passing the current list to selectTagID for each tag, then to selectNoteID
     * for each note. E.g. tags ["a","b"] first give the ids for "a", and then "b" is looked up
     * against those ids. As soon as a step yields no ids, it returns at once with offset 0 and
     * limit 0 and skips the remaining words. If both lists are empty, idList stays empty and goes
     * straight to the paged query.
     */
    public static LanreLiaDAO.AnsSearch getFileList(List<String> tagList, List<String> noteList, int offset) {
        if (data ==null) return null;
        List<Long> idList = new ArrayList<Long>();
        if (tagList.size()>0) {
            for (String tag:tagList) {
                idList = data.selectTagID(tag, idList);
                if (idList.size()==0) {
                    return data.selectFileDataByIdList(idList, 0, 0, false);
                }
            }
        }
        if (noteList.size()>0) {
            for (String note:noteList) {
                idList = data.selectNoteID(note, idList);
                if (idList.size()==0) {
                    return data.selectFileDataByIdList(idList, 0, 0, false);
                }
            }
        }
        return data.selectFileDataByIdList(idList, offset, IniData.getInstance().getLimitNumInPage(), false);
    }

    /**
     * Splits tags on single spaces and drops the empty pieces that doubled spaces leave. It then
     * adds the extension, dot included, as a tag. E.g. "song.mp3" with "live  rock" gives
     * ["live","rock",".mp3"]. A name without a dot adds no extension tag, and ".bashrc" (dot at
     * index 0) adds the whole name.
     */
    public static boolean setFileData(File file, String tags){
        if (data ==null) return false;
        String fileName = file.getName();
        List<String> tagList = new ArrayList<String>();
        String[] tag = tags.split(" ");
        for(String s:tag) {
            if (! s.equals("")) {
                tagList.add(s);
            }
        }
        int p = fileName.lastIndexOf(".");
        if (p>=0) {
            String ext = fileName.substring(p);
            tagList.add(ext);
        }

        return data.setFileData(file, tagList);
    }

    public static FileData selectData(long id) {
        if (data==null) return null;
        return data.selectFileData(id);
    }

    public static FileData selectDataNote(long id) {
        if (data==null) return null;
        return data.selectFileDataNote(id);
    }

    public static FileData selectData(String fileName) {
        if (data==null) return null;
        return data.selectFileData(fileName);
    }

    /**
     * The open check comes before the empty-list check, so an empty list returns false while no
     * database is open. Every id is attempted even after one fails, and the result is false if any
     * deletion failed.
     */
    public static boolean deleteData(List<Long> deleteList) {
        if (data==null) return false;
        boolean ret = true;

        if (deleteList.size() ==0) return true;
        for (long id : deleteList) {
            if (! data.delFileData(id)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Joins the tags with single spaces, the form setFileData splits. It returns "" when no
     * database is open or the file has no tags.
     */
    public static String selectTags(long id) {
        if (data==null) return "";
        List<String> list = data.selectTag(id);
        StringBuffer sb = new StringBuffer();
        boolean flgFirst = true;
        for(String s:list) {
            if (flgFirst) {
                flgFirst = false;
            } else {
                sb.append(" ");
            }
            sb.append(s);
        }
        return sb.toString();
    }
    /**
     * Applies the same tagList to every id. The result is true whenever a database is open,
     * whatever updateTags does.
     */
    public static boolean updateTags(List<Long> idList, List<String> tagList) {
        if (data==null) return false;
        for(long id:idList) {
            data.updateTags(id, tagList);
        }
        return true;
    }

    public static boolean updateNote(long id, String note) {
        if (data==null) return false;
        data.updateNote(id, note);
        return true;
    }

    public static boolean updateFileName(long id, String fileName) {
        if (data==null) return false;
        data.updateFileName(id, fileName);
        return true;
    }

    public static URI getViewURL(String hostName, long id, String fileName) throws URISyntaxException, UnsupportedEncodingException {
        String urlFileName = java.net.URLEncoder.encode(fileName, "UTF-8");
        URI ret = null;
        String extName="";
        int p = fileName.lastIndexOf(".");
        if (p!=-1) {
            extName = fileName.substring(p + 1);
        }
        if ("asf".equals(extName)) {
            ret = new URI("http://"+hostName+"/st/"+urlFileName+"?type=asx&id="+String.valueOf(id));
        } else if ("wma".equals(extName)) {
            ret = new URI("http://"+hostName+"/st/"+urlFileName+"?type=wax&id="+String.valueOf(id));
        } else if ("wmv".equals(extName)) {
            ret = new URI("http://"+hostName+"/st/"+urlFileName+"?type=wvx&id="+String.valueOf(id));
        } else if ("mov".equals(extName)) {
            ret = new URI("http://"+hostName+"/st/"+urlFileName+"?type=mov&id="+String.valueOf(id));
        } else if ("flv".equals(extName)) {
            ret = new URI("http://"+hostName+"/st/"+urlFileName+"?type=flv&id="+String.valueOf(id)+"&width=320&height=240");
        } else {
            ret = new URI("http://"+hostName+"/data/"+urlFileName+"?id="+String.valueOf(id));
        }
        return ret;
    }

    /**
     * Uses the same /data/ path as non-streaming views, with type=down added.
     */
    public static URI getDownloadURL(String hostName, long id, String fileName) throws URISyntaxException, UnsupportedEncodingException {
        String urlFileName = java.net.URLEncoder.encode(fileName, "UTF-8");
        return new URI("http://"+hostName+"/data/"+urlFileName+"?type=down&id="+ String.valueOf(id));
    }    
}
