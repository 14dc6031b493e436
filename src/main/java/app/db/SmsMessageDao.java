/*
 * Keeps the outgoing message queue. Writes go through DaoSupport: entity inserts, updates and
 * deletes use the adapters, and the id, campaign and full deletes use statements built once in the
 * constructor and bound on each call. Reads acquire a RoomSQLiteQuery and bind the isProcessed
 * flag or the id. DaoSupport then runs the query, closes the cursor and releases the query, and
 * read turns the rows into OutboundMessage values.
 */
package app.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the {@code SmsMessages} table, the queue of outgoing SMS and MMS. Blocking: call
 * it off the main thread.
 */
public final class SmsMessageDao {
    public final RoomDatabase database;
    public final EntityInsertAdapter insertAdapter;
    public final EntityUpdateDeleteAdapter updateAdapter;
    public final EntityUpdateDeleteAdapter deleteAdapter;
    private final MessageCleanupQuery deleteByCampaignIdQuery;
    private final MessageCleanupQuery deleteByIdQuery;
    private final MessageCleanupQuery deleteAllQuery;

    public SmsMessageDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertAdapter(database, 2);
        this.updateAdapter = new EntityUpdateDeleteAdapter(database, 5);
        this.deleteAdapter = new EntityUpdateDeleteAdapter(database, 4);
        this.deleteByCampaignIdQuery = new MessageCleanupQuery(database, 4);
        this.deleteByIdQuery = new MessageCleanupQuery(database, 5);
        this.deleteAllQuery = new MessageCleanupQuery(database, 6);
    }

    /** Fails with a constraint error when a row with the same id exists. */
    public void insert(OutboundMessage message) {
        // The insert runs in its own transaction; when it throws, the transaction ends without
        // being marked successful, so nothing is written and the exception reaches the caller.
        DaoSupport.insert(database, insertAdapter, message);
    }

    public void update(OutboundMessage message) {
        DaoSupport.handle(database, updateAdapter, message);
    }

    public void delete(OutboundMessage message) {
        DaoSupport.handle(database, deleteAdapter, message);
    }

    public void deleteById(int id) {
        DaoSupport.execute(database, deleteByIdQuery, id);
    }

    /** Deletes the messages of one campaign; returns how many were deleted. */
    public int deleteByCampaignId(int campaignId) {
        // The count comes from the statement's executeUpdateDelete, so 0 means the campaign had no
        // queued messages.
        return DaoSupport.execute(database, deleteByCampaignIdQuery, campaignId);
    }

    public void deleteAll() {
        DaoSupport.execute(database, deleteAllQuery);
    }

    public int getPendingMessageCount() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM SmsMessages WHERE isProcessed = ?", 1);
        // 0 selects unprocessed rows, since read maps any nonzero isProcessed value to true.
        query.bindLong(1, 0);
        // readLong gives 0 when no row comes back, and the long count is narrowed to int.
        return (int) DaoSupport.readLong(database, query);
    }

    public boolean messageExists(int id) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM SmsMessages WHERE id = ?)", 1);
        query.bindLong(1, id);
        // EXISTS yields 1 or 0, so any nonzero value means the id is present.
        return DaoSupport.readLong(database, query) != 0;
    }

    /** Messages not yet processed, higher priority first, then by id. */
    public List<OutboundMessage> getPendingMessages() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SmsMessages WHERE isProcessed = ? ORDER BY priority DESC, id ASC", 1);
        query.bindLong(1, 0);
        // Example: rows (id 9, priority 5), (id 12, priority 8) and (id 3, priority 8) come back
        // in the order 3, 12, 9.
        return DaoSupport.query(database, query, SmsMessageDao::read);
    }

    public OutboundMessage getMessageById(int id) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SmsMessages WHERE id = ?", 1);
        query.bindLong(1, id);
        List<OutboundMessage> messages = DaoSupport.query(database, query, SmsMessageDao::read);
        // The lookup reuses read, so a missing id gives an empty list and null here.
        return messages.isEmpty() ? null : messages.get(0);
    }

    /** The rows of {@code cursor} as messages. */
    private static List<OutboundMessage> read(Cursor cursor) {
        // Column positions are looked up once before the loop; a missing column throws instead of
        // reading the wrong field.
        int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "userId");
        int campaignIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "campaignId");
        int simSlotIndex = CursorUtil.getColumnIndexOrThrow(cursor, "simSlot");
        int recipientNumberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "recipientNumber");
        int messageContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "messageContent");
        int priorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
        int isProcessedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isProcessed");
        int messageTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "messageType");
        int attachmentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "attachment");
        // The list is sized to the cursor's row count, so it does not grow while rows are added.
        List<OutboundMessage> messages = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            // attachment is checked for SQL NULL because it is the only nullable field of
            // OutboundMessage; the other columns are read as they are.
            messages.add(new OutboundMessage(cursor.getInt(idIndex), cursor.getInt(userIdIndex), cursor.getInt(campaignIdIndex), cursor.getInt(simSlotIndex), cursor.getString(recipientNumberIndex), cursor.getString(messageContentIndex), cursor.getInt(priorityIndex), cursor.getInt(isProcessedIndex) != 0, cursor.getString(messageTypeIndex), cursor.isNull(attachmentIndex) ? null : cursor.getString(attachmentIndex)));
        }
        return messages;
    }
}
