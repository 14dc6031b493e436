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
 * Reads and writes the {@code SmsMessages} table, the queue of outgoing SMS and MMS. Blocking: call
 * it off the main thread.
 */
@SuppressWarnings("unchecked")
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
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertAdapter.insert(message);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void update(OutboundMessage message) {
        handle(updateAdapter, message);
    }

    public void delete(OutboundMessage message) {
        handle(deleteAdapter, message);
    }

    public void deleteById(int id) {
        execute(deleteByIdQuery, id);
    }

    /** Deletes the messages of one campaign; returns how many were deleted. */
    public int deleteByCampaignId(int campaignId) {
        return execute(deleteByCampaignIdQuery, campaignId);
    }

    public void deleteAll() {
        execute(deleteAllQuery);
    }

    public int getPendingMessageCount() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM SmsMessages WHERE isProcessed = ?", 1);
        query.bindLong(1, 0);
        return (int) readLong(query);
    }

    public boolean messageExists(int id) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM SmsMessages WHERE id = ?)", 1);
        query.bindLong(1, id);
        return readLong(query) != 0;
    }

    /** Messages not yet processed, higher priority first, then by id. */
    public List<OutboundMessage> getPendingMessages() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SmsMessages WHERE isProcessed = ? ORDER BY priority DESC, id ASC", 1);
        query.bindLong(1, 0);
        return read(query);
    }

    public OutboundMessage getMessageById(int id) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SmsMessages WHERE id = ?", 1);
        query.bindLong(1, id);
        List<OutboundMessage> messages = read(query);
        return messages.isEmpty() ? null : messages.get(0);
    }

    private void handle(EntityUpdateDeleteAdapter adapter, OutboundMessage message) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            adapter.handle(message);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private List<OutboundMessage> read(RoomSQLiteQuery query) {
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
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
            List<OutboundMessage> messages = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                messages.add(new OutboundMessage(cursor.getInt(idIndex), cursor.getInt(userIdIndex), cursor.getInt(campaignIdIndex), cursor.getInt(simSlotIndex), cursor.getString(recipientNumberIndex), cursor.getString(messageContentIndex), cursor.getInt(priorityIndex), cursor.getInt(isProcessedIndex) != 0, cursor.getString(messageTypeIndex), cursor.isNull(attachmentIndex) ? null : cursor.getString(attachmentIndex)));
            }
            return messages;
        } finally {
            cursor.close();
            query.release();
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
