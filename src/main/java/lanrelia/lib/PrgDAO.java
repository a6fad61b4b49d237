/*
 * Reads and writes program data in an H2 database through JDBC: a prgdata table of keyword/value
 * settings and a dblist table of database file names with user IDs and passwords. The constructor
 * builds the URL and connection properties, then probes both tables and tries to create each one
 * when its probe query fails, throwing DataAccessException when either cannot be opened. Every
 * public method opens its own connection with auto-commit off, and close(Connection) commits
 * before closing, so each call is one transaction. The settings methods throw DataAccessException,
 * while the dblist methods report failure as false, null or an empty list.
 */
package lanrelia.lib;

import seldanex.lib.db.DataAccessException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;

/**
 * プログラムの表示設定や、扱うデータベースの情報を記録するプログラムデータ用のDAOクラスです。
 */
public class PrgDAO {

    /**
     * The probe queries only show that a table exists; their rows are never read.
     */
    private static final String OPEN_TEST = "select keyword,kvalue from prgdata";
    private static final String OPEN_TEST_DB_LIST = "select * from dblist";
    /**
     * keyword is the primary key, so inserting a keyword that already exists fails; replacing all
     * settings needs delPrgData first.
     */
    private static final String CREATE_PROG_DATA = "create table prgdata ( keyword varchar(250) primary key,kvalue varchar(250))";

    private static final String SELECT_PROG_DATA = "select keyword,kvalue from prgdata";
    private static final String DELETE_PROG_DATA = "delete from prgdata";
    private static final String INSERT_PROG_DATA = "insert into prgdata (keyword,kvalue) values (?,?)";



    /**
     * filename is the primary key, so insertDB with a name that is already listed fails and
     * returns false.
     */
    private static final String CREATE_DB_DATA = "create table dblist (filename varchar(255) primary key, usrid varchar(250), usrpassword varchar(250))";
    private static final String SELECT_DB_DATA = "select filename,usrid, usrpassword from dblist where filename=?";
    private static final String SELECT_DB_DATA_LIST = "select filename,usrid, usrpassword from dblist order by filename";
    private static final String INSERT_DB_DATA = "insert into dblist (filename,usrid,usrpassword) values (?,?,?)";
    private static final String DELETE_DB_DATA = "delete from dblist where filename=?";

    /**
     * Prefixed to the file name to form the JDBC URL; for example, "data/prg" becomes
     * "jdbc:h2:data/prg".
     */
    private static final String DATABASE_NAME_PREV = "jdbc:h2:";
    private String dbName;
    //データベース接続用のプロパティ
    private Properties props = null;

    /**
     * コンストラクタ。DBに接続します。
     * @param dbFileName
     * @param user
     * @param password
     */
    public PrgDAO(String dbFileName, String user, String password)
        throws NamingException, ClassNotFoundException,
        InstantiationException, IllegalAccessException, DataAccessException {

        //ドライバをロードします。
        Class.forName("org.h2.Driver");
        // Kept for getConnection, which reconnects with this URL on every call.
        dbName = DATABASE_NAME_PREV + dbFileName;
        props = new Properties();
        // Properties rejects null values, so user must not be null; password is added only when it
        // is non-null.
        props.put("user", user);
        if (password != null) {
            props.put("password", password);
        }

        //データベース接続の確認。エラーの場合は、テーブルの新規作成処理に移行
        boolean ret = openTest();
        // prgdata must open first; dblist is checked only after that succeeds, and a failure of
        // either aborts construction.
        if (ret) {
            ret = openTestDbList();
            if (!ret) {
                throw new DataAccessException("Not Open", new Throwable());
            }
        } else {
            throw new DataAccessException("Not Open", new Throwable());
        }
    }

    /**
        * データベースに接続して、新しいコネクションを取得します。
        * @return コネクション
        * @throws SQLException
        */
       private Connection getConnection() throws SQLException {
           // Auto-commit is off, so statements on this connection take effect only when
           // close(Connection) commits them.
           Connection con = DriverManager.getConnection(dbName, props);
           con.setAutoCommit(false);
           return con;
       }

