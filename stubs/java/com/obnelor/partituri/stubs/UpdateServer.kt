/*
 * Stand-in for the update server (https://app-updates.example): a small HTTPS server on this
 * machine that serves the files of one folder (version.json and the APK it names) with a
 * self-signed certificate for app-updates.example. GET of a file gives 200 and its bytes; anything
 * else gives 404. The JVM's hosts file and trust store (set in app/pom.xml) point the app at it.
 */
package com.obnelor.partituri.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(
    private val root: File,
    keyStore: File = File(System.getProperty("update.server.keystore")),
    password: CharArray = "changeit".toCharArray(),
    port: Int = 443,
) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers, null, null) })
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            if (exchange.requestMethod == "GET" && file.isFile && file.path.startsWith(root.canonicalPath + File.separator)) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
