/*
 * 本地 WebSocket 替身（stand-in）：代替这里访问不到的实时对话服务（Constants.ENDPOINT）。
 * 不做真正的语音识别或合成：由 OkHttp 的 mockwebserver 在进程内监听回环地址，按收到的事件计算回应，
 * 测试与 README 的启动命令使用它。
 *  - session.create → session.created
 *  - speech_text_buffer.commit → 朗读该文本：文本分片，以及长度随文本的 24 kHz 16 位小端单声道 PCM
 *  - input_audio_buffer.append（16 kHz PCM）→ 每满约 1 秒，按时长与平均响度给出转写，再像 commit 一样回复
 *  - 读不懂的消息 → error（error.message）
 */
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class VoiceStub : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    /** 给 qualevel.endpoint 的地址。 */
    val endpoint: String get() = server.url("/dialogue").toString().replaceFirst("http", "ws")
    /** 收到 session.create 的次数。 */
    val sessions = AtomicInteger()
    /** 仍然打开的连接。 */
    val open = CopyOnWriteArrayList<WebSocket>()

    fun start(): VoiceStub = apply { server.start(InetAddress.getLoopbackAddress(), 0) }
    fun stop() = server.shutdown()

    /** 服务端结束所有会话。 */
    fun closeSessions() = open.forEach { it.send(event("session.closed")) }

    override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Session())

    private inner class Session : WebSocketListener() {
        private val heard = ByteArrayOutputStream()

        override fun onOpen(webSocket: WebSocket, response: Response) { open += webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val evt = runCatching { JSONObject(text) }.getOrNull()
            when (evt?.optString("type")) {
                "session.create" -> { sessions.incrementAndGet(); webSocket.send(event("session.created")) }
                "speech_text_buffer.commit" -> speak(webSocket, evt.optString("text"))
                "input_audio_buffer.append" -> hear(webSocket, Base64.getDecoder().decode(evt.optString("audio")))
                else -> webSocket.send(event("error", "error" to JSONObject()
                    .put("code", "invalid_event").put("message", "无法识别的消息：${text.take(40)}")))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            open -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { open -= webSocket }

        private fun hear(ws: WebSocket, pcm: ByteArray) {
            heard.write(pcm)
            if (heard.size() < INPUT_BYTES_PER_SECOND) return
            val transcript = transcribe(heard.toByteArray())
            heard.reset()
            ws.send(event("conversation.item.input_audio_transcription.started"))
            transcript.chunked(6).forEach { ws.send(event("conversation.item.input_audio_transcription.delta", "delta" to it)) }
            ws.send(event("conversation.item.input_audio_transcription.completed", "transcript" to transcript))
            speak(ws, "收到：$transcript")
        }

        private fun speak(ws: WebSocket, text: String) {
            ws.send(event("response.output_audio.started"))
            text.chunked(4).forEach { ws.send(event("response.output_text.delta", "delta" to it)) }
            speech(text).asList().chunked(9600).forEach {
                ws.send(event("response.output_audio.delta", "delta" to Base64.getEncoder().encodeToString(it.toByteArray())))
            }
            ws.send(event("response.output_text.done", "text" to text))
            ws.send(event("response.output_audio.done"))
            ws.send(event("response.done"))
        }
    }

    companion object {
        private const val INPUT_BYTES_PER_SECOND = 16000 * 2

        /** 由音频计算的“转写”：时长与平均响度。 */
        fun transcribe(pcm: ByteArray): String {
            val n = pcm.size / 2
            var sum = 0L
            for (i in 0 until n) sum += abs(((pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)))
            return String.format(Locale.ROOT, "听到 %.1f 秒声音，平均响度 %d", n / 16000.0, if (n == 0) 0 else sum / n)
        }

        /** 文本的“合成语音”：每字 0.1 秒、振幅 24000 的 440 Hz 正弦，24 kHz 16 位小端单声道。 */
        fun speech(text: String): ByteArray {
            val samples = text.length * 2400
            val out = ByteArray(samples * 2)
            for (i in 0 until samples) {
                val v = (24000 * sin(2 * PI * 440 * i / 24000)).toInt()
                out[2 * i] = (v and 0xFF).toByte()
                out[2 * i + 1] = ((v shr 8) and 0xFF).toByte()
            }
            return out
        }

        private fun event(type: String, vararg fields: Pair<String, Any>): String =
            JSONObject().put("type", type).also { o -> fields.forEach { o.put(it.first, it.second) } }.toString()
    }
}
