/*
 * Builds and fills the INSERT statement for one of four tables, chosen once by kind at
 * construction. createQuery supplies the SQL text and bind fills its placeholders from an entity,
 * so for a given kind the two switches must agree on table, column order and the entity's class.
 * Kinds 0, 1 and 2 map to Campaigns, ReceivedMessages and SmsMessages, and every other value falls
 * to UssdRequests.
 */
package app.db;

import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;

/**
 * Insert statement for one of the four tables; {@code kind} picks the table.
 */
public final class EntityInsertAdapter extends EntityInsertionAdapter {
    /**
     * Fixed for the adapter's life. The object passed to bind must be of the class this value
     * selects, or the cast throws ClassCastException.
     */
    public final int kind;

    public EntityInsertAdapter(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    public final void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object obj) {
        switch (this.kind) {
            case 0:
                Campaign campaign = (Campaign) obj;
                // Bind positions are 1-based and follow the column list of the matching query in
                // createQuery.
                statement.bindLong(1, campaign.id);
                statement.bindLong(2, campaign.campaignId);
                // Booleans are stored as integers, 1 for true and 0 for false.
                statement.bindLong(3, campaign.isActive ? 1L : 0L);
                return;
            case 1:
                ReceivedMessage receivedMessage = (ReceivedMessage) obj;
                statement.bindLong(1, receivedMessage.id);
                statement.bindLong(2, receivedMessage.messageId);
                statement.bindString(3, receivedMessage.senderNumber);
                statement.bindString(4, receivedMessage.messageContent);
                statement.bindLong(5, receivedMessage.simSlot);
                statement.bindLong(6, receivedMessage.timestamp);
                statement.bindLong(7, receivedMessage.receivedAt);
                statement.bindLong(8, receivedMessage.isSynced ? 1L : 0L);
                return;
            case 2:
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
                // Attachment is the only field this method checks for null. bindString does not
                // take null, so a missing attachment is bound with bindNull instead.
                String attachment = outboundMessage.attachment;
                if (attachment == null) {
                    statement.bindNull(10);
                    return;
                } else {
                    statement.bindString(10, attachment);
                    return;
                }
            default:
                UssdEntity ussdEntity = (UssdEntity) obj;
                statement.bindLong(1, ussdEntity.id);
                statement.bindLong(2, ussdEntity.userId);
                statement.bindLong(3, ussdEntity.simSlot);
                statement.bindString(4, ussdEntity.ussdCode);
                statement.bindLong(5, ussdEntity.priority);
                statement.bindLong(6, ussdEntity.isProcessed ? 1L : 0L);
                return;
        }
    }

    @Override
    public final String createQuery() {
        switch (this.kind) {
            case 0:
                // nullif(?, 0) turns a zero id into NULL, so an entity with id 0 inserts NULL as
                // its id. The SmsMessages and UssdRequests queries lack this and store the id as
                // given. OR ABORT makes a constraint conflict fail the statement.
                return "INSERT OR ABORT INTO `Campaigns` (`id`,`campaignId`,`isActive`) VALUES (nullif(?, 0),?,?)";
            case 1:
                return "INSERT OR ABORT INTO `ReceivedMessages` (`id`,`messageId`,`senderNumber`,`messageContent`,`simSlot`,`timestamp`,`receivedAt`,`isSynced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            case 2:
                return "INSERT OR ABORT INTO `SmsMessages` (`id`,`userId`,`campaignId`,`simSlot`,`recipientNumber`,`messageContent`,`priority`,`isProcessed`,`messageType`,`attachment`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            default:
                return "INSERT OR ABORT INTO `UssdRequests` (`id`,`userId`,`simSlot`,`ussdCode`,`priority`,`isProcessed`) VALUES (?,?,?,?,?,?)";
        }
    }
}
