/*
 * Holds the observable list of saved database file names shown to the user. openDb reloads it from
 * LanreLiaLogic.getDbFileList, and deleteDbList turns the selected indexes into names, deletes
 * those files through LanreLiaLogic and then reloads the list.
 */
package lanrelia.model;

import lanrelia.LanreLiaLogic;
import lanrelia.lib.DBparam;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.application.AbstractBean;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;

public class SavedDbModel extends AbstractBean {
    // リスト
    private ObservableList<String> dbList = ObservableCollections.observableList(new ArrayList<String>());


    /**
     * dbList.
     * @return the dbList
     */
    public ObservableList<String> getDbList() {
        return dbList;
    }

    /**
     * dbList.
     * @param dbList the dbList to set
     */
    public void setDbList(ObservableList<String> dbList) {
        // Replacing the list fires no property change, so existing bindings keep the old list.
        this.dbList = dbList;
    }

    /**
     * 選択されたリスト内のデータベースファイルを削除する
     * @param selectedList
     */
    public void deleteDbList( int[] selectedList) {
        // Indexes must be valid positions in the current dbList, or get throws before anything is
        // deleted.
        List<String> list = new ArrayList<String>();
        for (int i : selectedList) {
            String s = dbList.get(i);
            list.add(s);
        }
        LanreLiaLogic.delDbFile(list);
        openDb();
    }

    /**
     * データベースフォルダをオープンする
     */
    public void openDb() {
        List<DBparam> list = LanreLiaLogic.getDbFileList();
        dbList.clear();
        for (DBparam d : list) {
            dbList.add(d.getFileName());
        }
    }
}