    /**
    * 設定値を全て削除します。
    * @throws DataAccessException
    */
       public void delPrgData() throws DataAccessException  {
           Connection con = null;
           PreparedStatement ps = null;
           try {
               con = getConnection();
               // Removes every settings row; the delete becomes permanent when close(con) commits.
               ps = con.prepareStatement(DELETE_PROG_DATA);
               ps.executeUpdate();
           } catch (SQLException e) {
               throw new DataAccessException(e.getMessage(), e);
           } finally {
               close(ps);
               close(con);
           }
       }

    /**
     * 設定値の登録をおこないます。
     * @param list 設定値群
     * @throws DataAccessException
     */
       public void setPrgData(List<TblPrgData> list) throws DataAccessException  {
           Connection con = null;
           PreparedStatement ps = null;
           try {
               con = getConnection();
               // One prepared statement is reused, and its two parameters are overwritten for each
               // row.
               ps = con.prepareStatement(INSERT_PROG_DATA);
               for (TblPrgData d : list) {
                   ps.setString(1, d.getKeyword());
                   ps.setString(2, d.getKValue());
                   ps.executeUpdate();
               }
           } catch (SQLException e) {
               // 途中までの登録を残さない
               try {
                   // Rollback is needed because close(con) in finally commits; for example, if the
                   // third of four rows fails on a duplicate keyword, the first two rows are
                   // undone instead of kept.
                   if (con != null) {
                       con.rollback();
                   }
               } catch (SQLException ex) {
                   //何もしない
               }
               // The failure is still reported after the rollback, even when the rollback itself
               // failed.
               throw new DataAccessException(e.getMessage(), e);
           } finally {
               close(ps);
               close(con);
           }
       }

    /**
     * 設定値の読み込みをおこないます。
     * @return
     * @throws DataAccessException
     */
       public List<TblPrgData> getPrgData() throws DataAccessException  {
           Connection con = null;
           PreparedStatement ps = null;
           ResultSet rs = null;
           TblPrgData data = null;
           // Returns an empty list when the table has no rows; with no ORDER BY, the row order is
           // whatever H2 returns.
           List<TblPrgData> list = new ArrayList<TblPrgData>();
           try {
               con = getConnection();
               ps = con.prepareStatement(SELECT_PROG_DATA);
               rs = ps.executeQuery();

               while(rs.next()) {
                   data = new TblPrgData();
                   data.setKeyword(rs.getString(1));
                   data.setKValue(rs.getString(2));
                   list.add(data);
               }
           } catch (SQLException e) {
               // Any read error is rethrown with the original exception attached as the cause.
               throw new DataAccessException(e.getMessage(), e);
           } finally {
               close(rs);
               close(ps);
               close(con);
           }
           return list;
       }

       /**
        * データベースの情報の登録をおこないます。
        * @param fileName
        * @param usrId
        * @param usrPassword
        * @return
        */
          public boolean insertDB(String fileName, String usrId, String usrPassword) {
              Connection con = null;
              PreparedStatement ps = null;
              try {
                  // Any SQLException, including a duplicate file name, becomes a false return;
                  // finally still closes and commits.
                  con = getConnection();
                  ps = con.prepareStatement(INSERT_DB_DATA);
                  ps.setString(1, fileName);
                  ps.setString(2, usrId);
                  ps.setString(3, usrPassword);
                  ps.executeUpdate();
              } catch (SQLException e) {
                  return false;
              } finally {
                  close(ps);
                  close(con);
              }
              return true;
          }

       /**
       * データベースの情報の削除をおこないます。
       * @param fileName
       * @return
       */
          public boolean deleteDB(String fileName)  {
              Connection con = null;
              PreparedStatement ps = null;
              try {
                  con = getConnection();
                  ps = con.prepareStatement(DELETE_DB_DATA);
                  ps.setString(1, fileName);
                  // Returns true even when no row matched, because the update count is not
                  // checked.
                  ps.executeUpdate();
              } catch (SQLException e) {
                  return false;
              } finally {
                  close(ps);
                  close(con);
              }
              return true;
          }

       /**
        * データベースの情報の詳細を取得します。
        * @param fileName
        * @return
        */
          public DBparam selectDB(String fileName)  {
              Connection con = null;
              PreparedStatement ps = null;
              ResultSet rs = null;
              DBparam data = null;
              try {
                  con = getConnection();
                  ps = con.prepareStatement(SELECT_DB_DATA);
                  ps.setString(1, fileName);
                  rs = ps.executeQuery();
                  // Reads at most the first match; null means no row was found or a query error
                  // occurred.
                  if(rs.next()) {
                      data = new DBparam();
                      data.setFileName(rs.getString(1));
                      data.setUsrId(rs.getString(2));
                      data.setUsrPassword(rs.getString(3));
                  }
              } catch (SQLException e) {
                  return data;
              } finally {
                  close(rs);
                  close(ps);
                  close(con);
              }
              return data;
          }

