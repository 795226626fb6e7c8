/*
 * Posts JSON over OkHttp on the IO context and hands back the response body as an okio Source,
 * which the caller reads and closes. A system property can send the request to another server.
 * Each call derives a client with its own call timeout.
 */
package pellevan.saykit.attribution

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Source
import pellevan.saykit.util.NetworkError
import kotlin.time.Duration
import kotlin.time.toJavaDuration

internal class NetworkClient {
    private val client = OkHttpClient()

    /**
     * POSTs the JSON and gives the response body; an unsuccessful HTTP status throws NetworkError.
     * The system property saykit.attribution.server (a base URL) replaces the scheme, host and port.
     */
    suspend fun performRequest(url: HttpUrl, timeout: Duration, json: String): Source =
            runWithContext(ServiceLocator.coroutineContexts.io) {
                // Read on every call, so setting or clearing the property takes effect on the next
                // request; a value that is not an HTTP URL makes toHttpUrl throw.
                val server = System.getProperty(SERVER_PROPERTY)?.toHttpUrl()
                val target = server?.let { url.newBuilder().scheme(it.scheme).host(it.host).port(it.port).build() } ?: url
                val request = Request.Builder()
                        .url(target)
                        .post(json.toRequestBody("application/json".toMediaType()))
                        .build()
                // newBuilder shares the connection pool and dispatcher of client, so a per-call
                // timeout opens no new pool.
                val response = client.newBuilder().callTimeout(timeout.toJavaDuration()).build().newCall(request).execute()
                if (!response.isSuccessful) {
                    // Closed here because the caller never receives this response; on success, the
                    // returned source is the caller's to close.
                    response.close()
                    throw NetworkError("HTTP ${response.code} ${response.message}")
                }
                response.body!!.source()
            }

    companion object {
        const val SERVER_PROPERTY = "saykit.attribution.server"
    }
}
