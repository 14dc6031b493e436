/*
 * Runs the outbound message pipeline end to end. Messages are written to the database or queued on
 * a GatewayServer and pushed, SmsProcessor or FirebaseService starts MessageQueueService, and
 * TestRadio records what reaches SmsManager. setUp gives the app a session hash and site URL for
 * the server, a device id and one active subscription. The status reports the app posts back are
 * read from server.reports. tearDown stops the server, empties the shared sends list and resets
 * the database singleton. RetryingMessageSender and SmsNotifier's throttling are also driven
 * directly.
 */
package app.sms

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import app.core.SmsProcessor
import app.db.Campaign
import app.db.OutboundMessage
import app.notify.ProgressStage
import app.notify.SmsNotifier
import com.google.firebase.messaging.FirebaseMessagingService
import dev.torlenor.smsgateway.databases.ZenderDatabase
import dev.torlenor.smsgateway.services.FirebaseService
import dev.torlenor.smsgateway.services.MessageQueueService
import dev.torlenor.smsgateway.services.MessageRequest
import dev.torlenor.smsgateway.sms.receivers.SmsStatusDeliveredReceiver
import dev.torlenor.smsgateway.sms.receivers.SmsStatusSentReceiver
import gateway.GatewayServer
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SendQueueTest.TestRadio::class])
class SendQueueTest {
    /** The phone's radio: Robolectric's own checks run, then every send is kept in order (recipient or PDU uri, sent intent, delivery intent). */
    @Implements(SmsManager::class)
    class TestRadio : ShadowSmsManager() {
        /**
         * Calling super first keeps ShadowSmsManager's own handling. Only then is the send
         * appended to the shared list.
         */
        @Implementation
        override fun sendTextMessage(to: String?, sc: String?, text: String?, sent: PendingIntent?, delivered: PendingIntent?) {
            super.sendTextMessage(to, sc, text, sent, delivered)
            sends += Triple(to, sent, delivered)
        }

        @Implementation
        override fun sendMultimediaMessage(c: Context?, uri: Uri?, url: String?, config: Bundle?, sent: PendingIntent?) {
            super.sendMultimediaMessage(c, uri, url, config, sent)
            // MMS sends have no delivery intent, so the third slot is null. The uri is kept as a
            // string and parsed back by the MMS test.
            sends += Triple(uri.toString(), sent, null)
        }
    }

