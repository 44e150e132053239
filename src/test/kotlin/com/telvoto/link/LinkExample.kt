/*
 * A manual run of both clients against stubs/LinkService.java at its defaults. It pairs, pings,
 * reports notifications, posts an inbound text, acks each outbox item, then merges a cart and
 * tracks an item, printing each result rather than asserting.
 */
package com.telvoto.link

import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreProvider

/** The library as an app uses it, against the stand-in link service (see the README). */
@RunWith(RobolectricTestRunner::class)
class LinkExample {
    @Test
    fun run() {
        Security.addProvider(AndroidKeyStoreProvider())
        val context = RuntimeEnvironment.getApplication()
        LinkPrefs.savePairing(context, "https://localhost:8443", "dev-token", "user-1")
        val sms = SmsLinkClient.fromContext(context)!!
        println("ping: ${sms.ping()}")
        println("notifications reported: ${sms.reportNotificationsEnabled(true)}")
        println("inbound: ${sms.postInbound("+15550199", "Are you home?")}")
        val items = sms.pollOutbox()
        println("outbox: $items")
        items.forEach { println("ack ${it.id}: ${sms.ackOutbox(it.id)}") }
        // This poll is expected to list fewer items, since the service hides any item that
        // ackOutbox gave a status.
        println("outbox after acks: ${sms.pollOutbox()}")
        val guardian = GuardianClient.fromContext(context)!!
        println("cart merged: ${guardian.mergeCartText("2x Milk \$1.99\nBread \$3\n3 x Eggs", "Co-op")}")
        println("item tracked: ${guardian.addTrackedItem("Coffee", "Co-op")}")
    }
}
