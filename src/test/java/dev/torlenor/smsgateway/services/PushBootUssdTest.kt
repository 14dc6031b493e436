/*
 * Tests the Firebase push handler, the boot broadcast and the USSD queue against a local
 * GatewayServer and the app's ZenderDatabase. setUp stores a session hash and site_url in
 * "ZenderSession" and fixes the device id, so the code under test can reach and satisfy the
 * server. tearDown closes the database singleton and nulls it, so each test opens a fresh one.
 * UssdNetwork stands in for the SIM's USSD dialing and logs each code in the shared dialed list.
 * Most effects happen off the test thread, so tests poll with until.
 */
package dev.torlenor.smsgateway.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import app.db.Campaign
import app.db.OutboundMessage
import app.db.UssdEntity
import app.notify.TokenSyncScheduler
import com.google.firebase.messaging.FirebaseMessagingService
import dev.torlenor.smsgateway.activities.PermissionSetupActivity
import dev.torlenor.smsgateway.databases.ZenderDatabase
import dev.torlenor.smsgateway.sms.receivers.ScheduledSmsReceiver
import gateway.GatewayServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PushBootUssdTest.UssdNetwork::class])
class PushBootUssdTest {
    /** The network's part of a USSD dial: "*8#" fails, "*0#" gets no answer, any other code is answered. */
    @Implements(TelephonyManager::class)
    class UssdNetwork : ShadowTelephonyManager() {
        @Implementation
        fun sendUssdRequest(code: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
            // The code is recorded before any reply, so even the unanswered "*0#" shows up in the
            // dial order.
            dialed += code
            val tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
            // Replies arrive synchronously inside the call. "*0#" never calls back, which leaves
            // its request open so cancelledUssdQueueDialsNoMore can cancel mid-dial.
            if (code == "*8#") callback.onReceiveUssdResponseFailed(tm, code, -1) else if (code != "*0#") callback.onReceiveUssdResponse(tm, code, "ok $code")
        }
    }

    /**
     * Static because Robolectric, not the test, creates the shadow. It outlives each test, so
     * tests that assert on it clear it first.
     */
    companion object { val dialed = mutableListOf<String>() }

    private val app = RuntimeEnvironment.getApplication()
    private val server = GatewayServer(0)
    private val prefs = app.getSharedPreferences("ZenderSession", Context.MODE_PRIVATE)
    /**
     * A getter, not a stored value, so each use calls getInstance and picks up the new instance
     * after tearDown nulls INSTANCE.
     */
    private val db get() = ZenderDatabase.getInstance(app)

    @Before
    fun setUp() {
        server.start()
        // This id is the "dev1" that bootWithSessionSendsTokenArmsAlarmAndStartsQueue expects as
        // the token's did.
        Settings.Secure.putString(app.contentResolver, "android_id", "dev1")
        // commit() writes synchronously, so the session exists before the first push or broadcast
        // reads it.
        prefs.edit().putString("hash", server.issueHash()).putString("site_url", server.url()).commit()
    }

    @After
    fun tearDown() {
        server.stop()
        // Nulling INSTANCE after close forces the next getInstance to open a new database instead
        // of returning a closed one.
        ZenderDatabase.INSTANCE?.close()
        ZenderDatabase.INSTANCE = null
    }

