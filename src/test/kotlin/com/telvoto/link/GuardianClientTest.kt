/*
 * Robolectric tests of GuardianClient against FakeLinkServer, each checking the exact request
 * logged, or that both calls give false on a 500 status.
 */
package com.telvoto.link

import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardianClientTest {
    @get:Rule
    val server = FakeLinkServer()

    /**
     * This is a getter because server.context is only set in the rule's before(), which runs after
     * this instance is built.
     */
    private val client get() = GuardianClient.fromContext(server.context)!!

    @Test
    fun mergeCartTextPostsTheParsedLines() {
        // Expected parsing: "2x Milk $1.99" gives 2 and 199 cents, "3 X Bread $3" gives 300 cents,
        // "2 × Tea" also counts, and "2x $3" with no name is dropped.
        assertTrue(client.mergeCartText("2x Milk \$1.99\r\nEggs\n3 X Bread \$3\r\n2 × Tea\n2x \$3\n", " Co-op "))
        server.assertSent(
            "POST", "/api/guardian/cart",
            """{"action":"merge","lines":[{"name":"Milk","quantity":2,"priceCents":199},{"name":"Eggs"},""" +
                """{"name":"Bread","quantity":3,"priceCents":300},{"name":"Tea","quantity":2}],"store":"Co-op"}""",
        )
    }

    @Test
    fun mergeCartTextLeavesOutABlankStoreAndSendsNoEmptyList() {
        assertFalse(client.mergeCartText("x\n2x \$3\n"))
        assertTrue(client.mergeCartText("Eggs", " "))
        server.assertSent("POST", "/api/guardian/cart", """{"action":"merge","lines":[{"name":"Eggs"}]}""")
    }

    @Test
    fun addTrackedItemPostsTheItem() {
        assertTrue(client.addTrackedItem(" Coffee ", "Co-op"))
        server.assertSent("POST", "/api/guardian/items", """{"name":"Coffee","store":"Co-op"}""")
    }

    @Test
    fun nonSuccessAnswersFail() {
        server.status = 500
        assertFalse(client.mergeCartText("Eggs"))
        assertFalse(client.addTrackedItem("Coffee"))
    }
}
