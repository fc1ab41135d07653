/*
 * Binds a PendingRecordOperation's seven fields, in table column order, to an INSERT OR REPLACE
 * statement that Room reuses for each insert. The owning DAO supplies the converter used to store
 * the operation as text.
 */
package app.pending;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class PendingRecordInsertAdapter extends EntityInsertionAdapter {
    public PendingRecordInsertAdapter(PendingRecordDaoImpl pendingRecordDaoImpl, EzCommerceDatabase ezCommerceDatabase) {
        super(ezCommerceDatabase);

        this.owner = pendingRecordDaoImpl;
    }

    @Override
    public final String createQuery() {
        // `nullif(?, 0)` stores NULL in place of an id of 0 and keeps any other id. With OR
        // REPLACE, a row already holding that id is deleted and the new one is inserted.
        return "INSERT OR REPLACE INTO `pending_record_operations` (`id`,`platformKey`,`operationType`,`sort`,`operation`,`status`,`createTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
    }

    @Override
    public final void bind(final SupportSQLiteStatement supportSQLiteStatement, final Object entity) {
        final PendingRecordOperation pendingRecordOperation = (PendingRecordOperation) entity;
        supportSQLiteStatement.bindLong(1, pendingRecordOperation.getId());
        if (pendingRecordOperation.getPlatformKey() == null) {
            supportSQLiteStatement.bindNull(2);
        }
        else {
            supportSQLiteStatement.bindString(2, pendingRecordOperation.getPlatformKey());
        }
        supportSQLiteStatement.bindLong(3, pendingRecordOperation.getOperationType());
        supportSQLiteStatement.bindLong(4, pendingRecordOperation.getSort());
        PendingRecordDaoImpl.getPayloadBuilder(this.owner).getClass();
        // The operation is serialized to text before binding. A null result is bound as SQL NULL,
        // so bindString never receives null.
        final String serialize = PendingRecordOperation.OperationConverter.serialize(pendingRecordOperation.getOperation());
        if (serialize == null) {
            supportSQLiteStatement.bindNull(5);
        }
        else {
            supportSQLiteStatement.bindString(5, serialize);
        }
        supportSQLiteStatement.bindLong(6, pendingRecordOperation.getStatus());
        supportSQLiteStatement.bindLong(7, pendingRecordOperation.getCreateTime());
    }

    public final PendingRecordDaoImpl owner;

}
