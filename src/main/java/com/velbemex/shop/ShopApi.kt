/*
 * Sends JSON requests to the shop server over HTTPS on the IO dispatcher, sharing one cookie store
 * and one CSRF token across every call. get and post both go through request, which attaches
 * stored cookies, writes any payload as a POST, then saves response cookies and parses the body.
 * POSTs carry the token only after a login call has returned it, and logout clears both the
 * cookies and the token.
 */
package com.velbemex.shop

import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

object ShopApi {
    // The shop.base system property points the app at another server (tests use a local stub).
    private val BASE = System.getProperty("shop.base", "https://shop.example")
    /**
     * Cookies are accepted only from the server that set them, and this one store serves every
     * request in the process.
     */
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    @Volatile private var csrf = ""

    /**
     * The cast throws if the body parses to a JSON array rather than an object.
     */
    suspend fun get(path: String) = request(path) as JSONObject
    suspend fun post(path: String, body: JSONObject) = request(path, body) as JSONObject

    suspend fun request(path: String, payload: JSONObject? = null): Any = withContext(Dispatchers.IO) {
        val connection = URL(BASE + path).openConnection() as HttpsURLConnection
        val uri = connection.url.toURI()
        try {
            connection.apply {
                // Redirects are not followed, so any 3xx status lands in the error branch below.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                cookies.get(uri, emptyMap()).forEach { (name, values) ->
                    setRequestProperty(name, values.joinToString("; "))
                }
                if (payload != null) {
                    if (csrf.isNotBlank()) setRequestProperty("X-CSRF-Token", csrf)
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Origin", BASE)
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(payload.toString().toByteArray()) }
                }
            }
            val status = connection.responseCode
            // Cookies are stored before the status check, so failed responses still update the
            // session.
            cookies.put(uri, connection.headerFields)
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or malformed body becomes null and counts as a failure even on a 2xx
            // status.
            val value = runCatching { JSONTokener(text).nextValue() }.getOrNull()
            if (status !in 200..299 || value == null) {
                // The server's error field becomes the message when present; otherwise the message
                // names the HTTP status.
                val message = (value as? JSONObject)?.optString("error").orEmpty()
                throw IllegalStateException(message.ifBlank { "The shop could not complete the request (HTTP $status)." })
            }
            // Login responses carry the CSRF token required for later POST requests
            if (path == "/api/customer/login" || path == "/api/customer/phone-login/verify") {
                csrf = (value as JSONObject).optString("csrf")
            } else if (path == "/api/customer/logout") {
                cookies.cookieStore.removeAll()
                csrf = ""
            }
            value
        } finally {
            connection.disconnect()
        }
    }
}