    companion object {
        /**
         * Lives in the companion because Robolectric creates the shadow instances itself. It is a
         * CopyOnWriteArrayList because the service's threads may append while the test thread
         * reads.
         */
        val sends = CopyOnWriteArrayList<Triple<String?, PendingIntent?, PendingIntent?>>()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val server = GatewayServer(0)

    @Before
    fun setUp() {
        server.start()
        // The hash comes from the server, so report requests carrying it are accepted.
        app.getSharedPreferences("ZenderSession", 0).edit()
            .putString("hash", server.issueHash()).putString("site_url", server.url()).commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        // One active subscription (id 3, slot 0), so the sending code finds a SIM to use.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).buildSubscriptionInfo())
    }

    @After
    fun tearDown() {
        server.stop()
        sends.clear()
        ZenderDatabase.INSTANCE?.close()
        ZenderDatabase.INSTANCE = null
    }

    /**
     * Runs the block on the IO dispatcher with the database as receiver and returns its result.
     * This lets tests call suspend DAO methods directly.
     */
    private fun <T> db(block: suspend ZenderDatabase.() -> T) = runBlocking(Dispatchers.IO) { ZenderDatabase.getInstance(app).block() }

    /**
     * The second field is 100 + id, so message 4 reports as "104:4:…".
     */
    private fun msg(id: Int, campaign: Int, priority: Int) =
        OutboundMessage(id, 100 + id, campaign, 1, "+1555000$id", "text $id", priority, false, "SMS", null)

    /**
     * Polls every 20 ms and fails the test once 15 s have passed without the condition holding.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun runQueue() {
        // Takes the service intent that SmsProcessor or FirebaseService started and runs it. It
        // then waits until the service stops itself, meaning the queue was worked through.
        val service = Robolectric.buildService(MessageQueueService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        await { shadowOf(service).isStoppedBySelf }
    }

    /**
     * Flattens each report to uid:mid:code:status for list comparison.
     */
    private fun reports() = server.reports.map { "${it.uid}:${it.mid}:${it.code}:${it.status}" }

    @Test
    fun queueSendsActiveMessagesByPriorityAndLeavesStoppedCampaignPending() {
        db {
            // Campaign 7 is stored inactive. Message 2 belongs to it and has the top priority 9,
            // yet must stay pending.
            campaignDao().insert(Campaign(0, 7, false))
            smsMessageDao().insert(msg(1, 0, 1))
            smsMessageDao().insert(msg(2, 7, 9))
            smsMessageDao().insert(msg(3, 0, 5))
        }
        SmsProcessor.processQueue(app)
        runQueue()

        // Message 3 (priority 5) goes before message 1 (priority 1), and message 2 is not sent.
        assertEquals(listOf("+15550003", "+15550001"), sends.map { it.first })
        val (_, sent, delivered) = sends[1]
        // Message 1's sent and delivery intents must target the status receivers that handle the
        // radio's results.
        assertEquals(SmsStatusSentReceiver::class.java.name, shadowOf(sent).savedIntent.component!!.className)
        assertEquals(SmsStatusDeliveredReceiver::class.java.name, shadowOf(delivered).savedIntent.component!!.className)

        assertEquals(listOf(2), db { smsMessageDao().getPendingMessages().map { it.id } })
        // Idling lets the throttled progress update post. Notification 2 then shows 100% for the
        // finished batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS))
    }

    @Test
    fun permissionErrorIsReportedWithoutRetryAndNetworkErrorIsRetried() {
        // The service is only created, not started, and serves as the sender's context.
        val sender = RetryingMessageSender(Robolectric.buildService(MessageQueueService::class.java).create().get())
        db { smsMessageDao().insert(msg(4, 0, 1)); smsMessageDao().insert(msg(5, 0, 1)) }
        var calls = 0
        // A SecurityException is not retried: one call, result false, and a PERMISSION_DENIED
        // failure report for message 4.
        val denied = db { sender.sendWithRetry(msg(4, 0, 1), 3) { calls++; throw SecurityException("permission") } }
        assertEquals(false to 1, denied to calls)
        assertEquals(listOf("104:4:PERMISSION_DENIED:failed"), reports())

        calls = 0
        // An IOException on the first call is retried and the second call succeeds. The zero
        // pending count also shows message 4 left the pending set, and no further report is added.
        val retried = db { sender.sendWithRetry(msg(5, 0, 1), 3) { if (++calls == 1) throw IOException("network down"); true } }
        assertEquals(true to 2, retried to calls)
        assertEquals(0, db { smsMessageDao().getPendingMessageCount() })
        assertEquals(1, server.reports.size)

        calls = 0
        // The trigger aborts every UPDATE on SmsMessages. When marking the sent message fails,
        // sendWithRetry throws and does not send again.
        db { smsMessageDao().insert(msg(6, 0, 1)); openHelper.writableDatabase.execSQL("CREATE TRIGGER full BEFORE UPDATE ON SmsMessages BEGIN SELECT RAISE(ABORT, 'disk is full'); END") }
        assertThrows(Exception::class.java) { db { sender.sendWithRetry(msg(6, 0, 1), 3) { calls++; true } } }
        assertEquals(1, calls)
    }

    @Test
    fun throttledProgressDoesNotReplaceALaterShownState() {
        val notifier = SmsNotifier(Robolectric.buildService(MessageQueueService::class.java).create().get())
        // Two SENDING updates arrive back to back, then COMPLETED half a second later. After
        // idling, notification 2 must still show 2 of 2 as 100, so a delayed throttled update did
        // not overwrite the later state.
        SmsNotifier.notifyThrottled(notifier, SmsNotifier.create(0, 2, ProgressStage.SENDING))
        SmsNotifier.notifyThrottled(notifier, SmsNotifier.create(1, 2, ProgressStage.SENDING))
        Thread.sleep(500)
        SmsNotifier.notifyThrottled(notifier, SmsNotifier.create(2, 2, ProgressStage.COMPLETED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS))
    }

    @Test
    fun pushedMmsReachesTheRadioAsContentUriAndItsSentResultReachesServer() {
        server.addAttachment("logo.png", byteArrayOf(7, 8, 9))
        // The attachment path matches the file added above. Pushing a message_request makes
        // FirebaseService fetch this message and start the queue service.
        server.queueMessage(MessageRequest(6, 106, 0, 1, 1, "+15550006", "see", 5, "attachments/logo.png"))
        val push = Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("action", "message_request")
        Robolectric.buildService(FirebaseService::class.java, push).create().startCommand(0, 1)
        // Waits until FirebaseService has started the queue service, so runQueue has an intent to
        // take.
        await { shadowOf(app).peekNextStartedService() != null }
        runQueue()

        val (uri, sent, _) = sends.single()
        // The radio gets a content uri. The PDU read from it begins with the two expected bytes
        // and ends with the attachment's three bytes.
        assertEquals("content", Uri.parse(uri).scheme)
        val pdu = app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
        assertArrayEquals(byteArrayOf(0x8C.toByte(), 0x80.toByte()), pdu.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(7, 8, 9), pdu.copyOfRange(pdu.size - 3, pdu.size))
        // Fires the sent intent with RESULT_OK as the radio would. Idling delivers the broadcast,
        // and the resulting MMS_SENT report is then awaited.
        sent!!.send(app, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        await { server.reports.isNotEmpty() }
        assertEquals(listOf("106:6:MMS_SENT:sent"), reports())
    }
}
