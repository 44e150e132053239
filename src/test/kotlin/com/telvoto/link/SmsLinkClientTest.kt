/*
 * Robolectric tests of SmsLinkClient against FakeLinkServer. Each test sets the canned answer,
 * calls one client method, and checks both the parsed result and the exact request logged. On a
 * 401 status, or on a success answer with null or missing fields, the tests expect null, false or
 * an empty list rather than an exception.
 */
package com.telvoto.link

import com.telvoto.link.SmsLinkClient.InboundResult
import com.telvoto.link.SmsLinkClient.OutboxItem
import com.telvoto.link.SmsLinkClient.PingResult
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsLinkClientTest {
    @get:Rule
    val server = FakeLinkServer()

    /**
     * This is a getter, so the client is built only after the rule's before() has set
     * server.context and saved the pairing.
     */
    private val client get() = SmsLinkClient.fromContext(server.context)!!

    @Test
    fun postInboundReturnsTheServiceAnswer() {
        server.answer = """{"id":"in-1","action":"reply","reply":"ok"}"""
        assertEquals(InboundResult("in-1", "reply", "ok"), client.postInbound("+1", "hi"))
        server.assertSent("POST", "/api/sms/inbound", """{"from":"+1","body":"hi"}""")
    }

    @Test
    fun pollOutboxListsThePendingItems() {
        server.answer = """{"items":[{"id":"o1","toContact":"+1","body":"a"},{"id":"o2","toContact":"+2","body":"b"}]}"""
        assertEquals(listOf(OutboxItem("o1", "+1", "a"), OutboxItem("o2", "+2", "b")), client.pollOutbox())
        // With no body argument, the logged line holds only the method, path, device id and token.
        server.assertSent("GET", "/api/sms/outbox")
    }

    @Test
    fun ackOutboxMarksTheItemSent() {
        assertTrue(client.ackOutbox("o1"))
        server.assertSent("POST", "/api/sms/outbox", """{"id":"o1","status":"sent"}""")
    }

    @Test
    fun reportNotificationsEnabledPostsTheState() {
        assertTrue(client.reportNotificationsEnabled(false))
        server.assertSent("POST", "/api/sms/device/ping", """{"notificationsEnabled":false}""")
    }

    @Test
    fun pingReturnsTheUser() {
        server.answer = """{"ok":true,"userId":"u1"}"""
        assertEquals(PingResult(true, "u1"), client.ping())
        server.assertSent("GET", "/api/sms/device/ping")
    }

    @Test
    fun noClientWithoutADeviceToken() {
        // Clearing drops the device token, so both factories are expected to give null.
        LinkPrefs.clear(server.context)
        assertNull(SmsLinkClient.fromContext(server.context))
        assertNull(GuardianClient.fromContext(server.context))
    }

    @Test
    fun nonSuccessAnswersFail() {
        server.status = 401
        assertNull(client.postInbound("+1", "a"))
        assertEquals(emptyList<OutboxItem>(), client.pollOutbox())
        assertFalse(client.ackOutbox("o1"))
        assertFalse(client.reportNotificationsEnabled(true))
        assertNull(client.ping())
    }

    @Test
    fun missingPartsOfASuccessAnswer() {
        server.answer = """{"id":"in-2","action":"stored","reply":null}"""
        // A JSON null reply is expected to become a Kotlin null rather than the text "null".
        assertNull(client.postInbound("+1", "a")!!.reply)
        server.answer = "{}"
        assertEquals(emptyList<OutboxItem>(), client.pollOutbox())
    }
}
