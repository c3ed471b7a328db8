/*
 * Wraps a JSON mail backend over HTTP: login posts credentials, verifyOtp trades the emailed code
 * for a token, and that token is then sent as a bearer header by fetchStatus, listMessages and
 * fetchMessage. The two private helpers postJson and getJson do all network work and return the
 * parsed reply, or null on any exception. Each public function turns null into a network-error
 * result and reads fields with fallbacks, so callers get values or error strings rather than
 * exceptions. The object keeps no state between calls.
 */
package us.calnonor.app.mail

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the mail API: JSON requests with an optional bearer token.
 * Results are paired as (value, error or message).
 */
object MailApi {

    /** Single inbox row from `GET …/api/mail/messages`. */
    data class MailRow(
        val id: String,
        val subject: String,
        val from: String,
        val date: String,
        @get:JvmName("isSeen") val seen: Boolean,
        val preview: String,
        val messageId: String?,
    )

    /**
     * Failure is marked by a non-null error, and messages is then empty; on success error, message
     * and detail are all null.
     */
    data class ListResult(
        val mailbox: String?,
        val folder: String,
        val messages: List<MailRow>,
        val unseen: Int?,
        val exists: Int?,
        val error: String?,
        val message: String?,
        val detail: String?,
    )

    /** One message from `GET …/api/mail/messages/:id`. */
    data class MailDetail(
        val id: String,
        val subject: String,
        val from: String,
        val to: String,
        val date: String,
        val text: String,
        val html: String?,
        val seen: Boolean,
    )

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    private fun readBody(stream: InputStream): String =
        BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }

    /**
     * Form-style encoding, so a space becomes "+", which a query string reads back as a space.
     */
    private fun encodeQuery(v: String): String =
        URLEncoder.encode(v, StandardCharsets.UTF_8.name())

    /**
     * In a path "+" is literal, so the "+" produced for spaces is turned into %20; a real "+" was
     * already escaped to %2B and is left alone, e.g. "a b+c" becomes "a%20b%2Bc".
     */
    private fun encodePath(v: String): String =
        URLEncoder.encode(v, StandardCharsets.UTF_8.name()).replace("+", "%20")

    /**
     * Any failure, whether a bad URL, a timeout or a non-JSON body making JSONObject throw, is
     * caught and becomes null, which callers report as a network error.
     */
    private fun postJson(url: String, bearer: String?, json: JSONObject): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 25_000
                readTimeout = 25_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (!bearer.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $bearer")
            }
            // The body is written and the writer closed before responseCode is read, since reading
            // the code is what sends the request and waits for the reply.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { w ->
                w.write(json.toString())
            }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream so the server's JSON error still reaches
            // the caller; errorStream can be null, which gives an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { readBody(it) }.orEmpty()
            // An empty reply is replaced by a synthetic failure, e.g. an empty 404 becomes
            // {"ok":false,"error":"http_404"}.
            if (body.isBlank()) JSONObject().put("ok", false).put("error", "http_$code") else JSONObject(body)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success and failure alike; conn stays null if the URL could not be opened.
            conn?.disconnect()
        }
    }

    /**
     * Same flow as postJson without a request body.
     */
    private fun getJson(url: String, bearer: String?): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 25_000
                readTimeout = 25_000
                setRequestProperty("Accept", "application/json")
                if (!bearer.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $bearer")
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { readBody(it) }.orEmpty()
            if (body.isBlank()) JSONObject().put("ok", false).put("error", "http_$code") else JSONObject(body)
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * The email is trimmed but the password is sent as typed; success means the server reports ok,
     * with its message or "OTP sent".
     */
    fun login(apiBase: String, email: String, password: String): Pair<Boolean, String> {
        val payload = JSONObject()
            .put("email", email.trim())
            .put("password", password)
        val j = postJson("$apiBase/api/auth/login", null, payload)
            ?: return false to "Network error"
        if (j.optBoolean("ok", false)) {
            return true to j.optString("message", "OTP sent")
        }
        return false to j.optString("error", "login_failed")
    }

    fun verifyOtp(apiBase: String, email: String, otp: String): Pair<String?, String?> {
        val payload = JSONObject()
            .put("email", email.trim())
            .put("otp", otp.trim())
            .put("purpose", "login")
        val j = postJson("$apiBase/api/auth/otp/verify", null, payload)
            ?: return null to "Network error"
        // Fails only when ok is false and no token came back, so a reply carrying a token is
        // accepted even without ok.
        if (!j.optBoolean("ok", false) && j.optString("token").isBlank()) {
            return null to j.optString("error", "otp_failed")
        }
        val token = j.optString("token", "")
        // Covers an ok reply that has no token.
        if (token.isBlank()) return null to j.optString("error", "no_token")
        return token to null
    }

    /**
     * The reply is returned uninterpreted; null means the request failed.
     */
    fun fetchStatus(apiBase: String, token: String): JSONObject? {
        return getJson("$apiBase/api/mail/status", token)
    }

    fun listMessages(
        apiBase: String,
        token: String,
        folder: String,
        limit: Int,
    ): ListResult {
        // limit is passed through unchecked.
        val q = "folder=${encodeQuery(folder)}&limit=$limit"
        val url = "$apiBase/api/mail/messages?$q"
        val j = getJson(url, token)
            ?: return ListResult(
                mailbox = null,
                folder = folder,
                messages = emptyList(),
                unseen = null,
                exists = null,
                error = "network_error",
                message = "Network error",
                detail = null,
            )
        // Only a reply with ok false and an error key is a failure; other replies are read as a
        // listing.
        if (!j.optBoolean("ok", false) && j.has("error")) {
            return ListResult(
                mailbox = j.optString("mailbox").ifBlank { null },
                folder = folder,
                messages = emptyList(),
                unseen = null,
                exists = null,
                error = j.optString("error", "mail_failed"),
                message = j.optString("message").ifBlank { null },
                detail = j.optString("detail").ifBlank { null },
            )
        }
        val arr = j.optJSONArray("messages") ?: JSONArray()
        val rows = ArrayList<MailRow>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped, so rows can be shorter than the
            // array.
            val o = arr.optJSONObject(i) ?: continue
            rows.add(
                MailRow(
                    id = o.optString("id", ""),
                    subject = o.optString("subject", "(no subject)"),
                    from = o.optString("from", o.optString("fromName", "")),
                    date = o.optString("date", o.optString("internalDate", "")),
                    seen = o.optBoolean("seen", false),
                    preview = o.optString("preview", o.optString("snippet", "")),
                    messageId = o.optString("messageId").ifBlank { null },
                ),
            )
        }
        return ListResult(
            mailbox = j.optString("mailbox").ifBlank { null },
            folder = j.optString("folder", folder),
            messages = rows,
            unseen = if (j.has("unseen") && !j.isNull("unseen")) j.optInt("unseen") else null,
            exists = if (j.has("exists") && !j.isNull("exists")) j.optInt("exists") else null,
            error = null,
            message = null,
            detail = null,
        )
    }

    fun fetchMessage(
        apiBase: String,
        token: String,
        id: String,
        folder: String,
    ): Pair<MailDetail?, String?> {
        // The id is encoded as one path segment, so a "/" in it becomes %2F rather than a new
        // segment.
        val path = encodePath(id)
        val q = "folder=${encodeQuery(folder)}"
        val url = "$apiBase/api/mail/messages/$path?$q"
        val j = getJson(url, token)
            ?: return null to "Network error"
        if (!j.optBoolean("ok", false)) {
            return null to j.optString("error", "open_failed")
        }
        // An ok reply without a message object still fails, with "empty_message".
        val m = j.optJSONObject("message") ?: return null to "empty_message"
        return MailDetail(
            id = m.optString("id", id),
            subject = m.optString("subject", "(no subject)"),
            from = m.optString("from", ""),
            to = m.optString("to", ""),
            date = m.optString("date", ""),
            text = m.optString("text", m.optString("body", "")),
            html = m.optString("html").ifBlank { null },
            seen = m.optBoolean("seen", true),
        ) to null
    }
}
