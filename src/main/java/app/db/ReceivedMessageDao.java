/*
 * Holds the incoming SMS until they are synced and pruned. Simple writes and deletes go through
 * DaoSupport, using adapters and shared statements made once in the constructor. The insert, the
 * id lookup and the batch sync mark are handed to QueryCallable with this DAO and run
 * synchronously, so those calls use the public database field.
 */
package app.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the {@code ReceivedMessages} table, the incoming SMS waiting to be synced to the
 * server. Blocking: call it off the main thread.
 */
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
        // The cast unboxes the callable's result, so it has to be a non-null Long.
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
        // The ids are copied into a new list before they reach the callable, so the callable does
        // not hold the caller's own list.
        new QueryCallable(this, 2, new ArrayList<>(ids)).call();
    }

    public void markSynced(long id) {
        // Marks one row through the shared statement, binding id as its only argument;
        // markAsSynced covers several ids at once.
        DaoSupport.execute(database, markSyncedQuery, id);
    }

    public void update(ReceivedMessage message) {
        DaoSupport.handle(database, updateAdapter, message);
    }

    public void delete(ReceivedMessage message) {
        DaoSupport.handle(database, deleteAdapter, message);
    }

    /** Deletes the messages received strictly before {@code cutoff}. */
    public void deleteOlderThan(long cutoff) {
        // Example: with a cutoff of 1000, a message received at 999 is removed and one received at
        // 1000 stays.
        DaoSupport.execute(database, deleteOlderThanQuery, cutoff);
    }

    public void deleteAll() {
        DaoSupport.execute(database, deleteAllQuery);
    }
}
