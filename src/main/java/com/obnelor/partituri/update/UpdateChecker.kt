package com.obnelor.partituri.update

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Serverul de actualizări. */
const val UPDATE_HOST = "app-updates.example"
const val VERSION_URL = "https://$UPDATE_HOST/version.json"

private val SHA256_RE = Regex("[0-9a-f]{64}")

private fun JsonObject.str(k: String): String? {
    val p = this[k] as? JsonPrimitive ?: return null
    return if (p.isString) p.content else null
}

/**
 * Parsează version.json; null dacă e malformat/incomplet.
 * Securitate: apkUrl = HTTPS strict, pe [host],
 * fără userinfo (anti host-spoofing prin "https://evil.example@host/..."), și —
 * dacă câmpul sha256 e prezent — hex 64 valid.
 */
fun parseUpdate(json: String, host: String = UPDATE_HOST): UpdateInfo? = try {
    val o = Json.parseToJsonElement(json) as? JsonObject
    // versionCode must be a JSON number: a quoted "5" is rejected, and so are fractions or values
    // outside Int range.
    val code = (o?.get("versionCode") as? JsonPrimitive)?.let { if (it.isString) null else it.intOrNull }
    val name = o?.str("versionName")
    val apk = o?.str("apkUrl")
    // A missing sha256 is allowed and leaves sha null, but a sha256 that is present and null,
    // non-string or not 64 hex characters rejects the whole manifest.
    val hasSha = o != null && "sha256" in o
    // Lowercased first, so uppercase hex passes and is stored lowercase.
    val sha = o?.str("sha256")?.lowercase()
    if (code == null || name == null || apk == null ||
        (hasSha && (sha == null || !sha.matches(SHA256_RE)))
    ) {
        null
    } else {
        val u = URI(apk)
        // A URI with no host has a null host, which never equals host here.
        if (u.scheme == "https" && u.userInfo == null && u.host.equals(host, true)) {
            UpdateInfo(code, name, apk, sha)
        } else {
            null
        }
    }
} catch (_: Exception) {
    null // malformat / wrong types → no update (non-crashing)
}

/** Actualizare doar dacă serverul are versionCode STRICT mai mare decât al local. */
fun isNewer(info: UpdateInfo, currentCode: Int): Boolean = info.versionCode > currentCode

/** GET minimal. Throws pe rețea/timeout/HTTP != 200; cap 64 K caractere. */
suspend fun httpGetText(url: String): String = withContext(Dispatchers.IO) {
    httpGet(URL(url)) { c -> c.inputStream.bufferedReader().use { it.readText().take(65536) } }
}

/** One GET of [url], handed to [read] once it answered 200; throws on network errors and any other status. */
internal inline fun <T> httpGet(url: URL, read: (HttpURLConnection) -> T): T {
    val c = url.openConnection() as HttpURLConnection
    try {
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.useCaches = false
        // refuz redirect-uri
        c.instanceFollowRedirects = false
        // With redirects off, a 3xx reply also throws here.
        if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
        return read(c)
    } finally {
        c.disconnect()
    }
}

/** Versiunea mai nouă, dacă există; null = niciuna / eroare (non-blocant). */
suspend fun checkForUpdate(
    currentCode: Int,
    fetch: suspend (String) -> String = ::httpGetText,
    url: String = VERSION_URL,
): UpdateInfo? = try {
    val info = parseUpdate(fetch(url))
    if (info != null && isNewer(info, currentCode)) info else null
} catch (e: CancellationException) {
    throw e // NU înghițim cancellation
} catch (_: Throwable) {
    null
}
