package app.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;

/**
 * Delete (even kinds) or update (odd kinds) statement for one of the four tables.
 */
public final class EntityUpdateDeleteAdapter extends EntityDeletionOrUpdateAdapter {
    /**
     * Even kinds delete by id and odd kinds update. Pairs 0-1 are Campaigns, 2-3 ReceivedMessages,
     * 4-5 SmsMessages, and 6 and up UssdRequests.
     */
    public final int kind;

    public EntityUpdateDeleteAdapter(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    public final void bind(F0.g statement, Object obj) {
        switch (this.kind) {
            case 0:
                // Deletes bind only the id, so the other fields of the row do not matter.
                statement.Q(1, ((Campaign) obj).id);
                return;
            case 1:
                Campaign campaign = (Campaign) obj;
                statement.Q(1, campaign.id);
                statement.Q(2, campaign.campaignId);
                statement.Q(3, campaign.isActive ? 1L : 0L);
                // The last parameter is the WHERE id. It has the same value as the SET id, so the
                // key itself never changes.
                statement.Q(4, campaign.id);
                return;
            case 2:
                statement.Q(1, ((ReceivedMessage) obj).id);
                return;
            case 3:
                ReceivedMessage receivedMessage = (ReceivedMessage) obj;
                statement.Q(1, receivedMessage.id);
                statement.Q(2, receivedMessage.messageId);
                statement.p(3, receivedMessage.senderNumber);
                statement.p(4, receivedMessage.messageContent);
                statement.Q(5, receivedMessage.simSlot);
                statement.Q(6, receivedMessage.timestamp);
                statement.Q(7, receivedMessage.receivedAt);
                statement.Q(8, receivedMessage.isSynced ? 1L : 0L);
                statement.Q(9, receivedMessage.id);
                return;
            case 4:
                statement.Q(1, ((OutboundMessage) obj).id);
                return;
            case 5:
                OutboundMessage outboundMessage = (OutboundMessage) obj;
                statement.Q(1, outboundMessage.id);
                statement.Q(2, outboundMessage.userId);
                statement.Q(3, outboundMessage.campaignId);
                statement.Q(4, outboundMessage.simSlot);
                statement.p(5, outboundMessage.recipientNumber);
                statement.p(6, outboundMessage.messageContent);
                statement.Q(7, outboundMessage.priority);
                statement.Q(8, outboundMessage.isProcessed ? 1L : 0L);
                statement.p(9, outboundMessage.messageType);
                String str = outboundMessage.attachment;
                if (str == null) {
                    statement.C(10);
                } else {
                    statement.p(10, str);
                }
                // Index 11 is the WHERE id and comes after the ten SET columns.
                statement.Q(11, outboundMessage.id);
                return;
            case 6:
                statement.Q(1, ((UssdEntity) obj).id);
                return;
            default:
                UssdEntity ussdEntity = (UssdEntity) obj;
                statement.Q(1, ussdEntity.id);
                statement.Q(2, ussdEntity.userId);
                statement.Q(3, ussdEntity.simSlot);
                statement.p(4, ussdEntity.ussdCode);
                statement.Q(5, ussdEntity.priority);
                statement.Q(6, ussdEntity.isProcessed ? 1L : 0L);
                statement.Q(7, ussdEntity.id);
                return;
        }
    }

    @Override
    public final String createQuery() {
        switch (this.kind) {
            case 0:
                return "DELETE FROM `Campaigns` WHERE `id` = ?";
            case 1:
                // Updates rewrite every column, so callers must pass the full row, not only the
                // changed fields.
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
