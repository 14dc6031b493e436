/*
 * Runs one database job per kind when called, so the work can be handed to anything that executes
 * Callables. Kinds 0 and 1 read the first row of a prepared query into a Campaign or a
 * ReceivedMessage. Kind 2 marks a list of received messages as synced, and any other kind inserts
 * one ReceivedMessage and returns its row id. owner and argument are untyped, so their classes
 * must match what the chosen kind casts them to.
 */
package app.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Read and write jobs of the campaign and received-message DAOs; {@code kind} picks the job.
 */
@SuppressWarnings("unchecked")
public final class QueryCallable implements Callable {
    public final int kind;
    /**
     * A CampaignDao for kind 0 and a ReceivedMessageDao for every other kind.
     */
    public final Object owner;
    /**
     * A RoomSQLiteQuery for kinds 0 and 1, an ArrayList of Long ids for kind 2, and a
     * ReceivedMessage otherwise.
     */
    public final Object argument;

    public QueryCallable(Object owner, int kind, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                RoomDatabase database = ((CampaignDao) this.owner).database;
                RoomSQLiteQuery query = (RoomSQLiteQuery) this.argument;
                // No cursor copy and no cancellation signal are used, so the cursor is read
                // directly and must be closed below.
                Cursor cursor = DBUtil.query(database, query, false, null);
                Campaign campaign;
                try {
                    // Throws if the query's result lacks a named column, so the query must select
                    // id, campaignId and isActive.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int campaignIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "campaignId");
                    int isActiveIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isActive");
                    // Only the first row is read, and an empty result yields null rather than an
                    // exception.
                    if (cursor.moveToFirst()) {
                        campaign = new Campaign(cursor.getInt(idIndex), cursor.getInt(campaignIdIndex), cursor.getInt(isActiveIndex) != 0);
                    } else {
                        campaign = null;
                    }
                } finally {
                    // Closing and releasing run even when reading fails. release hands the query
                    // back to Room's pool, so the same query object must not be run again.
                    cursor.close();
                    query.release();
                }
                return campaign;
            }
            case 1: {
                RoomDatabase database = ((ReceivedMessageDao) this.owner).database;
                RoomSQLiteQuery query = (RoomSQLiteQuery) this.argument;
                Cursor cursor = DBUtil.query(database, query, false, null);
                ReceivedMessage message;
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int messageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int senderNumberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "senderNumber");
                    int messageContentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "messageContent");
                    int simSlotIndex = CursorUtil.getColumnIndexOrThrow(cursor, "simSlot");
                    int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int receivedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
                    int isSyncedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isSynced");
                    if (cursor.moveToFirst()) {
                        message = new ReceivedMessage(cursor.getLong(idIndex), cursor.getLong(messageIdIndex), cursor.getString(senderNumberIndex), cursor.getString(messageContentIndex), cursor.getInt(simSlotIndex), cursor.getLong(timestampIndex), cursor.getLong(receivedAtIndex), cursor.getInt(isSyncedIndex) != 0);
                    } else {
                        message = null;
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                return message;
            }
            case 2: {
                // One placeholder is added per id: three ids give UPDATE ReceivedMessages SET
                // isSynced = 1 WHERE id IN (?,?,?).
                StringBuilder sqlBuilder = new StringBuilder("UPDATE ReceivedMessages SET isSynced = 1 WHERE id IN (");
                ArrayList<Long> ids = (ArrayList<Long>) this.argument;
                StringUtil.appendPlaceholders(sqlBuilder, ids.size());
                sqlBuilder.append(")");
                String sql = sqlBuilder.toString();
                ReceivedMessageDao receivedMessageDao = (ReceivedMessageDao) this.owner;
                androidx.sqlite.db.SupportSQLiteStatement statement = receivedMessageDao.database.compileStatement(sql);
                int index = 1;
                // Bind positions start at 1 and follow the list order. Each Long is unboxed, so a
                // null element throws NullPointerException.
                for (Long id : ids) {
                    statement.bindLong(index, id);
                    index++;
                }
                RoomDatabase database = receivedMessageDao.database;
                // setTransactionSuccessful is reached only if the update returns, so a failure
                // rolls the change back in endTransaction.
                database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                ReceivedMessageDao receivedMessageDao = (ReceivedMessageDao) this.owner;
                RoomDatabase database = receivedMessageDao.database;
                database.beginTransaction();
                Long rowId;
                try {
                    // insertAndReturnId gives the new row's id, boxed as a Long.
                    rowId = receivedMessageDao.insertAdapter.insertAndReturnId((ReceivedMessage) this.argument);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return rowId;
            }
        }
    }
}