    /**
     * Each call creates a new FirebaseService and delivers a message intent whose data pairs are
     * string extras.
     */
    private fun push(vararg data: Pair<String, String>) {
        val extras = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtras(extras)
        Robolectric.buildService(FirebaseService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Runs the block on Dispatchers.IO and blocks until it returns, keeping database calls off the
     * test's main thread.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Polls for at most 5 s and fails the assertion on timeout. Each round idles the main looper
     * so work posted there can run.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The third argument is the campaign number: row 3 with 7 goes with campaign 7, while row 1
     * with 0 survives its deletion.
     */
    private fun msg(id: Int, cid: Int, text: String) = OutboundMessage(id, 1, cid, 1, "+100", text, 5, false, "SMS", null)

    @Test
    fun messageAndCampaignPushesChangeTheQueue() {
        io { db.smsMessageDao().insert(msg(1, 0, "old")); db.smsMessageDao().insert(msg(3, 7, "c7")) }
        // Id 1 already exists locally, so this "dup" copy must not replace "old", as the assertion
        // on message 1 checks.
        server.queueMessage(MessageRequest(1, 1, 0, 0, 1, "+100", "dup", 5))
        server.queueMessage(MessageRequest(2, 4, 0, 0, 2, "+200", "hi", 9))
        push("action" to "message_request")
        until { io { db.smsMessageDao().messageExists(2) } }
        assertEquals("old", io { db.smsMessageDao().getMessageById(1) }!!.messageContent)
        assertEquals(4, io { db.smsMessageDao().getMessageById(2) }!!.userId)
        // nextStartedService pops the entry, so this consumes the start caused by message_request
        // before the campaign checks.
        until { shadowOf(app).nextStartedService != null }
        push("action" to "message_delete", "message_id" to "2")
        until { !io { db.smsMessageDao().messageExists(2) } }

        push("action" to "campaign_request", "campaign_id" to "7", "campaign_status" to "start")
        until { io { db.campaignDao().findByCampaignNumber(7) }?.isActive == true }
        assertEquals(MessageQueueService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        push("action" to "campaign_request", "campaign_id" to "7", "campaign_status" to "stop")
        // A stop push must start no further service; the start from "start" was already popped by
        // the assertion above.
        assertNull(shadowOf(app).nextStartedService)
        until { io { db.campaignDao().findByCampaignNumber(7) }?.isActive == false }
        push("action" to "campaign_delete", "campaign_id" to "7")
        until { io { db.campaignDao().findByCampaignNumber(7) } == null }
        assertFalse(io { db.smsMessageDao().messageExists(3) })
        assertTrue(io { db.smsMessageDao().messageExists(1) })
    }

    @Test
    fun devicePushesSaveSettingsThenWipeAndLogOut() {
        // Asserted without polling, so device_update is expected to be saved before push returns.
        // The non-numeric "x" ends up as 0.
        push("action" to "device_update", "name" to "Shop", "receive_sms" to "1", "random_max" to "x")
        assertEquals("Shop", prefs.getString("device_name", null))
        // Reading with default -1 shows that both keys were written: 1 from "1", and 0 for the
        // unparsable value.
        assertEquals(listOf(1, 0), listOf("receive_sms", "random_max").map { prefs.getInt(it, -1) })

        io { db.smsMessageDao().insert(msg(1, 0, "a")); db.campaignDao().insert(Campaign(0, 7, true)) }
        // device_delete must clear the session hash, empty the message and campaign tables, and
        // open PermissionSetupActivity with logout set.
        push("action" to "device_delete")
        until { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(PermissionSetupActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("logout", false))
        assertNull(prefs.getString("hash", null))
        assertEquals(0, io { db.smsMessageDao().getPendingMessageCount() })
        assertNull(io { db.campaignDao().findByCampaignNumber(7) })
    }

    @Test
    fun ussdPushesStoreWithBadgeAndDelete() {
        // The stored row gains the trailing 5 and false, giving UssdEntity(4, 1, 2, "*100#", 5,
        // false).
        server.queueUssd(UssdRequest(4, 1, 2, "*100#"))
        push("action" to "ussd_request")
        val nm = app.getSystemService(NotificationManager::class.java)
        // Waits for a notification whose count is 1, one per pending USSD request.
        until { shadowOf(nm).allNotifications.any { it.number == 1 } }
        assertEquals(listOf(UssdEntity(4, 1, 2, "*100#", 5, false)), io { db.ussdDao().getPendingRequests() })
        push("action" to "ussd_delete", "ussd_id" to "4")
        until { io { db.ussdDao().getPendingCount() } == 0 }
    }

    @Test
    fun missingOrNonNumericIdsChangeNothing() {
        io { db.smsMessageDao().insert(msg(1, 7, "a")); db.ussdDao().insert(UssdEntity(1, 1, 1, "*1#", 5, false)) }
        push("action" to "message_delete", "message_id" to "1x")
        push("action" to "ussd_delete")
        push("action" to "campaign_delete", "campaign_id" to "")
        push("action" to "campaign_request", "campaign_status" to "start")
        // Nothing appears when a malformed push is ignored, so there is nothing to poll for; a
        // fixed wait gives the handler time.
        Thread.sleep(300)
        assertTrue(io { db.smsMessageDao().messageExists(1) && db.ussdDao().exists(1) })
        // A campaign_request without campaign_id must not create campaign 0.
        assertNull(io { db.campaignDao().findByCampaignNumber(0) })
    }

    @Test
    fun newTokenReachesServer() {
        // A new-token intent carrying "t2" must end up in the server's token list.
        val intent = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t2")
        Robolectric.buildService(FirebaseService::class.java, intent).create().startCommand(0, 1)
        until { server.tokens.isNotEmpty() }
        assertEquals("t2", server.tokens[0].token)
    }

    @Test
    fun bootWithSessionSendsTokenArmsAlarmAndStartsQueue() {
        // The token upload finishes later, hence until; the alarm and the queue start are checked
        // once the token has arrived.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        until { server.tokens.isNotEmpty() }
        assertEquals("dev1", server.tokens[0].did)
        assertTrue(ScheduledSmsReceiver.isAlarmScheduled(app))
        assertEquals(MessageQueueService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun bootWithoutSessionDoesNothing() {
        // Without a hash the device counts as logged out, so boot must send no token, arm no alarm
        // and start nothing.
        prefs.edit().remove("hash").commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ScheduledSmsReceiver.isAlarmScheduled(app))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(server.tokens.isEmpty())
    }

    @Test
    fun ussdQueueDialsByPriorityAndReportsEachReply() {
        dialed.clear()
        // The fifth field equals the id, so rows 9, 3 and 8 get priorities 9, 3 and 8.
        io { listOf(9, 3, 8).forEach { db.ussdDao().insert(UssdEntity(it, 1, 1, "*$it#", it, false)) } }
        runBlocking { TokenSyncScheduler.processUssdQueue(app, null) }
        // Dialing follows descending priority: 9, 8, 3.
        assertEquals(listOf("*9#", "*8#", "*3#"), dialed)
        // Status 1 marks the answered codes and 2 the "*8#" failure. Every request, including the
        // failed one, is reported and removed.
        assertEquals(listOf(9 to 1, 8 to 2, 3 to 1), server.ussdResponses.map { it.ussd_id to it.status })
        assertEquals("ok *9#", server.ussdResponses[0].response)
        assertEquals(0, io { db.ussdDao().getPendingCount() })
    }

    @Test
    fun cancelledUssdQueueDialsNoMore() {
        dialed.clear()
        // "*0#" with priority 9 is dialed first and never answered, so "*2#" waits behind it.
        io { db.ussdDao().insert(UssdEntity(1, 1, 1, "*0#", 9, false)); db.ussdDao().insert(UssdEntity(2, 1, 1, "*2#", 1, false)) }
        val job = CoroutineScope(Dispatchers.IO).launch { TokenSyncScheduler.processUssdQueue(app, null) }
        until { dialed.isNotEmpty() }
        runBlocking { job.cancelAndJoin() }
        assertEquals(listOf("*0#"), dialed)
        // Both rows remain: cancelling mid-dial neither removes the unanswered request nor dials
        // the next.
        assertEquals(2, io { db.ussdDao().getPendingCount() })
    }
}
