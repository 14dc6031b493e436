/*
 * Writes one Campaign through the owning DAO inside its own transaction: kind 0 inserts it, kind 1
 * updates it and any other kind deletes it. Each branch marks the transaction successful only
 * after the write returns. A thrown error therefore skips that call, and endTransaction in finally
 * rolls the write back.
 */
package app.db;

import androidx.room.RoomDatabase;

import java.util.concurrent.Callable;

/**
 * Writes one {@link Campaign} through one of the DAO's adapters inside a database transaction;
 * {@code kind} picks the adapter.
 */
public final class TransactionCallable implements Callable {
    public final int kind;
    public final CampaignDao owner;
    public final Campaign entity;

    public TransactionCallable(CampaignDao campaignDao, Campaign campaign, int kind) {
        this.kind = kind;
        this.owner = campaignDao;
        this.entity = campaign;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                RoomDatabase database = this.owner.database;
                database.beginTransaction();
                try {
                    this.owner.insertAdapter.insert(this.entity);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Returns Kotlin's Unit because the write produces no value, so callers learn only
                // of success or of the thrown error.
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                RoomDatabase database = this.owner.database;
                database.beginTransaction();
                try {
                    this.owner.updateAdapter.handle(this.entity);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                RoomDatabase database = this.owner.database;
                database.beginTransaction();
                try {
                    this.owner.deleteAdapter.handle(this.entity);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
