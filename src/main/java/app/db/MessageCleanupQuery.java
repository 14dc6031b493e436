/*
 * Holds nine fixed SQL statements that clear or filter rows in the four tables or mark one
 * received message as synced. kind picks the text, and SharedSQLiteStatement lets callers reuse
 * the compiled statement rather than compiling it each time.
 */
package app.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Shared delete and mark-synced statements; {@code kind} picks the SQL.
 */
public final class MessageCleanupQuery extends SharedSQLiteStatement {
    public final int kind;

    public MessageCleanupQuery(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    public final String createQuery() {
        switch (this.kind) {
            case 0:
                return "DELETE FROM Campaigns";
            case 1:
                // Callers bind the row id to the single placeholder before executing.
                return "UPDATE ReceivedMessages SET isSynced = 1 WHERE id = ?";
            case 2:
                // Removes rows whose receivedAt is strictly below the bound cutoff, which is given
                // in the same units as the stored receivedAt.
                return "DELETE FROM ReceivedMessages WHERE receivedAt < ?";
            case 3:
                return "DELETE FROM ReceivedMessages";
            case 4:
                return "DELETE FROM SmsMessages WHERE campaignId = ?";
            case 5:
                return "DELETE FROM SmsMessages WHERE id = ?";
            case 6:
                return "DELETE FROM SmsMessages";
            case 7:
                return "DELETE FROM UssdRequests WHERE id = ?";
            default:
                return "DELETE FROM UssdRequests";
        }
    }
}
