/*
 * Stores whole files as blobs in an embedded H2 database, with a tag table and a note table that
 * both refer to a file by its row id. The constructor builds a file-based JDBC URL and calls
 * openTest, which creates the three tables when its probe query fails. Each public method opens
 * its own connection through getConnection and closes it in a finally block, together with its
 * statements and result sets, using the overloaded close helpers. The paged listings run a count
 * query and then a page query ending in "limit ?,?", and return both results in an AnsSearch.
 * setFileData inserts a file, finds its new id as the highest id with that name, then attaches
 * tags and any note from an earlier entry with the same name.
 */
package lanrelia.lib;

import seldanex.lib.db.DataAccessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimetypesFileTypeMap;
import javax.naming.NamingException;

public class LanreLiaDAO {
	/**
	 * Probe query run by openTest; any SQLException from it is taken to mean the schema does not
	 * exist yet.
	 */
	private static final String OPEN_TEST = "select * from tblfiledata";
	/**
	 * regdate, accdate and fileupdate hold millisecond longs: setFileData fills the first two from
	 * Date.getTime and the last from File.lastModified.
	 */
	private static final String CREATE_TABLE =
		"create table tblfiledata ( id bigint primary key auto_increment,"+
		"filedata blob not null,filename varchar(250) not null,"+
		"filetype varchar(250),filesize bigint not null,"+
		"regdate bigint not null,accdate bigint not null,"+
		"fileupdate bigint not null)";
	/**
	 * filetag has no key, so the same tag can be stored twice for one id and then appears twice in
	 * tag lookups.
	 */
	private static final String CREATE_TABLE_TAG =
		"create table filetag (tag varchar(250) not null,id bigint not null)";
	/**
	 * id is the primary key here, so a file has at most one note; updateNote therefore checks for
	 * an existing row before it chooses insert or update.
	 */
	private static final String CREATE_TABLE_NOTE =
		"create table filenote (id bigint primary key, note varchar(250) not null)";
	/**
	 * Passing null for id lets auto_increment assign it; the seven placeholders follow the column
	 * order filedata through fileupdate.
	 */
	private static final String INSERT_DATA =
		"insert into tblfiledata (id, filedata, filename, filetype, filesize, regdate, accdate, fileupdate) values(null, ?,?,?,?,?,?,?)";
	private static final String DELETE_DATA =
		"delete from tblfiledata where id=?";
	private static final String SELECT_FILE_DATA =
		"select id, filedata, filename, filetype, filesize, regdate, accdate, fileupdate from tblfiledata where id=?";
	/**
	 * Inner join: a file with no filenote row yields no row at all.
	 */
	private static final String SELECT_FILE_DATA_NOTE =
		"select tblfiledata.id, filedata, filename, filetype, filesize, regdate, accdate, fileupdate, note from tblfiledata,filenote where (tblfiledata.id=filenote.id) and (tblfiledata.id=?)";

	/**
	 * These three filename queries differ only in ordering, and callers read only the first row:
	 * newest registration, highest id, or latest access.
	 */
	private static final String SELECT_FILE_DATA_BY_FILENAME =
		"select id, filedata, filename, filetype, filesize, regdate, accdate, fileupdate from tblfiledata where filename=? order by regdate desc";
	private static final String SELECT_FILE_DATA_BY_FILENAME_NEW =
		"select id, filedata, filename, filetype, filesize, regdate, accdate, fileupdate from tblfiledata where filename=? order by id desc";
	private static final String SELECT_FILE_DATA_BY_FILENAME_ACC =
		"select id, filedata, filename, filetype, filesize, regdate, accdate, fileupdate from tblfiledata where filename=? order by accdate desc";
	/**
	 * Left join keeps files that have no note; for them column 9 is SQL null.
	 */
	private static final String SELECT_FILE_DATA_LIST =
		"select tblfiledata.id, filedata, filename, filetype, filesize, regdate, accdate, fileupdate, note from tblfiledata left join filenote on (tblfiledata.id=filenote.id)";
	/**
	 * The count has no join, so filters appended to it may use unqualified column names.
	 */
	private static final String SELECT_FILE_DATA_LIST_NUM =
		"select count(*) from tblfiledata";
	
