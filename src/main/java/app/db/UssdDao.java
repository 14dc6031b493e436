/*
 * Keeps the queue of USSD requests. Entity writes go through DaoSupport with adapters, and the id
 * and full deletes use statements built once in the constructor and bound on each call. Reads
 * acquire a RoomSQLiteQuery, bind the id or the unprocessed flag, and let DaoSupport run and
 * release it; read maps each row to a UssdEntity.
 */
package app.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the {@code UssdRequests} table, the queue of USSD codes to dial. Blocking: call
 * it off the main thread.
 */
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
        // Runs in its own transaction; a thrown constraint error leaves it unmarked, so nothing is
        // written and the exception reaches the caller.
        DaoSupport.insert(database, insertAdapter, request);
    }

    public void update(UssdEntity request) {
        DaoSupport.handle(database, updateAdapter, request);
    }

    public void delete(UssdEntity request) {
        DaoSupport.handle(database, deleteAdapter, request);
    }

    public void deleteById(int id) {
        DaoSupport.execute(database, deleteByIdQuery, id);
    }

    public void deleteAll() {
        DaoSupport.execute(database, deleteAllQuery);
    }

    public boolean exists(int id) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM UssdRequests WHERE id = ?)", 1);
        query.bindLong(1, id);
        // EXISTS yields 1 or 0, and readLong also gives 0 when no row comes back, so nonzero means
        // the id is present.
        return DaoSupport.readLong(database, query) != 0;
    }

    /** Requests not yet processed, higher priority first, then by id. */
    public List<UssdEntity> getPendingRequests() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM UssdRequests WHERE isProcessed = ? ORDER BY priority DESC, id ASC", 1);
        query.bindLong(1, 0);
        // Example: rows (id 4, priority 2), (id 7, priority 9) and (id 1, priority 9) come back in
        // the order 1, 7, 4.
        return DaoSupport.query(database, query, UssdDao::read);
    }

    public int getPendingCount() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM UssdRequests WHERE isProcessed = ?", 1);
        query.bindLong(1, 0);
        // Binding 0 counts the rows whose isProcessed flag reads as false; the long result is
        // narrowed to int.
        return (int) DaoSupport.readLong(database, query);
    }

    /** The rows of {@code cursor} as requests. */
    private static List<UssdEntity> read(Cursor cursor) {
        // Each column index is resolved once, and a missing column throws before any row is read.
        int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "userId");
        int simSlotIndex = CursorUtil.getColumnIndexOrThrow(cursor, "simSlot");
        int ussdCodeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ussdCode");
        int priorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
        int isProcessedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isProcessed");
        List<UssdEntity> requests = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            // isProcessed is stored as an integer, so any nonzero value becomes true.
            requests.add(new UssdEntity(cursor.getInt(idIndex), cursor.getInt(userIdIndex), cursor.getInt(simSlotIndex), cursor.getString(ussdCodeIndex), cursor.getInt(priorityIndex), cursor.getInt(isProcessedIndex) != 0));
        }
        return requests;
    }
}
