/*
 * Writes, reads and deletes rows of the cache_record table for CacheRecordItem values through a
 * Room database. The constructor builds one insertion adapter whose SQL and bind step list the
 * same seventeen columns in the same order. insertCache and deleteCaches run as suspending calls
 * through CoroutinesRoom.execute, each inside its own transaction, while queryCaches blocks the
 * calling thread. Nullable text goes through bindText on the way in and text on the way out, so
 * null stays null across a round trip.
 */
package record;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.record.bean.CacheRecordItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for cache_record, written as Room writes its generated DAOs (no annotation processor in
 * this build): inserts and deletes suspend through CoroutinesRoom.execute, queries block.
 */
public final class CacheRecordDaoImpl implements RecordDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<CacheRecordItem> insertAdapter;

    public CacheRecordDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<CacheRecordItem>(database) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) sends NULL in place of an id of 0, so an item that has not been
                // saved yet is bound without a key of its own. OR ABORT makes the insert fail on a
                // constraint clash.
                return "INSERT OR ABORT INTO `cache_record` (`id`,`event`,`entrance`,`location`,`remark`,`remark2`,`adNetwork`,`revenue`,`plan`,`logTime`,`msg`,`installDays`,`netType`,`operationType`,`installDaysNature`,`remark3`,`remark4`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, CacheRecordItem item) {
                // Bind indexes are 1-based and must match the column order in createQuery. event
                // (2) and netType (13) use bindString directly, so these two must never be null.
                statement.bindLong(1, item.getId());
                statement.bindString(2, item.getEvent());
                bindText(statement, 3, item.getEntrance());
                bindText(statement, 4, item.getLocation());
                bindText(statement, 5, item.getRemark());
                bindText(statement, 6, item.getRemark2());
                bindText(statement, 7, item.getAdNetwork());
                statement.bindDouble(8, item.getRevenue());
                bindText(statement, 9, item.getPlan());
                statement.bindLong(10, item.getLogTime());
                bindText(statement, 11, item.getMsg());
                statement.bindLong(12, item.getInstallDays());
                statement.bindString(13, item.getNetType());
                statement.bindLong(14, item.getOperationType());
                statement.bindLong(15, item.getInstallDaysNature());
                bindText(statement, 16, item.getRemark3());
                bindText(statement, 17, item.getRemark4());
            }
        };
    }

    /**
     * Null strings become SQL NULL here, because bindString does not accept null.
     */
    private static void bindText(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    @Override
    public Object insertCache(final CacheRecordItem cache, final Continuation<? super Unit> continuation) {
        // true asks Room for a transaction-capable context. The Object returned is either Unit or
        // the suspension marker for the Kotlin caller.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                database.beginTransaction();
                try {
                    insertAdapter.insert(cache);
                    // This is reached only when insert did not throw. endTransaction then commits;
                    // otherwise it rolls the insert back.
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public ArrayList<CacheRecordItem> queryCaches(int pageSize) {
        // The one placeholder is bound to pageSize on the next line. With pageSize 5, at most 5
        // rows come back. There is no ORDER BY, so SQLite decides which rows those are.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM cache_record LIMIT ?", 1);
        query.bindLong(1, pageSize);
        // The read blocks, so it must not be called from inside a suspending Room transaction.
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            final ArrayList<CacheRecordItem> list = new ArrayList<CacheRecordItem>(cursor.getCount());
            while (cursor.moveToNext()) {
                final CacheRecordItem item = new CacheRecordItem();
                // Each column is looked up by name for every row. A missing column throws, but the
                // table's column order does not matter.
                item.setId(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "id")));
                item.setEvent(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "event")));
                item.setEntrance(text(cursor, "entrance"));
                item.setLocation(text(cursor, "location"));
                item.setRemark(text(cursor, "remark"));
                item.setRemark2(text(cursor, "remark2"));
                item.setAdNetwork(text(cursor, "adNetwork"));
                item.setRevenue(cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "revenue")));
                item.setPlan(text(cursor, "plan"));
                item.setLogTime(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "logTime")));
                item.setMsg(text(cursor, "msg"));
                item.setInstallDays(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "installDays")));
                item.setNetType(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "netType")));
                item.setOperationType(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "operationType")));
                item.setInstallDaysNature(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "installDaysNature")));
                item.setRemark3(text(cursor, "remark3"));
                item.setRemark4(text(cursor, "remark4"));
                list.add(item);
            }
            return list;
        } finally {
            // The cursor is closed and the query is released even if mapping a row throws.
            cursor.close();
            query.release();
        }
    }

    private static String text(Cursor cursor, String column) {
        final int index = CursorUtil.getColumnIndexOrThrow(cursor, column);
        // SQL NULL yields null instead of whatever getString would return.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    public Object deleteCaches(final ArrayList<Integer> ids, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // One placeholder is added per id. Three ids give "DELETE FROM cache_record WHERE
                // id IN (?,?,?)".
                final StringBuilder sql = StringUtil.newStringBuilder();
                sql.append("DELETE FROM cache_record WHERE id IN (");
                StringUtil.appendPlaceholders(sql, ids.size());
                sql.append(")");
                final SupportSQLiteStatement statement = database.compileStatement(sql.toString());
                int index = 1;
                for (Integer id : ids) {
                    // Ids are bound in list order from index 1, so [4, 9] binds 4 at 1 and 9 at 2.
                    statement.bindLong(index++, id);
                }
                // The statement is compiled before the transaction opens; only its execution runs
                // inside it.
                database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }
}
