/*
 * Sends shopping items to a remote service as authenticated JSON POST requests. mergeCartText
 * turns free-form text into line objects through parseLines and posts them as a merge action,
 * while addTrackedItem posts one named item. Both requests are built by openPost, get their body
 * from writeJson, and report success from the status code alone. The companion factory takes the
 * base URL, token and device id from LinkPrefs and returns null until a token has been saved.
 */
package com.telvoto.link

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class GuardianClient(
    private val baseUrl: String,
    private val deviceToken: String,
    private val deviceId: String,
) {
    private fun openPost(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $deviceToken")
            setRequestProperty("Content-Type", "application/json")
            // doOutput must be set before the body can be written; both timeouts are 20 seconds,
            // in milliseconds.
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 20_000
        }

    private fun writeJson(conn: HttpURLConnection, json: JSONObject) {
        // Closing the writer with use flushes the JSON into the request before the status code is
        // read.
        OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
    }

    private fun readBody(conn: HttpURLConnection): String {
        // For a non-2xx status the body is read from the error stream instead of the input stream.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return BufferedReader(InputStreamReader(stream)).use { it.readText() }
    }

    fun mergeCartText(text: String, store: String? = null): Boolean {
        val lines = parseLines(text)
        // If no line survives parsing, this returns false before any connection is opened.
        if (lines.length() == 0) return false
        val conn = openPost(URL("$baseUrl/api/guardian/cart?deviceId=$deviceId"))
        val body = JSONObject().apply {
            put("action", "merge")
            put("lines", lines)
            if (!store.isNullOrBlank()) put("store", store.trim())
        }
        writeJson(conn, body)
        // Reading responseCode sends the request and waits for the reply. Any 2xx counts as
        // success; the body is not read, so the connection is released unread.
        return (conn.responseCode in 200..299).also { conn.disconnect() }
    }

    fun addTrackedItem(name: String, store: String? = null): Boolean {
        val conn = openPost(URL("$baseUrl/api/guardian/items?deviceId=$deviceId"))
        val body = JSONObject().apply {
            put("name", name.trim())
            if (!store.isNullOrBlank()) put("store", store.trim())
        }
        writeJson(conn, body)
        return (conn.responseCode in 200..299).also { conn.disconnect() }
    }

    /** Parses one item per line, with an optional "2x" quantity prefix and an optional "$1.99" price. */
    private fun parseLines(text: String): JSONArray {
        val out = JSONArray()
        // Matches a leading count such as "3x", "3 X" or "3×" and captures only the digits.
        val qtyRegex = Regex("^(\\d+)\\s*[x×]\\s*", RegexOption.IGNORE_CASE)
        for (raw in text.split('\n', '\r')) {
            var s = raw.trim()
            // Skips blank lines and single characters. A CRLF line break also yields an empty
            // piece here.
            if (s.length < 2) continue
            var quantity: Int? = null
            var priceCents: Int? = null

            qtyRegex.find(s)?.let { m ->
                quantity = m.groupValues[1].toIntOrNull()
                s = s.removePrefix(m.value).trim()
            }

            // Example: "2x Milk $3.49" gives quantity 2 and leaves "Milk $3.49". This match then
            // gives 3.49 * 100 rounded to 349 cents and leaves "Milk".
            Regex("\\$\\s*(\\d+(?:\\.\\d{2})?)").find(s)?.let { m ->
                priceCents = m.groupValues[1].toDoubleOrNull()?.let { (it * 100).roundToInt() }
                s = s.replace(m.value, "").trim()
            }

            // This check runs again after stripping. For example, "2x $1.00" leaves an empty name
            // and is dropped.
            if (s.length < 2) continue
            out.put(JSONObject().apply {
                // Names are cut to 120 characters.
                put("name", s.take(120))
                quantity?.let { put("quantity", it) }
                priceCents?.let { put("priceCents", it) }
            })
        }
        return out
    }

    companion object {
        fun fromContext(context: Context): GuardianClient? {
            val token = LinkPrefs.deviceToken(context) ?: return null
            return GuardianClient(LinkPrefs.baseUrl(context), token, LinkPrefs.deviceId(context))
        }
    }
}
