/*
 * Holds one page of file-list results together with its paging state: the total count, the current
 * offset, the page size, and four flags for the first, previous, next and last marks. The position
 * methods compute target offsets from offset, total and pageMax and clamp them to valid values.
 * The flags are only stored through setMenu or the single setters and are never derived here.
 * pageMax starts at 0, so setPageMax must be called before the previous, next and last positions
 * differ from the current offset and total.
 */
package lanrelia.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * 画面への出力条件を格納するクラスです。
 *
 */
public class AnsSearch {
//ファイル一覧の出力条件
    private boolean first;//「最初」のマーク
    private boolean prev;//「前」のマーク
    private boolean next;//「次」のマーク
    private boolean last;//「最後」のマーク
    private List<FileData> sheet;//出力対象
    private int total; //総数
    /**
     * Stored and returned only; none of the position methods use it.
     */
    private int viewNum; //表示
    private int offset; //先頭の位置
    private int pageMax; //一ページの最大数

    /**
     * コンストラクタ
     */
    public AnsSearch() {
        // The sheet starts as an empty list, so getSheet returns a usable list until setSheet
        // replaces it.
        sheet = new ArrayList<FileData>();
        first = false;
        prev = false;
        next = false;
        last = false;
        pageMax = 0;
    }

    /**
     * メニューマークの表示の有無を一括指定します。
     * @param first 「最初」のマーク
     * @param prev 「前」のマーク
     * @param next 「次」のマーク
     * @param last 「最後」のマーク
     */
    public void setMenu(boolean first, boolean prev, boolean next, boolean last) {
        this.first = first;
        this.prev = prev;
        this.next = next;
        this.last = last;
    }

    /**
     * 最初のポジションを返します。
     * @return ポジション
     */
    public int getFirstPos() {
        // The first page always starts at offset 0.
        return 0;
    }

    /**
     * 前のページ表示のポジションを返します。
     * @return ポジション
     */
    public int getPrevPos() {
        // Steps back one page and stops at 0; for example, offset 30 with pageMax 100 gives -70,
        // which is clamped to 0.
        int p = offset - pageMax;
        if (p < 0) {
            p = 0;
        }
        return p;
    }

    /**
     * 次のページの表示のポジションを返します。
     * @return ポジション
     */
    public int getNextPos() {
        // Steps forward one page, clamped to total; for example, offset 250, pageMax 100 and total
        // 300 give 350, which becomes 300, one past the last index.
        int p = offset + pageMax;
        if (p > total) {
            p = total;
        }
        return p;
    }

    /**
     * 最終ページの表示のポジションを返します。
     * @return ポジション
     */
    public int getLastPos() {
        // Places the last full page at the end; for example, total 250 with pageMax 100 gives 150,
        // and total 40 gives -60, which is clamped to 0.
        int p = total - pageMax;
        if (p < 0) {
            p = 0;
        }
        return p;
    }

    /**
     * １ページの最大数をセットします。
     * @param pageMax １ページの最大数
     */
    public void setPageMax(int pageMax) {
        this.pageMax = pageMax;
    }

    /**
     * 「最初」表示の有無情報を返します。
     * @return 最初の情報
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * 「前」表示の有無情報を返します。
     * @return 前の情報
     */
    public boolean isPrev() {
        return prev;
    }

    /**
     * 「次」表示の有無情報を返します。
     * @return 次の情報
     */
    public boolean isNext() {
        return next;
    }

    /**
     * 「最後」表示の有無情報を返します。
     * @return 最後の情報
     */
    public boolean isLast() {
        return last;
    }

    /**
     * データをsheetクラスで返します。
     * @return データの集合
     */
    public List<FileData> getSheet() {
        // Returns the stored list itself, so changes made by a caller show up in this object.
        return sheet;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public void setPrev(boolean prev) {
        this.prev = prev;
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public void setSheet(List<FileData> sheet) {
        this.sheet = sheet;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getViewNum() {
        return viewNum;
    }

    public void setViewNum(int viewNum) {
        this.viewNum = viewNum;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

}
