/*
 * Holds one settings row as a keyword and its text value; both fields stay null until they are
 * set.
 */
package lanrelia.lib;

/**
 * プログラムの表示設定を格納する。
 *
 */
public class TblPrgData {
  private String keyword;
  private String kValue;

  public String getKeyword() {
      return keyword;
  }

  public void setKeyword(String keyword) {
      this.keyword = keyword;
  }

  public String getKValue() {
      return kValue;
  }

  public void setKValue(String kValue) {
      this.kValue = kValue;
  }
}
