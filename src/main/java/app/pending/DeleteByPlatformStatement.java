/*
 * Reusable Room statement that deletes every pending operation row matching a platform key and a
 * status, bound as parameters 1 and 2.
 */
package app.pending;

import androidx.room.SharedSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class DeleteByPlatformStatement extends SharedSQLiteStatement {
    public DeleteByPlatformStatement(final EzCommerceDatabase ezCommerceDatabase) {
        super(ezCommerceDatabase);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM pending_record_operations WHERE platformKey = ? AND status = ?";
    }

}
