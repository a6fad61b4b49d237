/*
 * Plain holder for one remembered database: its file name, user ID and password, each read and set
 * through accessors with no checks.
 */
package lanrelia.lib;

/**
 * 記録したデータベースのファイル名、ユーザID、パスワードを格納する。
 *
 */
public class DBparam {
  private String fileName;
  private String usrId;
  private String usrPassword;

  public String getFileName() {
      return fileName;
  }

  public void setFileName(String fileName) {
      this.fileName = fileName;
  }

  public String getUsrId() {
      return usrId;
  }

  public void setUsrId(String usrId) {
      this.usrId = usrId;
  }

  public String getUsrPassword() {
      return usrPassword;
  }

  public void setUsrPassword(String usrPassword) {
      this.usrPassword = usrPassword;
  }
}
