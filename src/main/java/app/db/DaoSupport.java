package app.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Transaction, statement and cursor steps shared by the DAOs; each takes the DAO's database.
 */
@SuppressWarnings("unchecked")
final class DaoSupport {
    private DaoSupport() {
    }

    /** Inserts {@code entity} through {@code adapter} in a transaction. */
    static void insert(RoomDatabase database, EntityInsertAdapter adapter, Object entity) {
        database.assertNotSuspendingTransaction();
        inTransaction(database, () -> {
            adapter.insert(entity);
            return null;
        });
    }

    /** Updates or deletes {@code entity} through {@code adapter} in a transaction. */
    static void handle(RoomDatabase database, EntityUpdateDeleteAdapter adapter, Object entity) {
        database.assertNotSuspendingTransaction();
        inTransaction(database, () -> adapter.handle(entity));
    }

    /** Runs a shared statement with {@code args} bound in order, in a transaction; returns the rows changed. */
    static int execute(RoomDatabase database, MessageCleanupQuery query, long... args) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = query.acquire();
        for (int i = 0; i < args.length; i++) {
            statement.bindLong(i + 1, args[i]);
        }
        try {
            return inTransaction(database, statement::executeUpdateDelete);
        } finally {
            query.release(statement);
        }
    }

    /** Runs {@code query} and returns what {@code reader} makes of its cursor; then closes the cursor and releases the query. */
    static <T> T query(RoomDatabase database, RoomSQLiteQuery query, Function<Cursor, T> reader) {
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            return reader.apply(cursor);
        } finally {
            cursor.close();
            query.release();
        }
    }

    /** The first column of the first row, or 0 when there is no row. */
    static long readLong(RoomDatabase database, RoomSQLiteQuery query) {
        return query(database, query, cursor -> cursor.moveToFirst() ? cursor.getLong(0) : 0L);
    }

    /** Runs {@code work} in a transaction that commits only when it returns; returns its result. */
    private static <T> T inTransaction(RoomDatabase database, Supplier<T> work) {
        database.beginTransaction();
        try {
            T result = work.get();
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }
}
