/*
 * Runs a two-way voice conversation over a WebSocket. start() requests audio focus and opens the
 * socket on the connection thread, onOpen sends session.create, and handle() routes each server
 * event by its type. Once the server confirms the session, one thread streams 16 kHz microphone
 * PCM as base64 append messages while another writes gain-boosted 24 kHz reply audio to an
 * AudioTrack. Per-turn text deltas, state, log and error events reach the caller as JSONObjects
 * through onEvent. Failures and server-side closes reconnect with capped backoff until stop() sets
 * stopped and queues teardown on the connection thread.
 */
package com.qualevel.assistant

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 实时语音对话引擎：通过 WebSocket 与语音服务交换 JSON 事件，
 * 用原生 AudioRecord/AudioTrack 采集麦克风并播放回复音频。
 */
class VoiceEngine(
    private val context: Context,
    private val onEvent: (JSONObject) -> Unit,
) {
    companion object {
        private const val APP_KEY = Constants.API_KEY
        private const val DEFAULT_SPEAKER = Constants.FALLBACK_VOICE
        private const val MODEL = Constants.MODEL
    }

    /**
     * OkHttp pings every 15 s, and a missed pong fails the socket, which goes through onFailure
     * into scheduleReconnect.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Connects, backoff sleeps and teardown all run in order on this one thread, so a teardown
     * queued by stop() waits until any pending backoff sleep has finished.
     */
    private val connExecutor = Executors.newSingleThreadExecutor()
    private val recordExecutor = Executors.newSingleThreadExecutor()
    /**
     * One thread keeps the reply chunks in arrival order and runs interrupt flushes between
     * writes, never during one.
     */
    private val playExecutor = Executors.newSingleThreadExecutor()
    /** 用户开口打断时加一；此前排队的回复分片不再写入。 */
    @Volatile private var playEpoch = 0
    private var ws: WebSocket? = null
    private var recorder: AudioRecord? = null
    private var player: AudioTrack? = null
    private var recording = false
    private var stopped = false
    private var connected = false
    private var reconnectAttempts = 0
    /** 每次 connect 加一；回调只处理当前这条连接的。 */
    @Volatile private var generation = 0
    private val maxReconnect = 5
    /**
     * Made once per engine and reused on every reconnect, as both the connect-id header and the
     * session id.
     */
    private val connectId = UUID.randomUUID().toString()
    /**
     * Never reset, so the greeting is sent at most once per engine, even across reconnects and
     * repeated start() calls.
     */
    private var greeted = false
    private var wantedVoice = ""
    private var wantedInstructions = ""
    private var audioManager: AudioManager? = null
    private var focusGranted = false
    private val focusListener = AudioManager.OnAudioFocusChangeListener {}

    // 当前轮的回复/用户文本（按 delta 增量累加）
    private var replyText = ""
    private var userText = ""

    /**
     * Voice and instructions are only stored here; buildSessionCreate reads them on every open, so
     * reconnects reuse them.
     */
    fun start(voice: String, instructions: String, name: String) {
        wantedVoice = voice; wantedInstructions = instructions
        stopped = false; reconnectAttempts = 0
        requestFocus()
        connExecutor.execute { connect() }
    }

    /**
     * stopped is set on the caller's thread before teardown is queued, so callbacks that arrive
     * meanwhile return early instead of reconnecting.
     */
    fun stop() { stopped = true; connExecutor.execute { teardown() } }

    private fun connect() {
        if (stopped) return
        report(state("connecting", if (reconnectAttempts > 0) "正在重连语音服务…" else "正在连接语音服务…"))
        val req = Request.Builder().url(Constants.ENDPOINT)
            .header("X-Api-Key", APP_KEY)
            .header("X-Api-Connect-Id", connectId)
            .build()
        // 先关掉上一条连接；它之后的回调按代号丢弃，不再处理事件或安排重连。
        try { ws?.close(1000, "bye") } catch (t: Throwable) {}
        val gen = ++generation
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (gen != generation) return
                // A successful open resets the counter, so each new outage again gets five
                // attempts starting at 1 s.
                reconnectAttempts = 0
                send(buildSessionCreate())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not JSON, and any exception thrown inside handle(), is dropped
                // without a report.
                if (gen != generation) return
                try { val evt = JSONObject(text)
                    report(log("↓ " + evt.optString("type", "?")))
                    handle(evt)
                } catch (t: Exception) {}
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A status code is present only when the server answered the handshake, for
                // example when it rejects the key.
                val code = if (response != null) " HTTP ${response.code}" else ""
                if (stopped || gen != generation) return
                report(log("连接失败：${t.message ?: t.javaClass.simpleName}$code"))
                scheduleReconnect()
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 回应服务端的关闭帧，OkHttp 随后才会调用 onClosed。
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != generation) return
                if (stopped) teardown() else scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        if (stopped) return
        connected = false
        reconnectAttempts++
        if (reconnectAttempts > maxReconnect) {
            fail("语音连接多次重连失败，请检查网络后重试"); return
        }
        // 指数退避：1s、2s、4s…，最长 8s
        val delay = (1000L shl (reconnectAttempts - 1)).coerceAtMost(8000L)
        connExecutor.execute {
            // The sleep blocks the connection thread; an interrupt abandons this attempt.
            try { Thread.sleep(delay) } catch (e: InterruptedException) { return@execute }
            if (!stopped) connect()
        }
    }

    private fun buildSessionCreate(): JSONObject {
        // The input rate of 16000 matches startRecorder and the output of 24000 pcm_s16le matches
        // startPlayer and applyGain. An empty wantedVoice falls back to DEFAULT_SPEAKER.
        val session = JSONObject().put("id", connectId).put("model", MODEL)
            .put("instructions", wantedInstructions)
            .put("audio", JSONObject()
                .put("input", JSONObject().put("format", JSONObject().put("type", "pcm").put("rate", Constants.INPUT_RATE)))
                .put("output", JSONObject()
                    .put("format", JSONObject().put("type", "pcm_s16le").put("rate", Constants.OUTPUT_RATE))
                    .put("voice", if (wantedVoice.isEmpty()) DEFAULT_SPEAKER else wantedVoice)))
            .put("tools", JSONArray())
        val extension = JSONObject().put("asr", JSONObject()).put("tts", JSONObject())
            .put("dialog", JSONObject().put("strict_audit", false)
                .put("extra", JSONObject().put("enable_loudness_norm", true).put("enable_music", false)))
        return JSONObject().put("type", "session.create").put("session", session).put("extension", extension)
    }

    private fun handle(evt: JSONObject) {
        when (evt.optString("type")) {
            "session.created" -> {
                // connected becomes true only once the server confirms the session, not when the
                // socket opens.
                connected = true
                report(state("connected", "已连接"))
                // Both starters return early if their object already exists, so after a reconnect
                // the running recorder keeps sending through whichever ws is current.
                startAudio()
                // 会话就绪后主动问候，只发一次
                if (!greeted) { greeted = true; sendGreeting() }
            }
            "conversation.item.input_audio_transcription.started" -> {
                // 用户开口：打断当前播放，复位用户文本
                interruptPlayback()
                userText = ""
            }
            "conversation.item.input_audio_transcription.delta" -> {
                userText += evt.optString("delta", ""); report(user(userText, false))
            }
            "conversation.item.input_audio_transcription.completed" -> {
                // Falls back from transcript to text to the accumulated deltas.
                val t = evt.optString("transcript", evt.optString("text", userText))
                report(user(t, true))
            }
            "response.output_audio.started" -> {
                replyText = ""
            }
            "response.output_audio.delta" -> {
                val b64 = evt.optString("delta", ""); if (b64.isNotEmpty())
                    enqueuePlayback(Base64.decode(b64, Base64.NO_WRAP))
            }
            "response.output_text.delta" -> {
                replyText += evt.optString("delta", "")
                report(reply(replyText, false))
            }
            "response.output_audio.done" -> {
            }
            "response.output_text.done" -> {
                // A final text from the server replaces the accumulated deltas; without one, the
                // accumulation is reported as final.
                replyText = evt.optString("text", replyText)
                report(reply(replyText, true))
            }
            "error" -> {
                val e = evt.optJSONObject("error")
                val code = e?.optString("code", "") ?: ""
                val msg = e?.optString("message", code) ?: ""
                // The message falls back from error.message to error.code, then the top-level
                // message, then a default. This only reports; the socket stays open.
                fail(if (msg.isNotEmpty()) msg else evt.optString("message", "语音服务错误"))
            }
            "session.closed" -> if (!stopped) scheduleReconnect() else teardown()
        }
    }

    // 开口问候：提交一段文本让服务端合成语音
    private fun sendGreeting() {
        send(JSONObject().put("type", "speech_text_buffer.commit")
            .put("event_id", UUID.randomUUID().toString())
            .put("text", "你好，我是小墨，很高兴和你聊天。"))
    }

    // ===== 麦克风采集 + 播放 =====
    private fun startAudio() { startRecorder(); startPlayer() }

    private fun startRecorder() {
        if (recorder != null) return
        val minBuf = AudioRecord.getMinBufferSize(Constants.INPUT_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code on failure, and max still yields 6400
        // bytes, which is 200 ms of 16 kHz mono 16-bit audio.
        val bufSize = max(minBuf, 6400)
        val rec: AudioRecord = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, Constants.INPUT_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        } catch (t: Throwable) { fail("麦克风启动失败：${t.message}"); return }
        recorder = rec
        // Releasing and clearing recorder lets a later session.created try again.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { fail("麦克风初始化失败，请检查麦克风权限"); try { recorder?.release() } catch (t: Throwable) {}; recorder = null; return }
        recording = true
        try { recorder?.startRecording() } catch (t: Throwable) { fail("麦克风启动失败：${t.message}"); return }
        // 640 bytes is 320 samples, or 20 ms, per message. The buffer is reused, so copyOf(r)
        // encodes only the bytes this read filled.
        val buf = ByteArray(Constants.MIC_CHUNK)
        recordExecutor.execute {
            var bad = 0
            while (recording && !stopped) {
                try {
                    val r = recorder?.read(buf, 0, buf.size) ?: AudioRecord.ERROR
                    // A read of zero or less, including a null recorder, sleeps 20 ms and retries.
                    // After 50 misses in a row (about 1 s) it reports an error and ends the loop,
                    // and any good read resets the count.
                    when {
                        r > 0 -> { bad = 0; val b64 = Base64.encodeToString(buf.copyOf(r), Base64.NO_WRAP)
                            send(JSONObject().put("type", "input_audio_buffer.append").put("audio", b64)) }
                        else -> { bad++; if (bad <= 50) Thread.sleep(20) else { fail("麦克风读取异常"); break } }
                    }
                } catch (t: Throwable) {
                    // 关闭时 read 因 stop/release 中断 → 安静退出
                    break
                }
            }
        }
    }

    private fun startPlayer() {
        if (player != null) return
        val needed = AudioTrack.getMinBufferSize(Constants.OUTPUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // At least 48000 bytes, which holds one second of 24 kHz mono 16-bit audio.
        val bufSize = max(needed * 3, 48000)
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(Constants.OUTPUT_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(bufSize).setTransferMode(AudioTrack.MODE_STREAM).build()
        } catch (ex: Throwable) { report(log("播放器初始化异常：${ex.message}")); null }
        player = track
        // The legacy constructor runs when the builder throws or returns an uninitialized track.
        if (track == null || track.state != AudioTrack.STATE_INITIALIZED) {
            // 降级为音乐流的旧式构造
            report(log("播放器未初始化，尝试默认音乐流"))
            try { player?.release() } catch (e: Throwable) {}
            @Suppress("DEPRECATION")
            player = AudioTrack(AudioManager.STREAM_MUSIC, Constants.OUTPUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM)
        }
        // Playback starts at once; streamed writes then play as they arrive.
        try { player?.play() } catch (t: Throwable) {}
    }

    private fun enqueuePlayback(data: ByteArray) {
        // Gain is applied on the socket callback thread, and the blocking stream write happens on
        // the play thread.
        val s = applyGain(data)
        val epoch = playEpoch
        playExecutor.execute { if (epoch == playEpoch) try { player?.write(s, 0, s.size) } catch (t: Throwable) {} }
    }

    private fun interruptPlayback() {
        // pause and flush drop audio already handed to the track, and play readies it for the next
        // reply. Writes queued before this task are skipped; only a write already under way finishes.
        playEpoch++
        playExecutor.execute { try { player?.pause(); player?.flush(); player?.play() } catch (t: Throwable) {} }
    }

    // 16 位小端 PCM 放大 1.6 倍并限幅
    private fun applyGain(src: ByteArray): ByteArray {
        val out = ByteArray(src.size)
        var i = 0
        // The low byte is masked and the high byte sign-extended, so negative samples decode
        // correctly. For example, bytes 0x00, 0x40 give 16384 × 1.6 = 26214.4, stored as 26214,
        // and bytes 0x00, 0x60 give 39321.6, clamped to 32767. An odd trailing byte stays 0.
        while (i + 1 < src.size) { val v = ((src[i].toInt() and 0xff) or (src[i + 1].toInt() shl 8)).toFloat() * Constants.VOLUME_GAIN
            val s = v.coerceIn(-32768f, 32767f).toInt(); out[i] = (s and 0xff).toByte(); out[i + 1] = ((s shr 8) and 0xff).toByte(); i += 2 }
        return out
    }

    @Suppress("DEPRECATION")
    private fun requestFocus() {
        try { audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Asks for transient focus on the voice-call stream. The listener ignores focus
            // changes, and focusGranted records whether focus was granted.
            focusGranted = audioManager?.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (t: Throwable) {}
    }
    @Suppress("DEPRECATION")
    private fun abandonFocus() {
        // Focus is abandoned only if it was granted, and the flag is cleared either way.
        try { if (focusGranted) audioManager?.abandonAudioFocus(focusListener) } catch (t: Throwable) {}
        focusGranted = false
    }

    private fun teardown() {
        // recording is cleared first so the read loop exits. If stop or release interrupts a
        // pending read, the loop catches the exception and breaks.
        recording = false; connected = false
        // Closes with normal code 1000. If onClosed later runs with stopped set, this runs again
        // on fields that are already null.
        try { ws?.close(1000, "bye") } catch (t: Throwable) {}; ws = null
        try { recorder?.stop(); recorder?.release() } catch (t: Throwable) {}; recorder = null
        try { player?.stop(); player?.release() } catch (t: Throwable) {}; player = null
        abandonFocus()
    }

    /**
     * Does nothing while ws is null, and a throwing send is ignored.
     */
    private fun send(obj: JSONObject) { try { ws?.send(obj.toString()) } catch (t: Throwable) {} }
    private fun fail(msg: String) { report(JSONObject().put("type", "error").put("message", msg)) }
    /**
     * Called from the socket, connection and recording threads; listener exceptions are swallowed
     * so they cannot stop those threads.
     */
    private fun report(ev: JSONObject) { try { onEvent(ev) } catch (t: Throwable) {} }
    /**
     * These builders define the event shapes sent to onEvent: state with state and message,
     * replyText and userText with text and final, and log with text.
     */
    private fun state(state: String, message: String): JSONObject = JSONObject().put("type", "state").put("state", state).put("message", message)
    private fun reply(text: String, final: Boolean): JSONObject = JSONObject().put("type", "replyText").put("text", text).put("final", final)
    private fun user(text: String, final: Boolean): JSONObject = JSONObject().put("type", "userText").put("text", text).put("final", final)
    private fun log(text: String): JSONObject = JSONObject().put("type", "log").put("text", text)
}