       /**
        * ファイル名昇順で、データベースの情報の一覧を取得します。
        * @return
        */
          public List<DBparam> selectDB()  {
              Connection con = null;
              PreparedStatement ps = null;
              ResultSet rs = null;
              DBparam data = null;
              // Rows come back ordered by file name; on an error, the rows read so far are still
              // returned.
              List<DBparam> list = new ArrayList<DBparam>();
              try {
                  con = getConnection();
                  ps = con.prepareStatement(SELECT_DB_DATA_LIST);
                  rs = ps.executeQuery();
                  while(rs.next()) {
                      data = new DBparam();
                      data.setFileName(rs.getString(1));
                      data.setUsrId(rs.getString(2));
                      data.setUsrPassword(rs.getString(3));
                      list.add(data);
                  }
              } catch (SQLException e) {
                  return list;
              } finally {
                  close(rs);
                  close(ps);
                  close(con);
              }
              return list;
          }
        /**
         * データが利用可能化のチェック。
         * @return
         */
       private boolean openTest() {
          // Probes prgdata; return true inside try still runs finally, so the probe connection is
          // closed and committed.
          Connection con = null;
          PreparedStatement ps = null;
          ResultSet rs = null;
          PreparedStatement psI;
          try {
            //設定値が、保存されているかチェック
              con = getConnection();
              ps = con.prepareStatement(OPEN_TEST);
              rs = ps.executeQuery();
              return true;
          } catch (SQLException e) {
            //エラーの場合は、テーブルの新規作成がデフォルト
              try{
                  // Creation reuses the probe connection, and close(con) in finally commits the
                  // new table; if no connection could be opened, the probe reports false.
                  if (con != null) {
                      //テーブルを作成する。
                      psI = con.prepareStatement(CREATE_PROG_DATA);
                      psI.executeUpdate();
                      close(psI);
                      // Table creation counts as a successful open.
                      return true;
                  }
              } catch (SQLException ex) {
                  return false;
              }
              return false;
          } finally {
              close(rs);
              close(ps);
              close(con);
          }
       }

        /**
         * データが利用可能化のチェック。
         * @return
         */
       private boolean openTestDbList() {
          // Same probe-and-create sequence as openTest, but for the dblist table.
          Connection con = null;
          PreparedStatement ps = null;
          ResultSet rs = null;
          PreparedStatement psI;
          try {
            //データベースの情報が、保存されているかチェック
              con = getConnection();
              ps = con.prepareStatement(OPEN_TEST_DB_LIST);
              rs = ps.executeQuery();
              return true;
          } catch (SQLException e) {
            //エラーの場合は、テーブルの新規作成がデフォルト
              try {
                  //テーブルを作成する。
                  psI = con.prepareStatement(CREATE_DB_DATA);
                  // Executed on the probe connection, so close(con) in finally commits the new
                  // table.
                  psI.executeUpdate();
                  close(psI);
                  return true;
              } catch (SQLException ex) {
                  return false;
              }
          } finally {
              close(rs);
              close(ps);
              close(con);
          }
       }

        /**
        * リソースの終了
        * @param rs
        */
        private void close(ResultSet rs) {
            // Null is allowed so finally blocks can pass resources that were never opened; close
            // errors are ignored.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    //何もしない
                }
            }
        }

    /**
     * リソースの終了
     * @param statement
     */
        private void close(PreparedStatement statement) {
            // Ignores null and swallows close errors so cleanup never hides the exception from the
            // main operation.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    //何もしない
                }
            }
        }

    /**
     * リソースの終了
     * @param con
     */
        private void close(Connection con) {
            // Commit happens here, so each public method's changes become permanent only when its
            // connection is closed; any SQLException from commit or close is swallowed.
            if (con != null) {
                try {
                    con.commit();
                    con.close();
                } catch (SQLException e) {
                    //何もしない
                }
            }
        }

}
