/*
 * Keeps the link client's pairing and connection settings in encrypted shared preferences. Every
 * accessor opens the store through prefs, which builds an AES-256 master key and the encrypted
 * file on each call. savePairing writes the base URL, token, user id and target device id in one
 * edit, and isPaired checks the token and user id that it wrote. A per-install device id is
 * created on first use and kept across clear. Base URLs pass through sanitizeBaseUrl, so only
 * HTTPS addresses with a host are stored.
 */
package com.telvoto.link

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.Locale

object LinkPrefs {
    private const val FILE = "nima_link_secure"

    /**
     * Keys are encrypted with AES256-SIV, which is deterministic, so a key can be looked up.
     * Values use AES256-GCM.
     */
    private fun prefs(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            FILE,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    fun deviceId(context: Context): String {
        val prefs = prefs(context)
        val existing = prefs.getString("device_id", null)
        if (!existing.isNullOrBlank()) return existing
        // The id is based on the first 16 characters of ANDROID_ID. If that is null, the current
        // epoch milliseconds are used instead. The id is saved, so later calls return the same
        // value.
        val generated = "link-${Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.take(16) ?: System.currentTimeMillis()}"
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    fun baseUrl(context: Context): String =
        prefs(context).getString("base_url", "https://link-service.example")
            ?: "https://link-service.example"

    /** Only HTTPS URLs are accepted. */
    fun setBaseUrl(context: Context, url: String) {
        // An invalid or non-HTTPS URL is ignored without error, and the stored value stays as it
        // was.
        val trimmed = sanitizeBaseUrl(url) ?: return
        prefs(context).edit().putString("base_url", trimmed).apply()
    }

    fun deviceToken(context: Context): String? =
        prefs(context).getString("device_token", null)

    fun actDeviceToken(context: Context): String? =
        prefs(context).getString("act_device_token", null)

    fun userId(context: Context): String? =
        prefs(context).getString("user_id", null)

    /**
     * A pairing counts only when both the token and the user id are non-blank.
     */
    fun isPaired(context: Context) =
        !deviceToken(context).isNullOrBlank() && !userId(context).isNullOrBlank()

    fun savePairing(
        context: Context,
        baseUrl: String,
        deviceToken: String,
        userId: String,
        actDeviceId: String? = null,
        actDeviceToken: String? = null,
    ) {
        // If the given URL fails sanitizing, the default base URL is stored in its place.
        val safeBase = sanitizeBaseUrl(baseUrl) ?: "https://link-service.example"
        val targetId = actDeviceId?.trim()?.takeIf { it.isNotBlank() }
            ?: "phone-1".trim().takeIf { it.isNotBlank() }
            ?: deviceId(context)
        prefs(context).edit()
            .putString("base_url", safeBase)
            .putString("device_token", deviceToken.trim())
            .putString("user_id", userId.trim())
            .putString("act_device_id", targetId)
            .apply {
                // A blank or missing act token is not written, so any act token saved earlier
                // stays in place.
                actDeviceToken?.trim()?.takeIf { it.isNotBlank() }?.let {
                    putString("act_device_token", it)
                }
            }
            .apply()
    }

    /** HTTPS only; the URL must have a host. */
    private fun sanitizeBaseUrl(raw: String): String? {
        // One trailing slash is removed, so callers can append "/api/..." paths directly.
        val trimmed = raw.trim().removeSuffix("/")
        if (trimmed.isBlank()) return null
        val uri = try {
            Uri.parse(trimmed)
        } catch (_: Exception) {
            return null
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (uri.host == null) return null
        if (scheme != "https") return null
        return trimmed
    }

    fun actDeviceId(context: Context): String {
        // A stored id that is blank after trimming is treated as absent.
        return prefs(context).getString("act_device_id", null)?.trim()?.takeIf { it.isNotBlank() }
            ?: "phone-1".trim().takeIf { it.isNotEmpty() }
            ?: deviceId(context)
    }

    fun setActDeviceId(context: Context, id: String) {
        prefs(context).edit().putString("act_device_id", id.trim()).apply()
    }

    fun clear(context: Context) {
        val id = deviceId(context)
        // Clears every setting and then puts the device id back, so the install keeps the same id
        // after unpairing.
        prefs(context).edit().clear().putString("device_id", id).apply()
    }
}
