/*
 * Robolectric tests of LinkPrefs, with the in-memory AndroidKeyStore provider registered as the
 * context is made. They expect the device id to be made once and to survive clear, pairing values
 * to be trimmed and read back, and a base URL without https and a host to be refused.
 */
package com.telvoto.link

import android.content.Context
import java.security.Security
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class LinkPrefsTest {
    /**
     * Registering in the field initializer puts the provider in place before any test body uses
     * LinkPrefs, and adding it again under the same name does nothing.
     */
    private val context: Context = RuntimeEnvironment.getApplication().also { Security.addProvider(AndroidKeyStoreProvider()) }

    @Test
    fun deviceIdIsMadeOnceAndKept() {
        val id = LinkPrefs.deviceId(context)
        assertTrue(id, id.matches(Regex("link-\\d+")))
        assertEquals(id, LinkPrefs.deviceId(context))
    }

    @Test
    fun savePairingIsReadBack() {
        assertFalse(LinkPrefs.isPaired(context))
        LinkPrefs.savePairing(context, " https://link.test/ ", " tok ", " u1 ", " act-7 ", " acttok ")
        assertTrue(LinkPrefs.isPaired(context))
        assertEquals("https://link.test", LinkPrefs.baseUrl(context))
        assertEquals("tok", LinkPrefs.deviceToken(context))
        assertEquals("u1", LinkPrefs.userId(context))
        assertEquals("act-7", LinkPrefs.actDeviceId(context))
        assertEquals("acttok", LinkPrefs.actDeviceToken(context))
    }

    @Test
    fun setBaseUrlKeepsHttpsWithAHost() {
        assertEquals("https://link-service.example", LinkPrefs.baseUrl(context))
        LinkPrefs.setBaseUrl(context, "https://link.test/api/")
        assertEquals("https://link.test/api", LinkPrefs.baseUrl(context))
        // Each bad value should leave the last good URL in place: http is refused,
        // "https:/link.test" has no host, and blank text is ignored.
        for (bad in listOf("http://other.test", "https:/link.test", "  ")) {
            LinkPrefs.setBaseUrl(context, bad)
            assertEquals(bad, "https://link.test/api", LinkPrefs.baseUrl(context))
        }
    }

    @Test
    fun setActDeviceIdIsReadBack() {
        LinkPrefs.setActDeviceId(context, " tablet-2 ")
        assertEquals("tablet-2", LinkPrefs.actDeviceId(context))
    }

    @Test
    fun clearDropsAllButTheDeviceId() {
        val id = LinkPrefs.deviceId(context)
        LinkPrefs.savePairing(context, "https://link.test", "tok", "u1", "act-7", "acttok")
        LinkPrefs.clear(context)
        assertFalse(LinkPrefs.isPaired(context))
        assertNull(LinkPrefs.deviceToken(context))
        assertNull(LinkPrefs.userId(context))
        assertNull(LinkPrefs.actDeviceToken(context))
        assertEquals("https://link-service.example", LinkPrefs.baseUrl(context))
        assertEquals(id, LinkPrefs.deviceId(context))
    }

    @Test
    fun savePairingFallsBackAndKeepsTheActToken() {
        LinkPrefs.savePairing(context, "https://link.test", "tok", "u1", actDeviceToken = "acttok")
        // This second pairing uses http, a blank user id and a blank act token. It is expected to
        // fall back to the default URL and to "phone-1", keep the earlier act token, and count as
        // not paired.
        LinkPrefs.savePairing(context, "http://link.test", "tok2", " ", actDeviceToken = " ")
        assertEquals("https://link-service.example", LinkPrefs.baseUrl(context))
        assertEquals("phone-1", LinkPrefs.actDeviceId(context))
        assertEquals("acttok", LinkPrefs.actDeviceToken(context))
        assertFalse(LinkPrefs.isPaired(context))
    }
}
