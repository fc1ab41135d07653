/*
 * Room adapter that removes a single pending operation row, binding the entity's id as the only
 * parameter.
 */
package app.pending;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class PendingRecordDeleteAdapter extends EntityDeletionOrUpdateAdapter {
    public PendingRecordDeleteAdapter(EzCommerceDatabase ezCommerceDatabase) {
        super(ezCommerceDatabase);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `pending_record_operations` WHERE `id` = ?";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object pendingRecordOperation) {
        // The entity is cast to PendingRecordOperation, so any other type throws
        // ClassCastException.
        statement.bindLong(1, ((PendingRecordOperation) pendingRecordOperation).getId());
    }

}