	private static final String UPDATE_FILE_DATA =
		"update tblfiledata set filename=? where id=?";
	private static final String INSERT_TAG =
		"insert into filetag (tag, id) values(?,?)";
	private static final String SELECT_TAG =
		"select tag from filetag where id=?";
	/**
	 * The where clause is wrapped in parentheses so that selectTagID can append " and id in(...)".
	 */
	private static final String SELECT_TAG_ID =
		"select id from filetag where (tag=?)";
	private static final String DELETE_TAG =
		"delete from filetag where id=?";
	private static final String INSERT_NOTE =
		"insert into filenote (id,note) values (?,?)";
	/**
	 * Also parenthesised so that selectNoteID can append an id restriction.
	 */
	private static final String SELECT_NOTE_ID =
		"select id from filenote where (note like ?)";
	private static final String SELECT_NOTE =
		"select id, note from filenote where id=?";
	private static final String UPDATE_NOTE =
		"update filenote set note=? where id=?";
	private static final String DELETE_NOTE =
		"delete from filenote where id=?";

	/**
	 * Prefix of an H2 file URL; dbName is this prefix followed by the given database file name.
	 */
	private static final String DATABASE_NAME_PREV = "jdbc:h2:file:";

	private String dbName;

	/**
	 * Holds the user and optional password passed to DriverManager on every connect.
	 */
	private Properties props = null;
	
	public LanreLiaDAO(String dbFileName, String user, String password)
		throws NamingException, ClassNotFoundException,
		InstantiationException, IllegalAccessException, DataAccessException {
		// Loading the driver class registers it with DriverManager, which getConnection needs.
		Class.forName("org.h2.Driver");
		dbName = DATABASE_NAME_PREV + dbFileName;
		props = new Properties();
		props.put("user", user);
		// A null password is left out of props instead of being stored.
		if(password != null) {
			props.put("password", password);
		}
		// The object is never handed out when neither the probe nor the table creation succeeds.
		if(openTest() == false) {
			throw new DataAccessException("Not Open", new Throwable());
		}
	}
	
	private Connection getConnection() throws SQLException{
		Connection con = DriverManager.getConnection(dbName, props);
		
		return con;
	}

	
	/**
	 * Returns true when the probe query succeeds or all three tables are created, and false when
	 * no connection could be opened or a create statement fails.
	 */
	private boolean openTest() {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(OPEN_TEST);
			rs = ps.executeQuery();
		} catch (SQLException e) {
			// The table is missing, so create the schema
			try {
				// con is null only when getConnection itself threw, so no schema can be created.
				if(con != null) {
					PreparedStatement psCreateFileData = con.prepareStatement(CREATE_TABLE);
					psCreateFileData.executeUpdate();
					close(psCreateFileData);

					PreparedStatement psCreateFileTag = con.prepareStatement(CREATE_TABLE_TAG);
					psCreateFileTag.executeUpdate();
					close(psCreateFileTag);

					PreparedStatement psCreateFileNote = con.prepareStatement(CREATE_TABLE_NOTE);
					psCreateFileNote.executeUpdate();
					close(psCreateFileNote);
				}
				else {
					return false;
				}
			} catch (SQLException ex) {
				return false;
			}
		} finally {
			// These closes also run after the early returns above.
			close(rs);
			close(ps);
			close(con);
		}

