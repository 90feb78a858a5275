/*
 * 本地 HTTP 替身（stand-in）：代替这里访问不到的 OpenAI 兼容聊天服务与应用后端（Constants.WEB_BASE）。
 * 不是语言模型，也不是真后端：由 OkHttp 的 mockwebserver 在进程内监听回环地址，测试与 README 的启动命令使用它。
 *  - POST …/chat/completions：按请求计算的非流式回答（content 取自最后一条用户消息，
 *    reasoning_content 说明收到几条消息，forceSearch 时附 sources）；没有消息回 400。
 *  - 其余 GET：把 WEB_PATH 之下的路径映射到文件夹 root（默认 stubs/web）中的文件。
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.net.URLEncoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class HttpStub(private val root: File = File("stubs/web")) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    /** 给页面填写的聊天 API 地址。 */
    val chatBase: String get() = server.url("/v1").toString()
    /** 给 qualevel.webBase 的后端地址。 */
    val webBase: String get() = server.url(WEB_PATH).toString()

    fun start(): HttpStub = apply { server.start(InetAddress.getLoopbackAddress(), 0) }
    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = (request.path ?: "/").substringBefore('?')
        if (request.method == "POST" && path.endsWith("/chat/completions")) return chat(request.body.readUtf8())
        val file = File(root, path.removePrefix(WEB_PATH))
        if (request.method != "GET" || !path.startsWith("$WEB_PATH/") || !file.isFile) return MockResponse().setResponseCode(404)
        val type = if (file.name.endsWith(".json")) "application/json"
            else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    /**
     * Unlike a real chat completions service, this stub checks no API key and ignores any stream
     * flag and sampling settings. It always answers with one non-streaming chat.completion, whose
     * content echoes the last user message instead of a model's reply.
     */
    private fun chat(body: String): MockResponse {
        val req = runCatching { JSONObject(body) }.getOrNull()
        val messages = req?.optJSONArray("messages")
        if (messages == null || messages.length() == 0) {
            return json(400, JSONObject().put("error", JSONObject().put("message", "messages 不能为空")))
        }
        var question = ""
        for (i in 0 until messages.length()) {
            val m = messages.optJSONObject(i) ?: continue
            if (m.optString("role") == "user") question = m.optString("content")
        }
        val message = JSONObject().put("role", "assistant")
            .put("content", "你说的是：$question")
            .put("reasoning_content", "共收到 ${messages.length()} 条消息，模型 ${req.optString("model")}")
        if (req.optBoolean("forceSearch")) {
            val q = URLEncoder.encode(question, "UTF-8")
            message.put("sources", JSONArray().put(JSONObject()
                .put("title", "$question 的检索结果").put("url", server.url("/search?q=$q").toString())))
        }
        val choice = JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")
        return json(200, JSONObject().put("object", "chat.completion").put("choices", JSONArray().put(choice)))
    }

    private fun json(code: Int, obj: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(obj.toString())

    companion object {
        const val WEB_PATH = "/ai/web"
    }
}
