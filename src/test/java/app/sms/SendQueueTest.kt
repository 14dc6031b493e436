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
import app.core.SmsProcessor
import app.db.Campaign
import app.db.OutboundMessage
import dev.torlenor.smsgateway.databases.ZenderDatabase
import dev.torlenor.smsgateway.mms.receivers.MmsSentReceiver
import dev.torlenor.smsgateway.services.MessageQueueService
import dev.torlenor.smsgateway.sms.receivers.SmsStatusDeliveredReceiver
import dev.torlenor.smsgateway.sms.receivers.SmsStatusSentReceiver
import gateway.GatewayServer
import java.io.File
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SendQueueTest.RecordingSmsManager::class])
class SendQueueTest {
    /** The device's SMS service: keeps every send in order (recipient or PDU uri, sent intent, delivery intent). */
    @Implements(SmsManager::class)
    class RecordingSmsManager {
        @Implementation
        fun divideMessage(text: String?) = arrayListOf(text)

        @Implementation
        fun sendTextMessage(to: String?, sc: String?, text: String?, sent: PendingIntent?, delivered: PendingIntent?) {
            sends += Triple(to, sent, delivered)
        }

        @Implementation
        fun sendMultimediaMessage(c: Context?, uri: Uri?, url: String?, config: Bundle?, sent: PendingIntent?) {
            sends += Triple(uri.toString(), sent, null)
        }

        /** A fresh manager each time: the framework's cached default keeps the shadow of the test that made it. */
        companion object {
            @JvmStatic @Implementation
            fun getDefault(): SmsManager = ReflectionHelpers.callConstructor(SmsManager::class.java,
                ReflectionHelpers.ClassParameter.from(Context::class.java, null), ReflectionHelpers.ClassParameter.from(Int::class.java, 1))
        }
    }

    companion object {
        val sends = CopyOnWriteArrayList<Triple<String?, PendingIntent?, PendingIntent?>>()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val server = GatewayServer(0)

    @Before
    fun setUp() {
        server.start()
        app.getSharedPreferences("ZenderSession", 0).edit()
            .putString("hash", server.issueHash()).putString("site_url", server.url()).commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
    }

    @After
    fun tearDown() {
        server.stop()
        sends.clear()
        ZenderDatabase.INSTANCE?.close()
        ZenderDatabase.INSTANCE = null
    }

    private fun <T> db(block: suspend ZenderDatabase.() -> T) = runBlocking(Dispatchers.IO) { ZenderDatabase.getInstance(app).block() }

    private fun msg(id: Int, campaign: Int, priority: Int, type: String = "SMS", attachment: String? = null) =
        OutboundMessage(id, 100 + id, campaign, 1, "+1555000$id", "text $id", priority, false, type, attachment)

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun reports() = server.reports.map { "${it.uid}:${it.mid}:${it.code}:${it.status}" }

    @Test
    fun queueSendsActiveMessagesByPriorityAndLeavesStoppedCampaignPending() {
        server.addAttachment("a.png", byteArrayOf(7, 8, 9))
        db {
            campaignDao().insert(Campaign(0, 7, false))
            smsMessageDao().insert(msg(1, 0, 1))
            smsMessageDao().insert(msg(2, 7, 9))
            smsMessageDao().insert(msg(3, 0, 5, "MMS", "attachments/a.png"))
        }
        SmsProcessor.processQueue(app)
        val service = Robolectric.buildService(MessageQueueService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        await { shadowOf(service).isStoppedBySelf }

        assertEquals(2, sends.size)
        val (uri, mmsSent, _) = sends[0]
        val pdu = File(Uri.parse(uri).path!!).readBytes()
        assertEquals(0x8C.toByte(), pdu[0])
        assertArrayEquals(byteArrayOf(7, 8, 9), pdu.copyOfRange(pdu.size - 3, pdu.size))
        val mmsIntent = shadowOf(mmsSent).savedIntent
        assertEquals(MmsSentReceiver::class.java.name, mmsIntent.component!!.className)
        assertEquals(listOf(103, 3), listOf(mmsIntent.getIntExtra("EXTRA_UID", 0), mmsIntent.getIntExtra("EXTRA_MID", 0)))
        val (to, sent, delivered) = sends[1]
        assertEquals("+15550001", to)
        assertEquals(SmsStatusSentReceiver::class.java.name, shadowOf(sent).savedIntent.component!!.className)
        assertEquals(SmsStatusDeliveredReceiver::class.java.name, shadowOf(delivered).savedIntent.component!!.className)

        assertEquals(listOf(2), db { smsMessageDao().getPendingMessages().map { it.id } })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS))
    }

    @Test
    fun permissionErrorIsReportedWithoutRetryAndNetworkErrorIsRetried() {
        val sender = RetryingMessageSender(Robolectric.buildService(MessageQueueService::class.java).create().get())
        db { smsMessageDao().insert(msg(4, 0, 1)); smsMessageDao().insert(msg(5, 0, 1)) }
        var calls = 0
        val denied = db { sender.sendWithRetry(msg(4, 0, 1), 3) { calls++; throw SecurityException("permission") } }
        assertEquals(false to 1, denied to calls)
        assertEquals(listOf("104:4:PERMISSION_DENIED:failed"), reports())

        calls = 0
        val retried = db { sender.sendWithRetry(msg(5, 0, 1), 3) { if (++calls == 1) throw IOException("network down"); true } }
        assertEquals(true to 2, retried to calls)
        assertEquals(0, db { smsMessageDao().getPendingMessageCount() })
        assertEquals(1, server.reports.size)
    }

    @Test
    fun mmsSentResultReachesServerAndMarksRowProcessed() {
        db { smsMessageDao().insert(msg(6, 0, 1, "MMS", "x")) }
        val intent = Intent(app, MmsSentReceiver::class.java).putExtra("EXTRA_UID", 106).putExtra("EXTRA_MID", 6)
        app.sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        await { db { smsMessageDao().getPendingMessageCount() } == 0 }
        assertEquals(listOf("106:6:MMS_SENT:sent"), reports())
    }
}
