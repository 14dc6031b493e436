/*
 * Gives blocking access to the Campaigns table. Single-campaign writes and the lookup build a
 * TransactionCallable or QueryCallable around this DAO and call it at once on the caller's thread,
 * so those helpers reach the public database and adapter fields. The bulk delete goes through
 * DaoSupport with a statement built once in the constructor.
 */
package app.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

/**
 * Reads and writes the {@code Campaigns} table. Blocking: call it off the main thread.
 */
public final class CampaignDao {
    public final RoomDatabase database;
    public final EntityInsertAdapter insertAdapter;
    public final EntityUpdateDeleteAdapter updateAdapter;
    public final EntityUpdateDeleteAdapter deleteAdapter;
    private final MessageCleanupQuery deleteAllQuery;

    public CampaignDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertAdapter(database, 0);
        this.updateAdapter = new EntityUpdateDeleteAdapter(database, 1);
        this.deleteAdapter = new EntityUpdateDeleteAdapter(database, 0);
        this.deleteAllQuery = new MessageCleanupQuery(database, 0);
    }

    public void insert(Campaign campaign) {
        new TransactionCallable(this, campaign, 0).call();
    }

    public void update(Campaign campaign) {
        new TransactionCallable(this, campaign, 1).call();
    }

    public void delete(Campaign campaign) {
        new TransactionCallable(this, campaign, 2).call();
    }

    /**
     * Binds no arguments, and drops the count of deleted rows that DaoSupport.execute returns.
     */
    public void deleteAll() {
        DaoSupport.execute(database, deleteAllQuery);
    }

    /** The campaign whose server number is {@code campaignNumber}, or null. */
    public Campaign findByCampaignNumber(int campaignNumber) {
        // LIMIT 1 keeps the result to at most one row, even if several rows share the number.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Campaigns WHERE campaignId = ? LIMIT 1", 1);
        query.bindLong(1, campaignNumber);
        return (Campaign) new QueryCallable(this, 0, query).call();
    }
}
