/*
 * Exercises the database's campaign, outbound SMS, received-message and USSD DAOs through the
 * singleton that ZenderDatabase.getInstance returns for the Robolectric application. Each test
 * fetches DAOs, writes rows, then reads them back to check keys, ordering, counts and deletes.
 * tearDown closes the instance and clears ZenderDatabase.INSTANCE, so the next getInstance call
 * builds a new one.
 */
package app.db

import android.database.sqlite.SQLiteConstraintException
import dev.torlenor.smsgateway.databases.ZenderDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * A getter rather than a stored value, so every access calls getInstance again and picks up
     * the instance rebuilt after tearDown.
     */
    private val db get() = ZenderDatabase.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Builds a pending outbound SMS whose second field is 100 + id and whose recipient and text
     * embed the id. For example, sms(2, priority = 5) gives 102, "+1002" and "text 2".
     */
    private fun sms(id: Int, campaign: Int = 1, priority: Int = 0) =
        OutboundMessage(id, 100 + id, campaign, 0, "+100$id", "text $id", priority, false, "SMS", null)

    @After
    fun tearDown() {
        // Close before dropping the reference, so the open database is not left behind when the
        // singleton is replaced.
        ZenderDatabase.INSTANCE?.close()
        ZenderDatabase.INSTANCE = null
    }

    @Test
    fun campaignIsInsertedFoundUpdatedAndDeleted() = runBlocking(Dispatchers.IO) {
        val dao = db.campaignDao()
        // Id 0 lets the database assign the key, which the next lines find by campaign number and
        // check is positive.
        dao.insert(Campaign(0, 42, true))
        val stored = dao.findByCampaignNumber(42)!!
        assertTrue(stored.id > 0)
        assertNull(dao.findByCampaignNumber(7))
        dao.update(Campaign(stored.id, 42, false))
        assertEquals(Campaign(stored.id, 42, false), dao.findByCampaignNumber(42))
        dao.delete(stored)
        assertNull(dao.findByCampaignNumber(42))
    }

    @Test
    fun smsIsPendingUntilProcessedAndItsIdIsUnique() = runBlocking(Dispatchers.IO) {
        val dao = db.smsMessageDao()
        dao.insert(sms(1))
        dao.insert(sms(2, priority = 5))
        dao.insert(sms(3))
        // Pending messages come back with the highest priority first and equal priorities by id.
        // Message 2 (priority 5) is ahead of 1 and 3 (both priority 0).
        assertEquals(listOf(2, 1, 3), dao.getPendingMessages().map { it.id })
        assertTrue(dao.messageExists(1))
        // The id is a unique key, so a second insert with id 1 must throw
        // SQLiteConstraintException even with a different priority. The AssertionError is not of
        // that type, so it escapes the catch and fails the test.
        try {
            dao.insert(sms(1, priority = 9))
            throw AssertionError("second insert of id 1 accepted")
        } catch (expected: SQLiteConstraintException) {
        }
        // The copy that copyOf makes is stored as processed, as the pending count and isProcessed
        // below show.
        dao.update(OutboundMessage.copyOf(dao.getMessageById(1)!!))
        assertEquals(2, dao.getPendingMessageCount())
        assertEquals(listOf(2, 3), dao.getPendingMessages().map { it.id })
        assertTrue(dao.getMessageById(1)!!.isProcessed)
    }

    @Test
    fun receivedMessageGetsIdIsReadBackAndMarkedSynced() = runBlocking(Dispatchers.IO) {
        val dao = db.receivedMessageDao()
        val message = ReceivedMessage(0, 9, "+111", "hi", 1, 1000, 2000, false)
        // Insert returns the new row id. Inserting the same object twice with id 0 creates two
        // rows with rising ids.
        val first = dao.insert(message)
        val second = dao.insert(message)
        assertTrue(first > 0 && second > first)
        // Every field except the assigned id reads back unchanged.
        assertEquals(message.copy(id = first), dao.getMessageById(first))
        // Only the listed ids are marked, so the second row stays unsynced.
        dao.markAsSynced(listOf(first))
        assertTrue(dao.getMessageById(first)!!.isSynced)
        assertFalse(dao.getMessageById(second)!!.isSynced)
    }

    @Test
    fun deletesRemoveJustTheirRows() = runBlocking(Dispatchers.IO) {
        val smsDao = db.smsMessageDao()
        // The second argument is the campaign, so ids 1 and 2 share campaign 1.
        listOf(sms(1, 1), sms(2, 1), sms(3, 2), sms(4, 3)).forEach(smsDao::insert)
        // deleteByCampaignId returns how many rows it removed: here the two rows of campaign 1.
        assertEquals(2, smsDao.deleteByCampaignId(1))
        smsDao.deleteById(3)
        assertEquals(listOf(4), smsDao.getPendingMessages().map { it.id })
        smsDao.deleteAll()
        assertEquals(0, smsDao.getPendingMessageCount())

        val ussdDao = db.ussdDao()
        ussdDao.insert(UssdEntity(1, 10, 0, "*100#", 5, false))
        ussdDao.insert(UssdEntity(2, 11, 0, "*101#", 5, false))
        ussdDao.deleteById(1)
        assertFalse(ussdDao.exists(1))
        assertTrue(ussdDao.exists(2))
        ussdDao.deleteAll()
        assertEquals(0, ussdDao.getPendingCount())

        val campaignDao = db.campaignDao()
        campaignDao.insert(Campaign(0, 5, true))
        campaignDao.deleteAll()
        assertNull(campaignDao.findByCampaignNumber(5))
    }
}
