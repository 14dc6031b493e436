package app.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the {@code UssdRequests} table, the queue of USSD codes to dial. Blocking: call
 * it off the main thread.
 */
@SuppressWarnings("unchecked")
public final class UssdDao {
    public final RoomDatabase database;
    public final EntityInsertAdapter insertAdapter;
    public final EntityUpdateDeleteAdapter updateAdapter;
    public final EntityUpdateDeleteAdapter deleteAdapter;
    private final MessageCleanupQuery deleteByIdQuery;
    private final MessageCleanupQuery deleteAllQuery;

    public UssdDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertAdapter(database, 3);
        this.updateAdapter = new EntityUpdateDeleteAdapter(database, 7);
        this.deleteAdapter = new EntityUpdateDeleteAdapter(database, 6);
        this.deleteByIdQuery = new MessageCleanupQuery(database, 7);
        this.deleteAllQuery = new MessageCleanupQuery(database, 8);
    }

    /** Fails with a constraint error when a row with the same id exists. */
    public void insert(UssdEntity request) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertAdapter.insert(request);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void update(UssdEntity request) {
        handle(updateAdapter, request);
    }

    public void delete(UssdEntity request) {
        handle(deleteAdapter, request);
    }

    public void deleteById(int id) {
        execute(deleteByIdQuery, id);
    }

    public void deleteAll() {
        execute(deleteAllQuery);
    }

    public boolean exists(int id) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM UssdRequests WHERE id = ?)", 1);
        query.bindLong(1, id);
        return readLong(query) != 0;
    }

    /** Requests not yet processed, higher priority first, then by id. */
    public List<UssdEntity> getPendingRequests() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM UssdRequests WHERE isProcessed = ? ORDER BY priority DESC, id ASC", 1);
        query.bindLong(1, 0);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "userId");
            int simSlotIndex = CursorUtil.getColumnIndexOrThrow(cursor, "simSlot");
            int ussdCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ussdCode");
            int priorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
            int isProcessedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isProcessed");
            List<UssdEntity> requests = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                requests.add(new UssdEntity(cursor.getInt(idIndex), cursor.getInt(userIdIndex), cursor.getInt(simSlotIndex), cursor.getString(ussdCodeIndex), cursor.getInt(priorityIndex), cursor.getInt(isProcessedIndex) != 0));
            }
            return requests;
        } finally {
            cursor.close();
            query.release();
        }
    }

    public int getPendingCount() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM UssdRequests WHERE isProcessed = ?", 1);
        query.bindLong(1, 0);
        return (int) readLong(query);
    }

    private void handle(EntityUpdateDeleteAdapter adapter, UssdEntity request) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            adapter.handle(request);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** The first column of the first row. */
    private long readLong(RoomSQLiteQuery query) {
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
            query.release();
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
