/*
 * Checks ChatApi.chat's retry and parsing against a MockWebServer queue of canned responses. chat
 * enqueues the responses, calls ChatApi with the server's /v1/ base, and blocks on a future that
 * either callback completes, encoded as "reply:content|think" or "error:message". Each test then
 * reads the server's request count to see how many attempts were made.
 */
package com.qualevel.assistant

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** ChatApi 的重试与解析规则（测试服务器给固定响应）。 */
class ChatApiTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly started server,
     * which tearDown shuts down.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    private fun chat(vararg responses: MockResponse): String {
        responses.forEach { server.enqueue(it) }
        val result = CompletableFuture<String>()
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", "你好"))
        ChatApi.chat(server.url("/v1/").toString(), "m", messages, "", 0.7, false, true, object : ChatApi.Callback {
            override fun onReply(content: String, think: String, raw: String, sources: String, images: String) {
                result.complete("reply:$content|$think")
            }
            override fun onError(message: String) { result.complete("error:$message") }
        })
        // Throws TimeoutException when neither callback fires within 10 seconds.
        return result.get(10, TimeUnit.SECONDS)
    }

    private fun ok(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun serverErrorIsRetriedUntilSuccess() {
        assertEquals("reply:好|想", chat(ok("down", 503), ok("""{"choices":[{"message":{"content":"好","reasoning_content":"想"}}]}""")))
        assertEquals(2, server.requestCount)
        // takeRequest returns the first request, showing that "chat/completions" is appended to
        // the base "/v1/".
        assertEquals("/v1/chat/completions", server.takeRequest().path)
    }

    @Test
    fun clientErrorFailsAtOnce() {
        // A 401 is not retried: the second queued response is never fetched and the error text
        // carries the body.
        assertEquals("error:HTTP 401 · bad key", chat(ok("bad key", 401), ok("""{"choices":[{"message":{"content":"不该到这"}}]}""")))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun sseDataLinesAreJoined() {
        val body = """
            data: {"choices":[{"delta":{"content":"你"}}]}

            data: {"choices":[{"delta":{"content":"好","reasoning_content":"嗯"}}]}

            data: [DONE]
        """.trimIndent()
        // Two data lines join to content "你好" and reasoning "嗯", and the [DONE] line adds nothing.
        assertEquals("reply:你好|嗯", chat(ok(body)))
    }

    @Test
    fun errorStatusWithParsedContentStillReplies() {
        // A 500 whose body still parses to content is returned as a reply without a retry, with
        // empty think.
        assertEquals("reply:部分回答|", chat(ok("""{"choices":[{"message":{"content":"部分回答"}}]}""", 500)))
        assertEquals(1, server.requestCount)
    }
}
