/*
 * Tests VoiceEngine directly, without the activity. Every event it emits goes into a synchronized
 * list, and each test points qualevel.endpoint at a WebSocket server (a scripted MockWebServer or
 * VoiceStub) before engine.start. The tests check how an error's message is chosen, that a
 * server-side session.closed leads to a second session with the old socket closed, and that user
 * speech drops reply audio already queued. tearDown stops the engine and restores the property.
 */
package com.qualevel.assistant

import java.util.Base64
import java.util.Collections
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.VoiceStub

/** VoiceEngine 的规则：错误消息的取值顺序、服务端结束会话后重连、用户开口打断排队的回复音频。 */
@RunWith(RobolectricTestRunner::class)
class VoiceEngineTest {
    private val events: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    private val engine = VoiceEngine(RuntimeEnvironment.getApplication()) { events += it }
    private val savedEndpoint = System.getProperty("qualevel.endpoint")

    @After
    fun tearDown() {
        engine.stop()
        System.setProperty("qualevel.endpoint", savedEndpoint)
    }

    /**
     * Iterating a synchronizedList needs its lock, so the filter runs inside synchronized(events).
     */
    private fun of(type: String) = synchronized(events) { events.filter { it.optString("type") == type } }

    @Test
    fun errorMessageFallsBackFromMessageToCodeToTopLevel() {
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Four errors trace the fallback: error.message "m1", then error.code "c2" when
                // there is no message, then the top-level "m3", then the default text when nothing
                // is given.
                webSocket.send("""{"type":"error","error":{"code":"c1","message":"m1"}}""")
                webSocket.send("""{"type":"error","error":{"code":"c2"}}""")
                webSocket.send("""{"type":"error","message":"m3"}""")
                webSocket.send("""{"type":"error"}""")
            }
        }))
        System.setProperty("qualevel.endpoint", server.url("/").toString().replaceFirst("http", "ws"))
        engine.start("", "", "小墨")
        await("四个错误") { of("error").size >= 4 }
        assertEquals(listOf("m1", "c2", "m3", "语音服务错误"), of("error").map { it.getString("message") })
        server.shutdown()
    }

    @Test
    fun reconnectsAfterServerClosesSession() {
        // A paced silent source, so recording runs at real speed without loud input.
        ShadowAudioRecord.setSource(PacedMic(0))
        val stub = VoiceStub().start()
        System.setProperty("qualevel.endpoint", stub.endpoint)
        engine.start("", "", "小墨")
        await("首次连接") { of("state").any { it.optString("state") == "connected" } }
        // Sends session.closed on every socket the stub still holds open.
        stub.closeSessions()
        // Exactly two connected states: the first session and one reconnect.
        await("重连") { of("state").count { it.optString("state") == "connected" } == 2 }
        assertTrue(of("state").any { it.optString("message") == "正在重连语音服务…" })
        assertEquals(2, stub.sessions.get())
        // The old socket leaves stub.open only after its closing handshake reaches the stub's
        // onClosing.
        await("重连时关闭旧连接") { stub.open.size == 1 }
        stub.stop()
    }

    @Test
    fun userSpeechDropsQueuedReplyAudio() {
        ShadowAudioRecord.setSource(PacedMic(0))
        val speaker = SpeakerTap(realtime = true)
        ShadowAudioTrack.addAudioDataListener(speaker)
        // 9600 bytes are 4800 16-bit samples, or 0.2 s at 24 kHz.
        val chunk = 9600 // 0.2 秒
        fun delta(fill: Int) = """{"type":"response.output_audio.delta","delta":"${Base64.getEncoder().encodeToString(ByteArray(chunk) { fill.toByte() })}"}"""
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // 5 秒回复一次性到达（快于实时），随后用户开口，再来一段新回复。
                webSocket.send("""{"type":"session.created"}""")
                // 25 chunks make 5 s of reply, all sent at once, well ahead of playback.
                repeat(25) { webSocket.send(delta(1)) }
                webSocket.send("""{"type":"conversation.item.input_audio_transcription.started"}""")
                webSocket.send(delta(2))
            }
        }))
        System.setProperty("qualevel.endpoint", server.url("/").toString().replaceFirst("http", "ws"))
        engine.start("", "", "小墨")
        // Fill byte 2 makes each sample 514, which plays back as 822 after gain.
        val next = gained(ByteArray(chunk) { 2 })
        // Done when the last 9600 bytes written equal the new reply's chunk.
        await("新回复播放") { speaker.bytes.let { it.size >= chunk && it.copyOfRange(it.size - chunk, it.size).contentEquals(next) } }
        val played = speaker.bytes.size - chunk
        // The realtime tap takes 200 ms per chunk. Fewer than 5 chunks played before the new reply
        // shows that most of the 25 queued chunks were dropped rather than played out.
        assertTrue("打断前已播放 $played 字节，排队的回复音频应被丢弃", played < 5 * chunk)
        ShadowAudioTrack.removeAudioDataListener(speaker)
        server.shutdown()
    }
}
