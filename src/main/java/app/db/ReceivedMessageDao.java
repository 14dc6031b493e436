package app.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the {@code ReceivedMessages} table, the incoming SMS waiting to be synced to the
 * server. Blocking: call it off the main thread.
 */
@SuppressWarnings("unchecked")
public final class ReceivedMessageDao {
    public final RoomDatabase database;
    public final EntityInsertAdapter insertAdapter;
    public final EntityUpdateDeleteAdapter updateAdapter;
    public final EntityUpdateDeleteAdapter deleteAdapter;
    private final MessageCleanupQuery markSyncedQuery;
    private final MessageCleanupQuery deleteOlderThanQuery;
    private final MessageCleanupQuery deleteAllQuery;

    public ReceivedMessageDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertAdapter(database, 1);
        this.updateAdapter = new EntityUpdateDeleteAdapter(database, 3);
        this.deleteAdapter = new EntityUpdateDeleteAdapter(database, 2);
        this.markSyncedQuery = new MessageCleanupQuery(database, 1);
        this.deleteOlderThanQuery = new MessageCleanupQuery(database, 2);
        this.deleteAllQuery = new MessageCleanupQuery(database, 3);
    }

    /** Returns the row id, generated when the message's id is 0. */
    public long insert(ReceivedMessage message) {
        database.assertNotSuspendingTransaction();
        return (Long) new QueryCallable(this, 3, message).call();
    }

    public ReceivedMessage getMessageById(long id) {
        database.assertNotSuspendingTransaction();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ReceivedMessages WHERE id = ?", 1);
        query.bindLong(1, id);
        return (ReceivedMessage) new QueryCallable(this, 1, query).call();
    }

    public void markAsSynced(List<Long> ids) {
        database.assertNotSuspendingTransaction();
        new QueryCallable(this, 2, new ArrayList<>(ids)).call();
    }

    public void markSynced(long id) {
        execute(markSyncedQuery, id);
    }

    public void update(ReceivedMessage message) {
        handle(updateAdapter, message);
    }

    public void delete(ReceivedMessage message) {
        handle(deleteAdapter, message);
    }

    /** Deletes the messages received strictly before {@code cutoff}. */
    public void deleteOlderThan(long cutoff) {
        execute(deleteOlderThanQuery, cutoff);
    }

    public void deleteAll() {
        execute(deleteAllQuery);
    }

    private void handle(EntityUpdateDeleteAdapter adapter, ReceivedMessage message) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            adapter.handle(message);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Runs a shared statement with {@code args} bound in order, in a transaction; returns the rows changed. */
    private int execute(MessageCleanupQuery query, long... args) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = query.acquire();
        for (int i = 0; i < args.length; i++) {
            statement.bindLong(i + 1, args[i]);
        }
        try {
            database.beginTransaction();
            try {
                int rows = statement.executeUpdateDelete();
                database.setTransactionSuccessful();
                return rows;
            } finally {
                database.endTransaction();
            }
        } finally {
            query.release(statement);
        }
    }
}
