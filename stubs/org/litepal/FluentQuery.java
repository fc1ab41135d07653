// Stand-in for LitePal (not served; see LitePal.java): a query built step by step and run on SQLite.
package org.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike LitePal's FluentQuery, which also offers select, limit and offset, this stub keeps only
 * where and order.
 */
public class FluentQuery {
    private String[] conditions;
    private String orderBy;

    public FluentQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> type) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = LitePal.databaseFor(type).query(type.getSimpleName(), null,
                LitePal.clause(conditions), LitePal.arguments(conditions), null, null, orderBy)) {
            while (cursor.moveToNext()) {
                rows.add(LitePal.read(cursor, type));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LitePal can't make a " + type.getName(), e);
        }
        return rows;
    }
}
