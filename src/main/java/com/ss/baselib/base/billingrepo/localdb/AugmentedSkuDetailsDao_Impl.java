/*
 * DAO for the AugmentedSkuDetails table. A shared insertion adapter writes whole rows with INSERT
 * OR REPLACE, and a reusable prepared UPDATE changes only canPurchase. Queries go through
 * queryList and readList, which turn each cursor row back into an entity and close the cursor.
 * Each write runs in its own transaction on the given database, and the two insertOrUpdate
 * overloads wrap the interface's default logic in one transaction so that its reads and writes
 * commit together. Subscription rows come back as LiveData that queries the table again whenever
 * it changes.
 */
package com.ss.baselib.base.billingrepo.localdb;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room code for AugmentedSkuDetailsDao, written by hand in the form the Room compiler gives.
 */
public final class AugmentedSkuDetailsDao_Impl implements AugmentedSkuDetailsDao {
    private final RoomDatabase __db;

    /**
     * Built once and reused for every insert; its query replaces any row with the same sku, so
     * inserting a known sku overwrites all seven columns, not just canPurchase.
     */
    private final EntityInsertionAdapter<AugmentedSkuDetails> __insertionAdapterOfAugmentedSkuDetails;

    /**
     * Reusable UPDATE statement; every acquire must be paired with a release, which update ensures
     * in its outer finally.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdate;

    public AugmentedSkuDetailsDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAugmentedSkuDetails = new EntityInsertionAdapter<AugmentedSkuDetails>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `AugmentedSkuDetails` (`canPurchase`,`sku`,`type`,`price`,`title`,`description`,`originalJson`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final AugmentedSkuDetails entity) {
                // Binding order follows the INSERT column list; canPurchase is stored as 1 or 0,
                // and readList turns any non-zero value back into true.
                statement.bindLong(1, entity.getCanPurchase() ? 1 : 0);
                statement.bindString(2, entity.getSku());
                bindNullable(statement, 3, entity.getType());
                bindNullable(statement, 4, entity.getPrice());
                bindNullable(statement, 5, entity.getTitle());
                bindNullable(statement, 6, entity.getDescription());
                bindNullable(statement, 7, entity.getOriginalJson());
            }
        };
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "UPDATE AugmentedSkuDetails SET canPurchase = ? WHERE sku = ?";
            }
        };
    }

    /**
     * Nullable text columns go through here because bindString does not take null; a null title,
     * for example, is stored as SQL NULL and read back as null.
     */
    private static void bindNullable(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    @Override
    public void insert(final AugmentedSkuDetails augmentedSkuDetails) {
        // Room's guard against a blocking DAO call made inside a suspending transaction; it throws
        // before the write starts.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfAugmentedSkuDetails.insert(augmentedSkuDetails);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertOrUpdate(final String sku, final boolean canPurchase) {
        __db.beginTransaction();
        try {
            // Runs the interface's default insertOrUpdate; if it throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back everything it wrote.
            AugmentedSkuDetailsDao.super.insertOrUpdate(sku, canPurchase);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public SkuDetails insertOrUpdate(final SkuDetails skuDetails) {
        __db.beginTransaction();
        try {
            // The result is kept until the finally block has run endTransaction, so callers only
            // get it once the transaction is committed.
            final SkuDetails _result = AugmentedSkuDetailsDao.super.insertOrUpdate(skuDetails);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final String sku, final boolean canPurchase) {
        __db.assertNotSuspendingTransaction();
        // Arguments are bound before the transaction starts; a sku with no row matches nothing,
        // and the update ends without error and without inserting.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        _stmt.bindLong(1, canPurchase ? 1 : 0);
        _stmt.bindString(2, sku);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            // The outer finally returns the shared statement even when the transaction throws, so
            // later updates can acquire it again.
            __preparedStmtOfUpdate.release(_stmt);
        }
    }

    @Override
    public List<AugmentedSkuDetails> getAugmentedSkuDetails() {
        // With no ORDER BY, rows come back in SQLite's order; an empty table gives an empty list.
        return queryList(RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails", 0));
    }

    @Override
    public List<AugmentedSkuDetails> getInappSkuDetails() {
        return queryList(RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails WHERE type = 'inapp'", 0));
    }

    @Override
    public LiveData<List<AugmentedSkuDetails>> getSubscriptionSkuDetails() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails WHERE type = 'subs'", 0);
        // The LiveData runs the callable when observed and again each time the invalidation
        // tracker reports a change to AugmentedSkuDetails; false keeps each run outside a
        // transaction.
        return __db.getInvalidationTracker().createLiveData(new String[] {"AugmentedSkuDetails"}, false,
                new Callable<List<AugmentedSkuDetails>>() {
                    @Override
                    public List<AugmentedSkuDetails> call() {
                        return readList(DBUtil.query(__db, _statement, false, null));
                    }

                    // The statement is reused for every re-run, so it is released only when the
                    // callable itself is garbage-collected.
                    @Override
                    protected void finalize() {
                        _statement.release();
                    }
                });
    }

    @Override
    public AugmentedSkuDetails getById(final String sku) {
        // sku is the primary key, so the list holds at most one row; an unknown sku gives an empty
        // list and therefore null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AugmentedSkuDetails WHERE sku = ?", 1);
        _statement.bindString(1, sku);
        final List<AugmentedSkuDetails> _result = queryList(_statement);
        return _result.isEmpty() ? null : _result.get(0);
    }

    /**
     * Shared by the one-shot queries: the statement is released in finally, after readList has
     * closed the cursor, even if reading throws.
     */
    private List<AugmentedSkuDetails> queryList(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        try {
            return readList(DBUtil.query(__db, _statement, false, null));
        } finally {
            _statement.release();
        }
    }

    private static List<AugmentedSkuDetails> readList(final Cursor _cursor) {
        try {
            // Column indexes are looked up by name once per query; a missing column throws instead
            // of reading the wrong field.
            final int _cursorIndexOfCanPurchase = CursorUtil.getColumnIndexOrThrow(_cursor, "canPurchase");
            final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfOriginalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "originalJson");
            final List<AugmentedSkuDetails> _result = new ArrayList<AugmentedSkuDetails>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new AugmentedSkuDetails(_cursor.getInt(_cursorIndexOfCanPurchase) != 0,
                        _cursor.getString(_cursorIndexOfSku),
                        _cursor.getString(_cursorIndexOfType),
                        _cursor.getString(_cursorIndexOfPrice),
                        _cursor.getString(_cursorIndexOfTitle),
                        _cursor.getString(_cursorIndexOfDescription),
                        _cursor.getString(_cursorIndexOfOriginalJson)));
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }
}
