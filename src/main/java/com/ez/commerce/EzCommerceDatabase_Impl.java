/*
 * Builds the Room open helper for the app's SQLite database, which holds the cache_record and
 * pending_record_operations tables, and hands out one lazily created DAO for each. The anonymous
 * delegate handles each lifecycle step: it creates the tables and an identity row on a fresh file,
 * drops the tables and notifies callbacks on destructive migration, and compares the on-disk
 * schema with expected column maps. onCreate, onOpen and dropAllTables reach the registered
 * RoomDatabase callbacks through static accessors that read the inherited mCallbacks list. onOpen
 * also stores the database handle and starts the invalidation tracker that watches both tables.
 */
package com.ez.commerce;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import record.CacheRecordDaoImpl;
import record.RecordDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import b.DatabaseMigration1To2;
import b.DatabaseMigration2To3;

import app.pending.ItemDao;
import app.pending.PendingRecordDaoImpl;

/**
 * Room database holding the cache_record and pending_record_operations tables.
 */
public final class EzCommerceDatabase_Impl extends EzCommerceDatabase {
    /**
     * Cached RecordDao, created on the first cacheRecordDao call and returned from then on;
     * volatile so the unlocked null check in that getter sees a fully built instance.
     */
    public volatile CacheRecordDaoImpl _cacheRecordDao;

    /**
     * Cached ItemDao behind pendingRecordOperationDao, filled in the same lazy way under the same
     * lock.
     */
    public volatile PendingRecordDaoImpl _pendingRecordOperationDao;

