/*
 * Room database implementation behind LocalBillingDb. createOpenHelper supplies an open helper
 * whose delegate creates, drops and opens the single AugmentedSkuDetails table at version 1.
 * createInvalidationTracker lets LiveData queries watch that table, and skuDetailsDao hands out
 * one lazily built DAO. The DAO is given this same object, so its transactions and change notices
 * run through this database.
 */
package com.ss.baselib.base.billingrepo.localdb;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room database code for LocalBillingDb, written by hand in the form the Room compiler gives: one
 * table, AugmentedSkuDetails, at schema version 1.
 */
public final class LocalBillingDb_Impl extends LocalBillingDb {
    private volatile AugmentedSkuDetailsDao _augmentedSkuDetailsDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Delegate(1) is the schema version; a stored version that differs, with no migration,
        // leads to dropAllTables and then createAllTables, because the builder enables destructive
        // fallback.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // sku is the primary key and canPurchase is NOT NULL, matching the entity; the
                // DAO's INSERT OR REPLACE depends on that key to overwrite rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `AugmentedSkuDetails` (`canPurchase` INTEGER NOT NULL, `sku` TEXT NOT NULL, `type` TEXT, `price` TEXT, `title` TEXT, `description` TEXT, `originalJson` TEXT, PRIMARY KEY(`sku`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity hash in Room's master table; RoomOpenHelper compares the
                // stored value with the string passed below when the database is opened.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd2f5aa356259c76d51a01a6c5ec6032a')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Used for destructive migration; registered callbacks are told only after the
                // table is gone, so its rows are already lost by then.
                db.execSQL("DROP TABLE IF EXISTS `AugmentedSkuDetails`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // The open database is stored and the invalidation tracker set up before any
                // callback runs, so LiveData change notices work from the first open.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }
        }, "d2f5aa356259c76d51a01a6c5ec6032a", "d2f5aa356259c76d51a01a6c5ec6032a");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so the tracker watches only the
        // AugmentedSkuDetails table, by name.
        return new InvalidationTracker(this, new HashMap<String, String>(0),
                new HashMap<String, java.util.Set<String>>(0), "AugmentedSkuDetails");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since the delete, the checkpoint and VACUUM all block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `AugmentedSkuDetails`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete commits, a full WAL checkpoint is forced; VACUUM runs only outside
            // a transaction because SQLite rejects it inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(AugmentedSkuDetailsDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public AugmentedSkuDetailsDao skuDetailsDao() {
        // Double-checked lazy creation: once set, the volatile field is read without locking, and
        // the synchronized block ensures only one DAO is built.
        if (_augmentedSkuDetailsDao != null) {
            return _augmentedSkuDetailsDao;
        }
        synchronized (this) {
            if (_augmentedSkuDetailsDao == null) {
                _augmentedSkuDetailsDao = new AugmentedSkuDetailsDao_Impl(this);
            }
            return _augmentedSkuDetailsDao;
        }
    }
}
