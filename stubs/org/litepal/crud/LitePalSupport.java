// Stand-in for LitePal (not served; see org/litepal/LitePal.java): the base of a stored entity. save() inserts
// the row, or updates it once it has an id.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.LitePal;

public class LitePalSupport {
    protected long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    /** Set by LitePal when a row is read. */
    public void assignBaseObjId(long id) {
        baseObjId = id;
    }

    public boolean save() {
        try {
            SQLiteDatabase database = LitePal.databaseFor(getClass());
            ContentValues values = LitePal.values(this);
            String table = getClass().getSimpleName();
            if (baseObjId > 0) {
                return database.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) == 1;
            }
            long id = database.insert(table, null, values);
            if (id == -1) {
                return false;
            }
            baseObjId = id;
            return true;
        } catch (Exception e) {
            Log.e("LitePal", "save " + getClass().getSimpleName(), e);
            return false;
        }
    }
}
