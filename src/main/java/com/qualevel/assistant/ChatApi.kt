/*
 * Sends one non-streaming chat completion request on a background thread and reports the outcome
 * to a Callback, either as onReply with the parsed fields or as onError with a message. chat
 * queues a job that calls once up to three times, and it pauses before another attempt only when
 * isRetryable accepts the failure. once builds the POST and reads the body even for error
 * statuses. It parses that body as one JSON object and, if that fails, as data: lines. The
 * executor has a single thread, so concurrent chat calls run in submission order and every
 * callback fires on that thread.
 */
package com.qualevel.assistant

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 调用 OpenAI 兼容的 /chat/completions 接口（非流式），对可重试的错误自动重试。
 * 响应不是完整 JSON 时按 SSE 的 data: 行逐段拼接。
 */
object ChatApi {
    /**
     * This single worker is not shut down anywhere in this object, so jobs queue behind one
     * another.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * This counts extra attempts: the loop over 0..MAX_RETRY gives three tries in total.
     */
    private const val MAX_RETRY = 2
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 60_000
    /**
     * It extends IOException, so isRetryable must test for it before the generic IOException
     * branch. Otherwise 4xx replies would be retried.
     */
    private class HttpStatusException(val status: Int, val body: String) :
        IOException("HTTP $status · $body")

    /**
     * sources and images hold JSON array text or an empty string. raw is filled only when neither
     * content nor think was found.
     */
    data class Reply(val content: String, val think: String, val raw: String, val sources: String, val images: String)

    interface Callback {
        @Throws(JSONException::class)
        fun onReply(content: String, think: String, raw: String, sources: String, images: String)
        fun onError(message: String)
    }

    fun chat(
        base: String,
        model: String,
        messages: JSONArray,
        key: String,
        temperature: Double,
        forceSearch: Boolean,
        searchAuto: Boolean,
        cb: Callback,
    ) {
        io.execute {
            var lastErr: Throwable? = null
            for (i in 0..MAX_RETRY) {
                try {
                    val r = once(base, model, messages, key, temperature, forceSearch, searchAuto)
                    // onReply runs inside the try, so an exception it throws is caught like a
                    // request failure and may cause the request to be sent again.
                    cb.onReply(r.content, r.think, r.raw, r.sources, r.images)
                    return@execute
                } catch (e: Throwable) {
                    lastErr = e
                    // Backoff grows linearly: 600 ms after the first failure and 1200 ms after the
                    // second. A third failure, or any non-retryable one, ends the loop.
                    if (i < MAX_RETRY && isRetryable(e)) {
                        // An interrupt only cuts the pause short, and the next attempt still runs.
                        try { Thread.sleep((i + 1) * 600L) } catch (ignored: InterruptedException) {}
                    } else break
                }
            }
            // The message falls back from the exception message to its class name, then to fixed
            // text when lastErr is null.
            cb.onError(lastErr?.message ?: lastErr?.javaClass?.simpleName ?: "终端接口调用失败")
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun once(
        base: String,
        model: String,
        messages: JSONArray,
        key: String,
        temperature: Double,
        forceSearch: Boolean,
        searchAuto: Boolean,
    ): Reply {
        var b = base.trim()
        // Trailing slashes are removed so the path joins cleanly, e.g. "x/v1//" becomes
        // "x/v1/chat/completions".
        while (b.endsWith("/")) b = b.removeSuffix("/")
        val conn = (URL("$b/chat/completions").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            // An empty key sends no Authorization header.
            if (key.isNotEmpty()) setRequestProperty("Authorization", "Bearer $key")
        }
        try {
            val body = JSONObject()
                .put("model", model)
                .put("messages", messages)
                .put("stream", false)
                .put("temperature", temperature)
                .put("forceSearch", forceSearch)
                .put("searchAuto", searchAuto)
                .toString().toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(body) }

            val code = conn.responseCode
            // Error bodies are read as well, so a 4xx or 5xx reply that still carries content
            // returns as a normal Reply. A null errorStream yields an empty raw.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            var content = ""
            var think = ""
            var sources: JSONArray? = null
            var images: JSONArray? = null
            var parsed = false

            // Any parse failure is swallowed; parsed stays false and the data:-line path takes
            // over.
            try {
                val obj = JSONObject(raw)
                val choices = obj.optJSONArray("choices")
                if (choices != null) {
                    val msg = choices.optJSONObject(0)?.optJSONObject("message")
                    if (msg != null) {
                        content = msg.optString("content", "")
                        // The lookup prefers thinking, then reasoning, then reasoning_content.
                        think = msg.optString("thinking", msg.optString("reasoning", msg.optString("reasoning_content", "")))
                        // Empty arrays are treated as absent, so they later serialize to an empty
                        // string.
                        sources = msg.optJSONArray("sources")?.let { if (it.length() > 0) it else null }
                        images = msg.optJSONArray("images")?.let { if (it.length() > 0) it else null }
                        parsed = true
                    }
                }
            } catch (ignored: Exception) {
            }

            if (!parsed) {
                // Each data: payload is parsed on its own. content and think are appended across
                // lines, while sources and images are replaced by the latest non-empty array.
                // [DONE] and malformed lines are skipped.
                for (part in raw.lines()) {
                    val line = part.trim()
                    if (!line.startsWith("data:")) continue
                    val payload = line.removePrefix("data:").trim()
                    if (payload == "[DONE]") continue
                    try {
                        val j = JSONObject(payload)
                        val choiceArr = j.optJSONArray("choices")
                        val choice0 = choiceArr?.optJSONObject(0)
                        val delta = choice0?.optJSONObject("delta")
                        val msgObj = choice0?.optJSONObject("message")
                        // optString does not return null, so whenever a delta exists its value is
                        // used and message is ignored for that line.
                        content += delta?.optString("content", "") ?: msgObj?.optString("content", "") ?: ""
                        think += delta?.optString("reasoning", delta.optString("reasoning_content", "")) ?: (msgObj?.optString("thinking", msgObj.optString("reasoning", "")) ?: "")
                        val srcDelta = delta?.optJSONArray("sources") ?: msgObj?.optJSONArray("sources")
                        if (srcDelta != null && srcDelta.length() > 0) sources = srcDelta
                        val imgDelta = delta?.optJSONArray("images") ?: msgObj?.optJSONArray("images")
                        if (imgDelta != null && imgDelta.length() > 0) images = imgDelta
                    } catch (ignored: Exception) {
                    }
                }
            }

            // An error status is thrown only when nothing usable was parsed, with the body cut to
            // 300 characters.
            if (code >= 400 && content.isEmpty() && think.isEmpty()) throw HttpStatusException(code, raw.take(300))
            return Reply(content, think, if (content.isEmpty() && think.isEmpty()) raw.take(300) else "", sources?.toString() ?: "", images?.toString() ?: "")
        } finally {
            conn.disconnect()
        }
    }

    private fun isRetryable(t: Throwable): Boolean {
        if (t is HttpStatusException) return t.status in 500..599
        val m = (t.message ?: "").lowercase()
        return t is IOException || t is SocketTimeoutException ||
            t is UnknownHostException || t is ConnectException ||
            listOf("lost", "timeout", "reset", "refused", "unreachable", "eof").any { m.contains(it) }
    }
}