    /**
     * Wraps the delegate in a RoomOpenHelper and asks the configured factory for the SQLite
     * helper. The first of the two strings passed after the delegate is the same value that
     * createAllTables writes into room_master_table, so the two must change together.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version is 3. The migrations returned by getAutoMigrations must lead from versions 1 and 2 up to
        // it.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            // Runs for a fresh database file. Every statement uses IF NOT EXISTS or INSERT OR
            // REPLACE, so running it against a file that already has these tables leaves them
            // unchanged and only rewrites the identity row.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Both CREATE statements must match the column maps checked in onValidateSchema exactly. A name,
                // type or NOT NULL change in one place only makes validation fail.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `cache_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` TEXT NOT NULL, `entrance` TEXT, `location` TEXT, `remark` TEXT, `remark2` TEXT, `adNetwork` TEXT, `revenue` REAL NOT NULL, `plan` TEXT, `logTime` INTEGER NOT NULL, `msg` TEXT, `installDays` INTEGER NOT NULL, `netType` TEXT NOT NULL, `operationType` INTEGER NOT NULL, `installDaysNature` INTEGER NOT NULL, `remark3` TEXT, `remark4` TEXT)");
                // As in cache_record, AUTOINCREMENT makes SQLite hand out ids larger than any used
                // before in this table, so deleted ids are not reused.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pending_record_operations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `platformKey` TEXT NOT NULL, `operationType` INTEGER NOT NULL, `sort` INTEGER NOT NULL, `operation` TEXT, `status` INTEGER NOT NULL, `createTime` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // A single row with id 42 holds the identity hash; INSERT OR REPLACE keeps it to
                // that one row when this runs again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2ba42aff03b3d4816c806e1d4a72eb0f')");
            }

            // Drops only the two entity tables, not room_master_table, and then gives each
            // registered callback onDestructiveMigration with the same database.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `cache_record`");
                _db.execSQL("DROP TABLE IF EXISTS `pending_record_operations`");
                // Callbacks run only when the list is non-null, and its size is read once before
                // the loop. The check, size and loop accessors all return impl.mCallbacks.
                if (getCallbacksForDropCheck(EzCommerceDatabase_Impl.this) != null) {
                    for (int _i = 0, _size = getCallbacksForDropSize(EzCommerceDatabase_Impl.this).size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) getCallbacksForDrop(EzCommerceDatabase_Impl.this).get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            // Forwards creation to every registered callback in list order; when there is no
            // callbacks list at all, nothing runs.
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (getCallbacksForCreateCheck(EzCommerceDatabase_Impl.this) != null) {
                    for (int _i = 0, _size = getCallbacksForCreateSize(EzCommerceDatabase_Impl.this).size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) getCallbacksForCreate(EzCommerceDatabase_Impl.this).get(_i)).onCreate(_db);
                    }
                }
            }

            // Order matters here. The handle is stored on the instance and the invalidation
            // tracker is started on it before any onOpen callback runs, so callbacks see a
            // database that is already wired up.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                setDatabase(EzCommerceDatabase_Impl.this, _db);
                initInternal(EzCommerceDatabase_Impl.this, _db);
                if (getCallbacksForOpenCheck(EzCommerceDatabase_Impl.this) != null) {
                    for (int _i = 0, _size = getCallbacksForOpenSize(EzCommerceDatabase_Impl.this).size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) getCallbacksForOpen(EzCommerceDatabase_Impl.this).get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            // After migrations, Room's DBUtil removes FTS sync triggers; the invalidation tracker
            // below lists no shadow tables, so this schema declares no FTS tables of its own.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Compares each table's expected shape with the shape read from disk, cache_record
            // first. The first mismatch returns a failed result that names the entity class and
            // prints Expected and Found, so pending_record_operations is only checked once
            // cache_record matches. Example: a file whose cache_record lacks remark4 gives a
            // column map of 16 entries against 17 here, equals fails, and the result is false.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsCacheRecord = new HashMap<String, TableInfo.Column>(17);
                // The two arguments after the name and type are notNull and the primary key
                // position. For id they are true and 1, making it the only key column, while every
                // other column uses position 0.
                _columnsCacheRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsCacheRecord.put("event", new TableInfo.Column("event", "TEXT", true, 0, null, 1));
                _columnsCacheRecord.put("entrance", new TableInfo.Column("entrance", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("remark2", new TableInfo.Column("remark2", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("adNetwork", new TableInfo.Column("adNetwork", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("revenue", new TableInfo.Column("revenue", "REAL", true, 0, null, 1));
                _columnsCacheRecord.put("plan", new TableInfo.Column("plan", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("logTime", new TableInfo.Column("logTime", "INTEGER", true, 0, null, 1));
                _columnsCacheRecord.put("msg", new TableInfo.Column("msg", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("installDays", new TableInfo.Column("installDays", "INTEGER", true, 0, null, 1));
                _columnsCacheRecord.put("netType", new TableInfo.Column("netType", "TEXT", true, 0, null, 1));
                _columnsCacheRecord.put("operationType", new TableInfo.Column("operationType", "INTEGER", true, 0, null, 1));
                _columnsCacheRecord.put("installDaysNature", new TableInfo.Column("installDaysNature", "INTEGER", true, 0, null, 1));
                _columnsCacheRecord.put("remark3", new TableInfo.Column("remark3", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("remark4", new TableInfo.Column("remark4", "TEXT", false, 0, null, 1));
                // Empty sets mean no foreign keys or indices are expected, so an index found on
                // disk for this table would also fail the comparison.
                final HashSet<TableInfo.ForeignKey> _foreignKeysCacheRecord = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCacheRecord = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCacheRecord = new TableInfo("cache_record", _columnsCacheRecord, _foreignKeysCacheRecord, _indicesCacheRecord);
                // TableInfo.read queries SQLite for the live table's columns, foreign keys and
                // indices.
                final TableInfo _existingCacheRecord = TableInfo.read(_db, "cache_record");
                if (!_infoCacheRecord.equals(_existingCacheRecord)) {
                    return new RoomOpenHelper.ValidationResult(false, "cache_record(com.ez.commerce.record.bean.CacheRecordItem).\n"
                            + " Expected:\n" + _infoCacheRecord + "\n"
                            + " Found:\n" + _existingCacheRecord);
                }
                final HashMap<String, TableInfo.Column> _columnsPendingRecordOperations = new HashMap<String, TableInfo.Column>(7);
                _columnsPendingRecordOperations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPendingRecordOperations.put("platformKey", new TableInfo.Column("platformKey", "TEXT", true, 0, null, 1));
                _columnsPendingRecordOperations.put("operationType", new TableInfo.Column("operationType", "INTEGER", true, 0, null, 1));
                _columnsPendingRecordOperations.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0, null, 1));
                _columnsPendingRecordOperations.put("operation", new TableInfo.Column("operation", "TEXT", false, 0, null, 1));
                _columnsPendingRecordOperations.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                _columnsPendingRecordOperations.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPendingRecordOperations = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPendingRecordOperations = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPendingRecordOperations = new TableInfo("pending_record_operations", _columnsPendingRecordOperations, _foreignKeysPendingRecordOperations, _indicesPendingRecordOperations);
                final TableInfo _existingPendingRecordOperations = TableInfo.read(_db, "pending_record_operations");
                if (!_infoPendingRecordOperations.equals(_existingPendingRecordOperations)) {
                    return new RoomOpenHelper.ValidationResult(false, "pending_record_operations(com.ez.commerce.record.refactor.PendingRecordOperations).\n"
                            + " Expected:\n" + _infoPendingRecordOperations + "\n"
                            + " Found:\n" + _existingPendingRecordOperations);
                }
                // Reached only when both tables match; success carries a null message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "2ba42aff03b3d4816c806e1d4a72eb0f", "6ffe38924d0f148650b98b367d041050");
        // The SQLite helper gets the Room configuration's context and file name, with the
        // RoomOpenHelper as its callback, so create, open and upgrade events reach the delegate
        // above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * Both tables are watched, so writes to either notify observers; the shadow-table and view
     * maps are empty because no shadow tables or views are declared.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache_record", "pending_record_operations");
    }

    /**
     * Each DAO type maps to an empty list, so neither needs a type converter.
     */
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(RecordDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ItemDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    /**
     * No auto-migration specs are declared, so Room receives an empty set.
     */
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    /**
     * Each call builds a new fixed-size list holding new instances of the two migration classes;
     * the spec map passed in is not read.
     */
    @Override
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return Arrays.asList(new Migration[]{new DatabaseMigration1To2(), new DatabaseMigration2To3()});
    }

