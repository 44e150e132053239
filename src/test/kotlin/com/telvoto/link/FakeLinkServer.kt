/*
 * JUnit rule that before each test starts an HTTPS server on a free localhost port, registers the
 * in-memory keystore provider and saves a pairing that points at that server, then stops the
 * server after the test. Its one handler logs every request as a single line of method, URI,
 * Authorization header and body, then replies with status and answer, which a test may set before
 * calling a client.
 */
package com.telvoto.link

import android.content.Context
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreProvider

/** An HTTPS server on localhost, paired through LinkPrefs, that records requests and answers [answer]. */
class FakeLinkServer : ExternalResource() {
    var status = 200
    var answer = "{}"
    val requests = mutableListOf<String>()
    lateinit var context: Context
    /**
     * Port 0 lets the system pick a free port, and before() reads the real one back from
     * server.address to build the paired URL.
     */
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)

    override fun before() {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")
            // trim drops the space that an empty body leaves at the end, so a GET is logged in the
            // same form that assertSent builds.
            requests.add("${ex.requestMethod} ${ex.requestURI} $auth ${ex.requestBody.readBytes().decodeToString()}".trim())
            val out = answer.toByteArray()
            ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        Security.addProvider(AndroidKeyStoreProvider())
        context = RuntimeEnvironment.getApplication()
        LinkPrefs.savePairing(context, "https://localhost:${server.address.port}/", "tok", "u1")
    }

    override fun after() = server.stop(0)

    /** Checks that the one request was [method] [path] with the device id, the token and [body]. */
    fun assertSent(method: String, path: String, body: String = "") =
        assertEquals(listOf("$method $path?deviceId=${LinkPrefs.deviceId(context)} Bearer tok $body".trim()), requests)
}
