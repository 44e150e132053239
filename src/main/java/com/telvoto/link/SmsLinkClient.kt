package com.telvoto.link

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thin HTTP client for the SMS-Link device gateway endpoints.
 *
 * Each method POSTs/GETs JSON and checks the response status.
 */
class SmsLinkClient(
  private val baseUrl: String,
  private val deviceToken: String,
  private val deviceId: String,
) {

  /** Report an inbound message. Returns the parsed server response on 2xx. */
  fun postInbound(from: String, body: String): InboundResult? {
    val url = URL("$baseUrl/api/sms/inbound?deviceId=$deviceId")
    val conn = openPost(url)
    val payload = JSONObject().put("from", from).put("body", body)
    writeJson(conn, payload)
    val code = conn.responseCode
    if (code !in 200..299) { conn.disconnect(); return null }
    val resp = JSONObject(readBody(conn))
    return InboundResult(
      id = resp.getString("id"),
      action = resp.getString("action"),
      reply = if (!resp.isNull("reply")) resp.optString("reply", "") else null,
    )
  }

  /** Poll the device outbox for pending SMS items. */
  fun pollOutbox(): List<OutboxItem> {
    val url = URL("$baseUrl/api/sms/outbox?deviceId=$deviceId")
    val conn = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      setRequestProperty("Authorization", "Bearer $deviceToken")
      connectTimeout = 15000
      readTimeout = 15000
    }
    val code = conn.responseCode
    if (code !in 200..299) { conn.disconnect(); return emptyList() }
    val resp = JSONObject(readBody(conn))
    // A 2xx without an items array counts as an empty outbox.
    val arr = resp.optJSONArray("items") ?: return emptyList()
    val out = mutableListOf<OutboxItem>()
    for (i in 0 until arr.length()) {
      val o = arr.getJSONObject(i)
      // A missing id, toContact or body throws, failing the whole poll rather than skipping that
      // item.
      out.add(OutboxItem(id = o.getString("id"), toContact = o.getString("toContact"), body = o.getString("body")))
    }
    return out
  }

  /** Acknowledge that an outbox item was sent. Returns success flag. */
  fun ackOutbox(id: String, status: String = "sent"): Boolean {
    // Same path as pollOutbox; only the POST method marks this as an acknowledgement.
    val url = URL("$baseUrl/api/sms/outbox?deviceId=$deviceId")
    val conn = openPost(url)
    writeJson(conn, JSONObject().put("id", id).put("status", status))
    return (conn.responseCode in 200..299).also { conn.disconnect() }
  }

  /** Report whether notifications are enabled on this device. Returns success flag. */
  fun reportNotificationsEnabled(enabled: Boolean): Boolean {
    // Shares the ping path; POST reports state while GET in ping only checks health.
    val url = URL("$baseUrl/api/sms/device/ping?deviceId=$deviceId")
    val conn = openPost(url)
    writeJson(conn, JSONObject().put("notificationsEnabled", enabled))
    return (conn.responseCode in 200..299).also { conn.disconnect() }
  }

  /** Lightweight health/auth check; returns user info or null on failure. */
  fun ping(): PingResult? {
    val url = URL("$baseUrl/api/sms/device/ping?deviceId=$deviceId")
    val conn = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      setRequestProperty("Authorization", "Bearer $deviceToken")
      connectTimeout = 10000
      readTimeout = 10000
    }
    val code = conn.responseCode
    if (code !in 200..299) { conn.disconnect(); return null }
    val resp = JSONObject(readBody(conn))
    // Missing fields fall back to ok=false and an empty userId instead of throwing.
    return PingResult(ok = resp.optBoolean("ok", false), userId = resp.optString("userId", ""))
  }

  private fun openPost(url: URL): HttpURLConnection {
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Authorization", "Bearer $deviceToken")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    conn.connectTimeout = 20000
    conn.readTimeout = 20000
    return conn
  }

  private fun writeJson(conn: HttpURLConnection, json: JSONObject) {
    // Closing the writer finishes the request body, which must happen before responseCode is read
    // or the POST goes out empty.
    OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
  }

  private fun readBody(conn: HttpURLConnection): String {
    // Callers only read after a 2xx, so the error-stream branch is not reached from them;
    // responseCode is cached by the connection, so rereading it sends no new request.
    val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
    return BufferedReader(InputStreamReader(stream)).use { it.readText() }
  }

  data class InboundResult(val id: String, val action: String, val reply: String?)
  data class OutboxItem(val id: String, val toContact: String, val body: String)
  data class PingResult(val ok: Boolean, val userId: String)

  companion object {
    /** Build a client from saved [LinkPrefs]. Returns null if no device token is stored. */
    fun fromContext(context: Context): SmsLinkClient? {
      // No stored token means no client, since every request needs the bearer header.
      val token = LinkPrefs.deviceToken(context) ?: return null
      return SmsLinkClient(LinkPrefs.baseUrl(context), token, LinkPrefs.deviceId(context))
    }
  }
}
