/*
 * Rewrites every column of a pending operation row found by id. It binds values in the same order
 * as the insert adapter, then binds the id again as the WHERE parameter.
 */
package app.pending;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class PendingRecordUpdateAdapter extends EntityDeletionOrUpdateAdapter {
    public final PendingRecordDaoImpl owner;

    public PendingRecordUpdateAdapter(final PendingRecordDaoImpl owner, final EzCommerceDatabase ezCommerceDatabase) {
        super(ezCommerceDatabase);

        this.owner = owner;
    }

    @Override
    public final String createQuery() {
        // OR REPLACE means that when the new values violate a uniqueness constraint, the
        // conflicting row is removed and the update goes ahead instead of failing.
        return "UPDATE OR REPLACE `pending_record_operations` SET `id` = ?,`platformKey` = ?,`operationType` = ?,`sort` = ?,`operation` = ?,`status` = ?,`createTime` = ? WHERE `id` = ?";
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
        // The operation is turned into text, and a null result is bound as SQL NULL in slot 5.
        final String serialize = PendingRecordOperation.OperationConverter.serialize(pendingRecordOperation.getOperation());
        if (serialize == null) {
            supportSQLiteStatement.bindNull(5);
        }
        else {
            supportSQLiteStatement.bindString(5, serialize);
        }
        supportSQLiteStatement.bindLong(6, pendingRecordOperation.getStatus());
        supportSQLiteStatement.bindLong(7, pendingRecordOperation.getCreateTime());
        // Parameter 8 is the WHERE id and equals parameter 1, so the row keeps its id. An id that
        // matches no row updates nothing.
        supportSQLiteStatement.bindLong(8, pendingRecordOperation.getId());
    }

}