    /**
     * Double-checked lazy creation. The fast path returns without locking once the field is set,
     * and the second null check under the lock stops two threads that both saw null from each
     * building a DAO.
     */
    @Override
    public RecordDao cacheRecordDao() {
        if (_cacheRecordDao != null) {
            return _cacheRecordDao;
        } else {
            // Locks on the database instance, the same monitor the other DAO getter uses, so the
            // two getters never build at the same time.
            synchronized(this) {
                if(_cacheRecordDao == null) {
                    _cacheRecordDao = new CacheRecordDaoImpl(this);
                }
                return _cacheRecordDao;
            }
        }
    }

    /**
     * Same lazy pattern as cacheRecordDao, for the pending operations DAO.
     */
    @Override
    public ItemDao pendingRecordOperationDao() {
        if (_pendingRecordOperationDao != null) {
            return _pendingRecordOperationDao;
        } else {
            synchronized(this) {
                if(_pendingRecordOperationDao == null) {
                    _pendingRecordOperationDao = new PendingRecordDaoImpl(this);
                }
                return _pendingRecordOperationDao;
            }
        }
    }
    
    /**
     * Each accessor reads the field again when called, so the loops re-read the list for every
     * element while their bound stays the size taken at loop start.
     */
    public static List getCallbacksForDropCheck(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
    
    public static List getCallbacksForDropSize(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
    
    public static List getCallbacksForDrop(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
    
    public static List getCallbacksForOpenCheck(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
    
    public static List getCallbacksForOpenSize(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
    
    public static List getCallbacksForOpen(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
    
    /**
     * Stores the opened handle on the inherited mDatabase field; onOpen calls this before
     * initInternal.
     */
    public static void setDatabase(EzCommerceDatabase_Impl impl, SupportSQLiteDatabase database) {
        impl.mDatabase = database;
    }
    
    /**
     * Starts invalidation tracking on the opened database through the inherited method; onOpen
     * runs this before any callbacks.
     */
    public static void initInternal(EzCommerceDatabase_Impl impl, SupportSQLiteDatabase database) {
        impl.internalInitInvalidationTracker(database);
    }
    
    /**
     * Create-event accessors, used only by onCreate.
     */
    public static List getCallbacksForCreateCheck(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
    
    public static List getCallbacksForCreateSize(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
    
    public static List getCallbacksForCreate(EzCommerceDatabase_Impl impl) {
        return impl.mCallbacks;
    }
}
