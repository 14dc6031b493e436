/*
 * Tests SmsReceiver by broadcasting hand-built SMS PDUs and checking three results:
 * ReceivedMessages rows, inserts into the content resolver's inbox, and the requests GatewayServer
 * received. setUp stores a session and maps subscription 7 to slot index 1; rows for that
 * subscription carry simSlot 2. receive joins the coroutines the receiver started, bounded by a
 * timeout, so checks run after its work ends.
 */
package dev.torlenor.smsgateway.sms.receivers

import android.content.Intent
import android.provider.Settings
import android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION
import android.telephony.SubscriptionManager
import dev.torlenor.smsgateway.databases.ZenderDatabase
import dev.torlenor.smsgateway.services.ReceivedRequest
import gateway.GatewayServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ReceiveSmsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ZenderSession", 0)
    private val server = GatewayServer(0)
    /**
     * Issued before start and kept, because the expected ReceivedRequest values carry this same
     * hash.
     */
    private val hash = server.issueHash()

    @Before
    fun setUp() {
        server.start()
        prefs.edit().putString("hash", hash).putString("site_url", server.url()).commit()
        Settings.Secure.putString(app.contentResolver, "android_id", "dev1")
        // subscription 7 sits in slot index 1: SIM 2
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo()
        )
    }

    @After
    fun tearDown() {
        server.stop()
        ZenderDatabase.INSTANCE?.close()
        ZenderDatabase.INSTANCE = null
    }

    /** A 3gpp SMS-DELIVER PDU (no SMSC) in GSM 7-bit, with a concatenation header when [part] is given. */
    private fun pdu(sender: String, text: String, part: Int? = null): ByteArray {
        val udh = part?.let { byteArrayOf(5, 0, 3, 42, 2, it.toByte()) } ?: ByteArray(0)
        // Zero septets pad the header to a septet boundary. A 6-byte header is 48 bits, (48 + 6) /
        // 7 = 7 septets. Characters are used as their codes, which holds for the letters, spaces
        // and commas used here.
        val septets = IntArray((udh.size * 8 + 6) / 7).toList() + text.map { it.code }
        // Packed length is ceil(septets × 7 / 8). For "Hello", 5 septets make 35 bits, (35 + 7) /
        // 8 = 5 bytes.
        val ud = ByteArray((septets.size * 7 + 7) / 8)
        // Bit b of septet i goes to overall bit i × 7 + b, filling each byte from its low bit
        // upward.
        septets.forEachIndexed { i, s ->
            for (b in 0..6) if (s shr b and 1 == 1) (i * 7 + b).let { ud[it / 8] = (ud[it / 8].toInt() or (1 shl it % 8)).toByte() }
        }
        // The header overwrites the leading bytes, which the zero padding septets left empty.
        udh.copyInto(ud)
        // Swaps each digit pair, padding with F. "5551111" becomes "5551111F", then 55 15 11 F1.
        // With an even number of digits, the lone "F" chunk is filtered out.
        val oa = (sender + "F").chunked(2).filter { it.length == 2 }.map { "${it[1]}${it[0]}".toInt(16).toByte() }
        // The user-data length counts septets, padding included, not bytes.
        return byteArrayOf(0, if (part == null) 0x04 else 0x44, sender.length.toByte(), 0x81.toByte()) + oa +
            byteArrayOf(0, 0, 0x42, 0x10, 0x51, 0x21, 0, 0, 0, septets.size.toByte()) + ud
    }

    /** Broadcasts the PDUs as the platform does and waits (bounded) for the receiver's work. */
    private fun receive(vararg pdus: ByteArray) {
        // Subscription 7 is the one setUp placed in slot index 1.
        val intent = Intent(SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf(*pdus)).putExtra("format", "3gpp").putExtra("subscription", 7)
        app.sendBroadcast(intent)
        // Delivers the broadcast so onReceive runs before the receiver's jobs are looked up.
        ShadowLooper.idleMainLooper()
        runBlocking {
            withTimeout(10_000) {
                // Joins only the children present now; the 10 s timeout makes a hang fail the test
                // instead of blocking.
                shadowOf(app).getReceiversForIntent(intent).forEach { (it as SmsReceiver).scope.coroutineContext.job.children.toList().joinAll() }
            }
        }
    }

    /**
     * Each row becomes "id senderNumber messageContent simSlot isSynced", e.g. "1 5551111 Hello 2
     * 1".
     */
    private fun rows() = runBlocking(Dispatchers.IO) {
        ZenderDatabase.getInstance(app).openHelper.readableDatabase
            .query("SELECT id, senderNumber, messageContent, simSlot, isSynced FROM ReceivedMessages ORDER BY id").use { c ->
                generateSequence { if (c.moveToNext()) (0..4).joinToString(" ") { c.getString(it) } else null }.toList()
            }
    }

    /**
     * Lists the inserts recorded by the shadow content resolver as "address: body".
     */
    private fun inbox() = shadowOf(app.contentResolver).insertStatements.map { it.contentValues.getAsString("address") + ": " + it.contentValues.getAsString("body") }

    @Test
    fun singleAndTwoPartSmsAreStoredWrittenToInboxAndSynced() {
        receive(pdu("5551111", "Hello"))
        // The two parts of one concatenated message must come out as a single row, inbox entry and
        // request.
        receive(pdu("5552222", "Part one, ", 1), pdu("5552222", "part two", 2))
        assertEquals(listOf("1 5551111 Hello 2 1", "2 5552222 Part one, part two 2 1"), rows())
        assertEquals(listOf("5551111: Hello", "5552222: Part one, part two"), inbox())
        assertEquals(
            listOf(
                ReceivedRequest(hash, "dev1", 2, 1, "5551111", "Hello", ""),
                ReceivedRequest(hash, "dev1", 2, 2, "5552222", "Part one, part two", "")
            ),
            server.received
        )
    }

    @Test
    fun smsDisabledOrReceivingOffDoesNothing() {
        prefs.edit().putBoolean("sms_enabled", false).commit()
        receive(pdu("5551111", "Hello"))
        // Each condition is tested alone: first sms_enabled false, then receiving set to 2.
        prefs.edit().putBoolean("sms_enabled", true).putInt("receive_sms", 2).commit()
        receive(pdu("5551111", "Hello"))
        assertEquals(emptyList<String>(), rows())
        assertEquals(emptyList<String>(), inbox())
        assertEquals(0, server.received.size)
    }

    @Test
    fun serverDownOrRefusingLeavesRowUnsynced() {
        val down = GatewayServer(0)
        down.start()
        prefs.edit().putString("site_url", down.url()).commit()
        // Starting and then stopping a server yields a URL that refuses connections.
        down.stop()
        receive(pdu("5551111", "Hello"))
        // A hash the server doesn't know is refused; in both cases the row stays stored with
        // isSynced 0.
        prefs.edit().putString("site_url", server.url()).putString("hash", "unknown").commit()
        receive(pdu("5552222", "Hi"))
        assertEquals(listOf("1 5551111 Hello 2 0", "2 5552222 Hi 2 0"), rows())
        assertEquals(0, server.received.size)
    }
}