		return true;
	}

	/**
	 * total counts every matching row, while list holds only the requested page. This is an inner
	 * class, so constructing it needs a LanreLiaDAO instance.
	 */
	public class AnsSearch {
		private int total;
		private List<FileData> list;

		private AnsSearch() {
		}

		public AnsSearch(int total, List<FileData> list) {
			this.total = total;
			this.list = list;
		}

		public int getTotal() {
			return total;
		}

		public List<FileData> getList() {
			return list;
		}
	}

	/**
	 * Lists one page of all files. type 1 sorts by regdate and any other value sorts by id; order
	 * true means ascending. For example, type 1, order false, offset 20, num 10 builds "... order
	 * by regdate desc limit ?,?" with 20 and 10 bound in that order. total counts every file. body
	 * false leaves the blob unread. On an SQLException the result is null.
	 */
	public AnsSearch selectFileData(int type, boolean order, int offset, int num, boolean body) {
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement psNum = null;
		ResultSet rs = null;
		ResultSet rsNum = null;
		FileData data = null;
		List<FileData> list = new ArrayList<FileData>();
		AnsSearch ret = null;

		try {
			con = getConnection();
			con.setAutoCommit(true);
			String sqlNum = SELECT_FILE_DATA_LIST_NUM;
			StringBuffer sql = new StringBuffer(SELECT_FILE_DATA_LIST);
			switch (type) {
			case 1:
				sql.append(" order by regdate");
				break;
			default:
				sql.append(" order by id");
				break;
			}
			if (order) {
				sql.append(" asc");
			} else {
				sql.append(" desc");
			}
			// The first placeholder takes offset and the second takes num, matching the setInt
			// calls below.
			sql.append(" limit ?,?");
			int total = 0;
			psNum = con.prepareStatement(sqlNum);
			rsNum = psNum.executeQuery();
			if(rsNum.next()) {
				total =  rsNum.getInt(1);
			}
			ps = con.prepareStatement(sql.toString());
			ps.setInt(1, offset);
			ps.setInt(2, num);
			rs = ps.executeQuery();

			while(rs.next()) {
				data = new FileData();
				data.setId(rs.getLong(1));
				if(body) {
					data.setFileData(rs.getBinaryStream(2));
				} else {
					data.setFileData(null);
				}
				data.setFileName(rs.getString(3));
				data.setFileType(rs.getString(4));
				data.setFileSize(rs.getLong(5));
				data.setRegDate(rs.getLong(6));
				data.setAccDate(rs.getLong(7));
				data.setFileUpdate(rs.getLong(8));
				String note = rs.getString(9);
				// Files without a note come back with an empty string rather than null.
				if(note == null) {
					data.setNote("");
				}
				else {
					data.setNote(note);
				}
				list.add(data);
			}
			ret = new AnsSearch(total, list);
	
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close(rsNum);
			close(rs);
			close(psNum);
			close(ps);
			close(con);
		}
		
		return ret;
	}

	/**
	 * Each word becomes a case-insensitive substring test on filename, and the tests are joined
	 * with "or". For ["Foo","bar"] both queries get " where (lower(filename) like ?) or
	 * (lower(filename) like ?)" bound to "%foo%" and "%bar%", so total counts the same matches the
	 * page draws from. An empty list adds no where clause and matches every file. No ordering is
	 * appended. The result is null on an SQLException.
	 */
	public AnsSearch selectFileData(List<String> wordList, int offset, int num, boolean body) {
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement psNum = null;
		ResultSet rs = null;
		ResultSet rsNum = null;
		FileData data = null;
		List<FileData> list = new ArrayList<FileData>();
		AnsSearch ret = null;

		try {
			con = getConnection();
			StringBuffer sqlNum = new StringBuffer(SELECT_FILE_DATA_LIST_NUM);
			StringBuffer sql = new StringBuffer(SELECT_FILE_DATA_LIST);
			boolean flgFirst = true;
			for(String word : wordList) {
				if(flgFirst) {
					sql.append(" where");
					sqlNum.append(" where");
					flgFirst = false;
				} else {
					sql.append(" or");
					sqlNum.append(" or");
				}
				sql.append(" (lower(filename) like ?)");
				sqlNum.append(" (lower(filename) like ?)");
			}
			sql.append(" limit ?,?");
			int total = 0;
			psNum = con.prepareStatement(sqlNum.toString());
			int index = 1;
			for(String word : wordList) {
				// The word is lowercased here and filename by lower() in SQL, so case is ignored
				// on both sides.
				psNum.setString(index++, "%" + word.toLowerCase() + "%");
			}
			rsNum = psNum.executeQuery();
			if(rsNum.next()) {
				total =  rsNum.getInt(1);
			}
			ps = con.prepareStatement(sql.toString());
			index = 1;
			for(String word : wordList) {
				ps.setString(index++, "%" + word.toLowerCase() + "%");
			}
			// After the word loop, index is the word count plus one, so offset and num take the
			// last two placeholders.
			ps.setInt(index, offset);
			ps.setInt(index + 1, num);
			rs = ps.executeQuery();

			while(rs.next()) {
				data = new FileData();
				data.setId(rs.getLong(1));
				if(body) {
					data.setFileData(rs.getBinaryStream(2));
				} else {
					data.setFileData(null);
				}
				data.setFileName(rs.getString(3));
				data.setFileType(rs.getString(4));
				data.setFileSize(rs.getLong(5));
				data.setRegDate(rs.getLong(6));
				data.setAccDate(rs.getLong(7));
				data.setFileUpdate(rs.getLong(8));
				String note = rs.getString(9);
				if(note == null) {
					data.setNote("");
				}
				else {
					data.setNote(note);
				}
				list.add(data);
			}
			ret = new AnsSearch(total, list);
	
		} catch (SQLException e) {
		} finally {
			close(rsNum);
			close(psNum);
			close(rs);
			close(ps);
			close(con);
		}
		
		return ret;
	}

	/**
	 * Pages through the files whose ids are in idList. An empty list returns an empty result with
	 * total 0 before any query, since "in ()" would be invalid SQL. Ids are written into the SQL
	 * as text: [3,7] gives "where tblfiledata.id in (3,7) limit ?,?" for the page and "where id in
	 * (3,7)" for the count.
	 */
	public AnsSearch selectFileDataByIdList(List<Long> idList, int offset, int num, boolean body) {
		List<FileData> list = new ArrayList<FileData>();
		AnsSearch ret = null;
		
		if(idList.size() == 0) {
			return new AnsSearch(0, list);
		}
		
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement psNum = null;
		ResultSet rs = null;
		ResultSet rsNum = null;
		FileData data = null;

		try {
			con = getConnection();
			StringBuffer sqlNum = new StringBuffer(SELECT_FILE_DATA_LIST_NUM);
			StringBuffer sql = new StringBuffer(SELECT_FILE_DATA_LIST);
			boolean flgFirst = true;
			for(Long id : idList) {
				if(flgFirst) {
					// The page query qualifies id because the joined filenote table also has an id
					// column; the count query has no join and needs no qualifier.
					sql.append(" where tblfiledata.id in (");
					sqlNum.append(" where id in (");
					flgFirst = false;
				} else {
					sql.append(",");
					sqlNum.append(",");
				}
				sql.append(id.toString());
				sqlNum.append(id.toString());
			}
			sql.append(") limit ?,?");
			sqlNum.append(")");

			int total = 0;
			psNum = con.prepareStatement(sqlNum.toString());
			rsNum = psNum.executeQuery();
			if(rsNum.next()) {
				total =  rsNum.getInt(1);
			}
			ps = con.prepareStatement(sql.toString());
			ps.setInt(1, offset);
			ps.setInt(2, num);
			rs = ps.executeQuery();

			while(rs.next()) {
				data = new FileData();
				data.setId(rs.getLong(1));
				if(body) {
					data.setFileData(rs.getBinaryStream(2));
				} else {
					data.setFileData(null);
				}
				data.setFileName(rs.getString(3));
				data.setFileType(rs.getString(4));
				data.setFileSize(rs.getLong(5));
				data.setRegDate(rs.getLong(6));
				data.setAccDate(rs.getLong(7));
				data.setFileUpdate(rs.getLong(8));
				String note = rs.getString(9);
				if(note == null) {
					data.setNote("");
				}
				else {
					data.setNote(note);
				}
				list.add(data);
			}
			ret = new AnsSearch(total, list);
	
		} catch (SQLException e) {
		} finally {
			close(rsNum);
			close(psNum);
			close(rs);
			close(ps);
			close(con);
		}
		
		return ret;
	}

	/**
	 * Returns the file with this id including its blob stream, or null when no row matches or the
	 * query fails; the note is not loaded.
	 */
	public FileData selectFileData(long id) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		FileData data = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT_FILE_DATA);
			ps.setLong(1, id);
			rs = ps.executeQuery();

			if(rs.next()) {
				data = new FileData();
				data.setId(rs.getLong(1));
				data.setFileData(rs.getBinaryStream(2));
				data.setFileName(rs.getString(3));
				data.setFileType(rs.getString(4));
				data.setFileSize(rs.getLong(5));
				data.setRegDate(rs.getLong(6));
				data.setAccDate(rs.getLong(7));
				data.setFileUpdate(rs.getLong(8));
			}
	
		} catch (SQLException e) {
		} finally {
			close(rs);
			close(ps);
			close(con);
		}
		
		return data;
	}

	/**
	 * Same as the id lookup but also loads the note; because of the inner join, a file without a
	 * note gives null.
	 */
	public FileData selectFileDataNote(long id) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		FileData data = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT_FILE_DATA_NOTE);
			ps.setLong(1, id);
			rs = ps.executeQuery();

			if(rs.next()) {
				data = new FileData();
				data.setId(rs.getLong(1));
				data.setFileData(rs.getBinaryStream(2));
				data.setFileName(rs.getString(3));
				data.setFileType(rs.getString(4));
				data.setFileSize(rs.getLong(5));
				data.setRegDate(rs.getLong(6));
				data.setAccDate(rs.getLong(7));
				data.setFileUpdate(rs.getLong(8));
				data.setNote(rs.getString(9));
			}
	
		} catch (SQLException e) {
		} finally {
			close(rs);
			close(ps);
			close(con);
		}
		
		return data;
	}
	
	/**
	 * Binds fileName as parameter 1 of the caller's prepared statement and maps the first row; it
	 * closes only its own result set, leaving the statement to the caller.
	 */
	private FileData selectFileData(Connection con, PreparedStatement ps, String fileName) {
		ResultSet rs = null;
		FileData data = null;

		try {
			ps.setString(1, fileName);
			rs = ps.executeQuery();

			if(rs.next()) {
				data = new FileData();
				data.setId(rs.getLong(1));
				data.setFileData(rs.getBinaryStream(2));
				data.setFileName(rs.getString(3));
				data.setFileType(rs.getString(4));
				data.setFileSize(rs.getLong(5));
				data.setRegDate(rs.getLong(6));
				data.setAccDate(rs.getLong(7));
				data.setFileUpdate(rs.getLong(8));
			}
		} catch (SQLException e) {
		} finally {
			if(rs != null) {
				close(rs);
			}
		}
		return data;
	}

	/**
	 * Returns the most recently registered file with exactly this name, or null when there is none
	 * or the query fails.
	 */
	public FileData selectFileData(String fileName) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		FileData data = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT_FILE_DATA_BY_FILENAME);
			ps.setString(1, fileName);
			rs = ps.executeQuery();

			if(rs.next()) {
				data = new FileData();
				data.setId(rs.getLong(1));
				data.setFileData(rs.getBinaryStream(2));
				data.setFileName(rs.getString(3));
				data.setFileType(rs.getString(4));
				data.setFileSize(rs.getLong(5));
				data.setRegDate(rs.getLong(6));
				data.setAccDate(rs.getLong(7));
				data.setFileUpdate(rs.getLong(8));
			}
	
		} catch (SQLException e) {
		} finally {
			close(rs);
			close(ps);
			close(con);
		}
		
		return data;
	}

	/**
	 * Deletes the note, then the tags, then the file row. With autocommit on, each delete commits
	 * on its own. An id with no rows still returns true; false is returned only on an
	 * SQLException.
	 */
	public boolean delFileData(long fileId) {
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement psNote = null;
		PreparedStatement psTag = null;

		try {
			con = getConnection();
			con.setAutoCommit(true);
			ps = con.prepareStatement(DELETE_DATA);
			psTag = con.prepareStatement(DELETE_TAG);
			psNote = con.prepareStatement(DELETE_NOTE);
			psNote.setLong(1, fileId);
			psNote.executeUpdate();
			psTag.setLong(1, fileId);
			psTag.executeUpdate();
			ps.setLong(1, fileId);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(psTag);
			close(psNote);
			close(ps);
			close(con);
		}

		return true;
	}

	/**
	 * Returns true even when no row has this id, because the update count is not checked.
	 */
	public boolean updateFileName(long fileId, String fileName) {
		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = getConnection();
			ps = con.prepareStatement(UPDATE_FILE_DATA);
			ps.setString(1, fileName);
			ps.setLong(2, fileId);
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
	 * Registers a file. A path that is not a regular file returns true with nothing stored.
	 * Autocommit is off, so the insert and its tags commit together, or are rolled back when the
	 * new row cannot be found or an SQLException occurs. A FileNotFoundException is logged and the
	 * method still returns true.
	 */
	public boolean setFileData(File file, List<String> tagList) {
		Date date = new Date();
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement psTag = null;
		PreparedStatement psNew = null;
		PreparedStatement psOld = null;
		PreparedStatement psOldTag = null;
		PreparedStatement psNote = null;
		PreparedStatement psInsNote = null;
		ResultSet rs = null;
		FileInputStream fis = null;

		try {
			con = getConnection();
			con.setAutoCommit(false);
			ps = con.prepareStatement(INSERT_DATA);
			psTag = con.prepareStatement(INSERT_TAG);
			psNew = con.prepareStatement(SELECT_FILE_DATA_BY_FILENAME_NEW);
			psOld = con.prepareStatement(SELECT_FILE_DATA_BY_FILENAME_ACC);
			psOldTag = con.prepareStatement(SELECT_TAG);
			psNote = con.prepareStatement(SELECT_NOTE);
			psInsNote = con.prepareStatement(INSERT_NOTE);
			try {
				if (file.isFile() == false) {
					return true;
				}
				String fileName = file.getName();
				List<String> myTagList = new ArrayList<String>();
				String note = "";
				// -1 means no earlier entry with this name was found.
				long oldId = -1;
				psOld.setString(1, fileName);
				rs = psOld.executeQuery();
				// psOld sorts by accdate descending, so oldId is the most recently accessed
				// earlier entry with this name.
				if (rs.next()) {
					oldId = rs.getLong(1);
				}

				// A single tag on a re-registered file keeps the tags of the previous entry
				if (tagList.size() == 1 && oldId != -1) {
					myTagList = selectTag(psOldTag, oldId);
				} else {
					myTagList.addAll(tagList);
				}

				// The stream stays open until the finally block, since the driver reads it while
				// executing the insert.
				fis = new FileInputStream(file);
				ps.setBinaryStream(1, fis);
				ps.setString(2, fileName);
				// The MIME type is guessed by MimetypesFileTypeMap from the file's name.
				String type = new MimetypesFileTypeMap()
						.getContentType(file);
				ps.setString(3, type);
				ps.setLong(4, file.length());
				// Registration and access times both start at now; fileupdate takes the file's own
				// modification time.
				ps.setLong(5, date.getTime());
				ps.setLong(6, date.getTime());
				ps.setLong(7, file.lastModified());
				ps.executeUpdate();

				// The newest id with this name is the row just inserted, since it is visible
				// inside the open transaction.
				psNew.setString(1, fileName);
				rs = psNew.executeQuery();

				if (rs.next()) {
					long id = rs.getLong(1);
					for (String tag : myTagList) {
						psTag.setString(1, tag);
						psTag.setLong(2, id);
						psTag.executeUpdate();
					}
					// Tags are committed before the note is copied, so an error while copying the
					// note cannot roll back the file or its tags.
					con.commit();
					if (oldId != 0) {
						// selectNote returns null when oldId has no note row, and then no note is
						// inserted.
						note = selectNote(psNote, oldId);
						if (note != null) {
							insertNote(psInsNote, id, note);
						}
						con.commit();
					}
				} else {
					// ロールバック処理
					con.rollback();
					return false;
				}

			} catch (FileNotFoundException ex) {
				Logger.getLogger(LanreLiaDAO.class.getName()).log(Level.SEVERE, null, ex);
			}

		} catch (SQLException e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException ex) {
				Logger.getLogger(LanreLiaDAO.class.getName()).log(Level.SEVERE, null, ex);
				return false;
			}
			return false;
		} finally {
			close(rs);
			close(psInsNote);
			close(psNote);
			close(psOldTag);
			close(psOld);
			close(psNew);
			close(psTag);
			close(ps);
			close(con);
			// The input stream is closed last, after the statements and the connection.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				Logger.getLogger(LanreLiaDAO.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		return true;
	}

	/**
	 * Binds id to the caller's SELECT_TAG statement and collects the tags in result order; returns
	 * an empty list when there are none and leaves the statement open.
	 */
	private List<String> selectTag(PreparedStatement ps, long id)
			throws SQLException {
		ResultSet rs = null;
		String data = null;
		List<String> list = new ArrayList<String>();

		try {
			ps.setLong(1, id);
			rs = ps.executeQuery();

			while (rs.next()) {
				data = rs.getString(1);
				list.add(data);
			}
		} finally {
			close(rs);
		}

		return list;
	}

	/**
	 * The return inside try still runs the finally closes; an SQLException is logged and an empty
	 * list is returned.
	 */
	public List<String> selectTag(long id) {
		Connection con = null;
		PreparedStatement ps = null;
		List<String> list = new ArrayList<String>();

		try {
			con = getConnection();
			ps = con.prepareStatement(SELECT_TAG);
			return selectTag(ps, id);
		} catch (SQLException e) {
			Logger.getLogger(LanreLiaDAO.class.getName()).log(Level.SEVERE, null, e);
		} finally {
			close(ps);
			close(con);
		}

		return list;
	}

	/**
	 * Returns the ids of files tagged exactly with tag, limited to idList when it is not empty.
	 * For tag "x" and [1,2] the SQL becomes "select id from filetag where (tag=?) and id in(1,2)".
	 * An empty idList adds no restriction. An SQLException is logged and whatever was collected so
	 * far is returned.
	 */
	public List<Long> selectTagID(String tag, List<Long> idList) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Long data = null;
		List<Long> list = new ArrayList<Long>();
		
		try {
			con = getConnection();
			StringBuffer sql = new StringBuffer(SELECT_TAG_ID);
			boolean flgFirst = true;
			for(Long id : idList) {
				if(flgFirst) {
					sql.append(" and id in(");
					flgFirst = false;
				} else {
					sql.append(",");
				}
				sql.append(id.toString());
			}
			// The parenthesis is closed only when an "in(" was opened.
			if(!flgFirst) {
				sql.append(")");
			}

			ps = con.prepareStatement(sql.toString());
			ps.setString(1, tag);
			rs = ps.executeQuery();

			while(rs.next()) {
				data = rs.getLong(1);
				list.add(data);
			}
		} catch (SQLException e) {
			Logger.getLogger(LanreLiaDAO.class.getName()).log(Level.SEVERE, null, e);
		} finally {
			close(rs);
			close(ps);
			close(con);
		}

		return list;
	}

	/**
	 * Replaces every tag of id in one transaction: delete all, then insert the list as given,
	 * duplicates included. An empty list clears the tags. Any SQLException rolls back and returns
	 * false.
	 */
	public boolean updateTags(long id, List<String> tagList) {
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement psIns = null;

		try {
			con = getConnection();
			con.setAutoCommit(false);
			ps = con.prepareStatement(DELETE_TAG);
			psIns = con.prepareStatement(INSERT_TAG);
			ps.setLong(1, id);
			ps.executeUpdate();
			for(String tag : tagList) {
				psIns.setString(1, tag);
				psIns.setLong(2, id);
				psIns.executeUpdate();
			}
			con.commit();
		} catch (SQLException e) {
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException ex) {
				Logger.getLogger(LanreLiaDAO.class.getName()).log(Level.SEVERE, null, ex);
				return false;
			}
			return false;
		} finally {
			close(psIns);
			close(ps);
			close(con);
		}

		return true;
	}

	/**
	 * Closes the statement it is given, even when the insert fails, so the caller cannot reuse it
	 * afterwards.
	 */
	private void insertNote(PreparedStatement ps, long id, String note) throws SQLException {
		try {
			ps.setLong(1, id);
			ps.setString(2, note);
			ps.executeUpdate();
		} finally {
			close(ps);
		}
	}

	/**
	 * Inserts a note when id has none and updates it otherwise, committing both paths in one
	 * transaction; returns false on an SQLException.
	 */
	public boolean updateNote(long id, String note) {
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement psS = null;

		try {
			con = getConnection();
			con.setAutoCommit(false);
			psS = con.prepareStatement(SELECT_NOTE);
			if(selectNote(psS, id) == null) {
				ps = con.prepareStatement(INSERT_NOTE);
				insertNote(ps, id, note);
			} else {
				ps = con.prepareStatement(UPDATE_NOTE);
				ps.setString(1, note);
				ps.setLong(2, id);
				ps.executeUpdate();
			}
			con.commit();
		} catch (SQLException e) {
			return false;
		} finally {
			close(psS);
			close(ps);
			close(con);
		}

		return true;
	}

	/**
	 * Returns the ids whose note contains note as a substring, using "%note%" with like, limited
	 * to idList when it is not empty. An SQLException is logged and the ids collected so far are
	 * returned.
	 */
	public List<Long> selectNoteID(String note, List<Long> idList) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Long data = null;
		List<Long> list = new ArrayList<Long>();
		try {
			con = getConnection();
			StringBuffer sql = new StringBuffer(SELECT_NOTE_ID);
			boolean flgFirst = true;
			for(Long id : idList) {
				if(flgFirst) {
					sql.append(" and id in(");
					flgFirst = false;
				} else {
					sql.append(",");
				}
				sql.append(id.toString());
			}
			if(!flgFirst) {
				sql.append(")");
			}

			ps = con.prepareStatement(sql.toString());
			ps.setString(1, "%" + note + "%");
			rs = ps.executeQuery();

			while(rs.next()) {
				data = rs.getLong(1);
				list.add(data);
			}
		} catch (SQLException e) {
			Logger.getLogger(LanreLiaDAO.class.getName()).log(Level.SEVERE, null, e);
		} finally {
			close(rs);
			close(ps);
			close(con);
		}

		return list;
	}

	/**
	 * Returns column 2, the note text, from the first matching row, or null when there is none;
	 * updateNote and setFileData use that null to mean the file has no note.
	 */
	private String selectNote(PreparedStatement ps, long id)
		throws SQLException {
		ResultSet rs = null;
		String data = null;

		try {
			ps.setLong(1, id);
			rs = ps.executeQuery();

			if (rs.next()) {
				data = rs.getString(2);
			}
		} finally {
			close(rs);
		}

		return data;
	}

	/**
	 * Each close helper accepts null and ignores SQLException, so a finally block can close every
	 * resource in turn even when one close fails.
	 */
	private void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
			}
		}
	}

	private void close(PreparedStatement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
			}
		}
	}

	private void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
			}
		}
	}
}
