/*
 * Supplies the concrete ZenderDatabase that Room opens. createOpenHelper describes the four tables
 * for schema version 1, and createInvalidationTracker names the same tables for change tracking.
 * Each DAO accessor builds its DAO once and hands out that instance afterwards. The DAOs receive
 * this database object, so they all work through the one open helper created here.
 */
package dev.torlenor.smsgateway.databases;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.db.CampaignDao;
import app.db.ReceivedMessageDao;
import app.db.SmsMessageDao;
import app.db.UssdDao;

/**
 * Hand-written in the form of Room's generated implementation of {@link ZenderDatabase}.
 * Campaigns and ReceivedMessages generate their ids; SmsMessages and UssdRequests keep the
 * server's ids.
 */
public final class ZenderDatabase_Impl extends ZenderDatabase {
    /**
     * Each DAO is created lazily; volatile makes a DAO built under the lock visible to the
     * lock-free first check in its accessor.
     */
    private volatile CampaignDao _campaignDao;
    private volatile SmsMessageDao _smsMessageDao;
    private volatile UssdDao _ussdDao;
    private volatile ReceivedMessageDao _receivedMessageDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate version 1 and the identity hash given after it are what Room compares with the
        // version and hash recorded in an existing database file.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `Campaigns` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `campaignId` INTEGER NOT NULL, `isActive` INTEGER NOT NULL)");
                // ReceivedMessages keeps its own AUTOINCREMENT id apart from messageId; booleans
                // such as isSynced are stored as 0 or 1.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ReceivedMessages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageId` INTEGER NOT NULL, `senderNumber` TEXT NOT NULL, `messageContent` TEXT NOT NULL, `simSlot` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `receivedAt` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL)");
                // SmsMessages has no AUTOINCREMENT: the caller supplies id, and attachment is its
                // only nullable column.
                db.execSQL("CREATE TABLE IF NOT EXISTS `SmsMessages` (`id` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `campaignId` INTEGER NOT NULL, `simSlot` INTEGER NOT NULL, `recipientNumber` TEXT NOT NULL, `messageContent` TEXT NOT NULL, `priority` INTEGER NOT NULL, `isProcessed` INTEGER NOT NULL, `messageType` TEXT NOT NULL, `attachment` TEXT, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `UssdRequests` (`id` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `simSlot` INTEGER NOT NULL, `ussdCode` TEXT NOT NULL, `priority` INTEGER NOT NULL, `isProcessed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Every stored row of all four tables is lost when Room calls this.
                db.execSQL("DROP TABLE IF EXISTS `Campaigns`");
                db.execSQL("DROP TABLE IF EXISTS `ReceivedMessages`");
                db.execSQL("DROP TABLE IF EXISTS `SmsMessages`");
                db.execSQL("DROP TABLE IF EXISTS `UssdRequests`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Without this call the invalidation tracker would not watch this connection, and
                // observers of the tables would not be told of writes.
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The open database is accepted as it is; its columns are not compared with the
                // statements above.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "zender-schema-1", "zender-schema-1");
        // The file name comes from the configuration, that is the name given to
        // Room.databaseBuilder.
        return config.sqliteOpenHelperFactory.create(
                SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These names must match the table names above, since observers subscribe by table name.
        return new InvalidationTracker(this, "Campaigns", "ReceivedMessages", "SmsMessages", "UssdRequests");
    }

    @Override
    public void clearAllTables() {
        // Rows are deleted but the tables stay; SQLite keeps the AUTOINCREMENT counters, so new
        // Campaigns and ReceivedMessages ids continue after the old highest.
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.execSQL("DELETE FROM `Campaigns`");
        db.execSQL("DELETE FROM `ReceivedMessages`");
        db.execSQL("DELETE FROM `SmsMessages`");
        db.execSQL("DELETE FROM `UssdRequests`");
    }

    @Override
    public CampaignDao campaignDao() {
        // Fast path without locking once the DAO exists.
        if (_campaignDao != null) {
            return _campaignDao;
        }
        // All four accessors lock on this database, and the second check inside stops two threads
        // from each creating a DAO.
        synchronized (this) {
            if (_campaignDao == null) {
                _campaignDao = new CampaignDao(this);
            }
            return _campaignDao;
        }
    }

    @Override
    public SmsMessageDao smsMessageDao() {
        if (_smsMessageDao != null) {
            return _smsMessageDao;
        }
        synchronized (this) {
            if (_smsMessageDao == null) {
                _smsMessageDao = new SmsMessageDao(this);
            }
            return _smsMessageDao;
        }
    }

    @Override
    public UssdDao ussdDao() {
        if (_ussdDao != null) {
            return _ussdDao;
        }
        synchronized (this) {
            if (_ussdDao == null) {
                _ussdDao = new UssdDao(this);
            }
            return _ussdDao;
        }
    }

    @Override
    public ReceivedMessageDao receivedMessageDao() {
        if (_receivedMessageDao != null) {
            return _receivedMessageDao;
        }
        synchronized (this) {
            if (_receivedMessageDao == null) {
                _receivedMessageDao = new ReceivedMessageDao(this);
            }
            return _receivedMessageDao;
        }
    }
}
