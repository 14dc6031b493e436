package dev.torlenor.smsgateway.databases

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.db.CampaignDao
import app.db.ReceivedMessageDao
import app.db.SmsMessageDao
import app.db.UssdDao

/**
 * The app's Room database: campaigns, outgoing SMS/MMS, USSD requests and received messages.
 * The implementation is [ZenderDatabase_Impl].
 */
abstract class ZenderDatabase : RoomDatabase() {
    abstract fun campaignDao(): CampaignDao
    abstract fun smsMessageDao(): SmsMessageDao
    abstract fun ussdDao(): UssdDao
    abstract fun receivedMessageDao(): ReceivedMessageDao

    companion object {
        @JvmField
        @Volatile
        var INSTANCE: ZenderDatabase? = null

        /** The one database of the process, opened on first use. */
        @JvmStatic
        fun getInstance(context: Context): ZenderDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, ZenderDatabase::class.java, "zender_database")
                    .build().also { INSTANCE = it }
            }
    }
}
