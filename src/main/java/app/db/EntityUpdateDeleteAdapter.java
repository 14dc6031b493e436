/*
 * Builds and fills the DELETE and UPDATE statements for the four tables, one statement per kind.
 * Kinds come in pairs per table, the even one deleting and the odd one updating: 0 and 1 for
 * Campaigns, 2 and 3 for ReceivedMessages, 4 and 5 for SmsMessages. Kind 6 deletes from
 * UssdRequests and any other value updates it. As with inserts, bind and createQuery must agree
 * for a given kind on the entity class and placeholder order.
 */
package app.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;

/**
 * Delete (even kinds) or update (odd kinds) statement for one of the four tables.
 */
public final class EntityUpdateDeleteAdapter extends EntityDeletionOrUpdateAdapter {
    /**
     * Chosen at construction and never changed. An entity of the wrong class for the kind makes
     * bind throw ClassCastException.
     */
    public final int kind;

    public EntityUpdateDeleteAdapter(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    public final void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object obj) {
        switch (this.kind) {
            case 0:
                // Deletes match on id alone, so only the id is bound and the entity's other fields
                // are ignored.
                statement.bindLong(1, ((Campaign) obj).id);
                return;
            case 1:
                Campaign campaign = (Campaign) obj;
                statement.bindLong(1, campaign.id);
                statement.bindLong(2, campaign.campaignId);
                statement.bindLong(3, campaign.isActive ? 1L : 0L);
                // The final placeholder is the WHERE id, so the id is bound twice: once to rewrite
                // the column with the same value and once to find the row. For Campaign(5, 12,
                // true) the bound values are 5, 12, 1, 5.
                statement.bindLong(4, campaign.id);
                return;
            case 2:
                statement.bindLong(1, ((ReceivedMessage) obj).id);
                return;
            case 3:
                ReceivedMessage receivedMessage = (ReceivedMessage) obj;
                statement.bindLong(1, receivedMessage.id);
                statement.bindLong(2, receivedMessage.messageId);
                statement.bindString(3, receivedMessage.senderNumber);
                statement.bindString(4, receivedMessage.messageContent);
                statement.bindLong(5, receivedMessage.simSlot);
                statement.bindLong(6, receivedMessage.timestamp);
                statement.bindLong(7, receivedMessage.receivedAt);
                statement.bindLong(8, receivedMessage.isSynced ? 1L : 0L);
                // The ninth placeholder is the WHERE id, matching the row by the entity's own id.
                statement.bindLong(9, receivedMessage.id);
                return;
            case 4:
                statement.bindLong(1, ((OutboundMessage) obj).id);
                return;
            case 5:
                OutboundMessage outboundMessage = (OutboundMessage) obj;
                statement.bindLong(1, outboundMessage.id);
                statement.bindLong(2, outboundMessage.userId);
                statement.bindLong(3, outboundMessage.campaignId);
                statement.bindLong(4, outboundMessage.simSlot);
                statement.bindString(5, outboundMessage.recipientNumber);
                statement.bindString(6, outboundMessage.messageContent);
                statement.bindLong(7, outboundMessage.priority);
                statement.bindLong(8, outboundMessage.isProcessed ? 1L : 0L);
                statement.bindString(9, outboundMessage.messageType);
                // A null attachment must go through bindNull, since bindString does not take null.
                String attachment = outboundMessage.attachment;
                if (attachment == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, attachment);
                }
                // The eleventh placeholder, the WHERE id, is bound after the nullable attachment
                // in both branches.
                statement.bindLong(11, outboundMessage.id);
                return;
            case 6:
                statement.bindLong(1, ((UssdEntity) obj).id);
                return;
            default:
                UssdEntity ussdEntity = (UssdEntity) obj;
                statement.bindLong(1, ussdEntity.id);
                statement.bindLong(2, ussdEntity.userId);
                statement.bindLong(3, ussdEntity.simSlot);
                statement.bindString(4, ussdEntity.ussdCode);
                statement.bindLong(5, ussdEntity.priority);
                statement.bindLong(6, ussdEntity.isProcessed ? 1L : 0L);
                // The seventh placeholder is the WHERE id.
                statement.bindLong(7, ussdEntity.id);
                return;
        }
    }

    @Override
    public final String createQuery() {
        switch (this.kind) {
            case 0:
                return "DELETE FROM `Campaigns` WHERE `id` = ?";
            case 1:
                // OR ABORT makes a constraint conflict fail the statement. An id that matches no
                // row changes nothing and raises no error.
                return "UPDATE OR ABORT `Campaigns` SET `id` = ?,`campaignId` = ?,`isActive` = ? WHERE `id` = ?";
            case 2:
                return "DELETE FROM `ReceivedMessages` WHERE `id` = ?";
            case 3:
                return "UPDATE OR ABORT `ReceivedMessages` SET `id` = ?,`messageId` = ?,`senderNumber` = ?,`messageContent` = ?,`simSlot` = ?,`timestamp` = ?,`receivedAt` = ?,`isSynced` = ? WHERE `id` = ?";
            case 4:
                return "DELETE FROM `SmsMessages` WHERE `id` = ?";
            case 5:
                return "UPDATE OR ABORT `SmsMessages` SET `id` = ?,`userId` = ?,`campaignId` = ?,`simSlot` = ?,`recipientNumber` = ?,`messageContent` = ?,`priority` = ?,`isProcessed` = ?,`messageType` = ?,`attachment` = ? WHERE `id` = ?";
            case 6:
                return "DELETE FROM `UssdRequests` WHERE `id` = ?";
            default:
                return "UPDATE OR ABORT `UssdRequests` SET `id` = ?,`userId` = ?,`simSlot` = ?,`ussdCode` = ?,`priority` = ?,`isProcessed` = ? WHERE `id` = ?";
        }
    }
}
