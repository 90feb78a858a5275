/*
 * Reads one fixed text aloud over a short-lived realtime WebSocket and streams the returned PCM
 * audio into an AudioTrack as chunks arrive. speak posts start onto a single-thread executor.
 * start tears down the previous round, resets the round state, builds the player and opens the
 * socket. Every socket callback is re-posted to that executor and dropped once its captured round
 * id no longer matches connectId. The flow is session.create on open, then the text commit on
 * session.created; audio deltas are gain-adjusted and queued for writing, and finishing waits
 * until the response is done and nothing is pending. An error event, socket failure or close
 * before that calls onFallback once with the text.
 */
package com.qualevel.assistant

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 独立 TTS 通道（只用于朗读固定文本，不是聊天）：
 *  - 单个短命 WebSocket 直连实时对话端点，session.create 带 instructions 要求“原样朗读”。
 *  - 流式播放：收到音频分片就写入播放器，不等整段生成完。
 *  - 失败/连接关闭：回调一次 onFallback(text)。
 */
class TtsChannel(private val context: Context, private val onFallback: (text: String) -> Unit) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * All round state is read and written only on this one thread, which is why the fields need no
     * locking.
     */
    private val io = Executors.newSingleThreadExecutor()

    private var ws: WebSocket? = null
    private var player: AudioTrack? = null

    // 当前这轮朗读的上下文（同一时刻只发生一轮）
    private var connectId = UUID.randomUUID().toString()
    private var activeText = ""
    private var activeVoice = ""
    /**
     * teardownInternal also sets this, so start resets it right after tearing down.
     */
    private var settled = false          // 本轮已结束（成功或已降级），防止重复回调
    private var allSent = false          // 是否收到 response.done / response.output_audio.done
    /**
     * Incremented when a chunk is queued and decremented after its write, so finishing waits for
     * queued audio.
     */
    private var pending = 0              // 还在排队送往播放器的分片数

    fun speak(text: String, voice: String) {
        io.execute { start(text, voice) }
    }

    private fun start(text: String, voice: String) {
        // Closes the previous socket and player first; this leaves settled true, so the resets
        // below must follow it.
        teardownInternal()
        settled = false
        allSent = false
        pending = 0
        activeText = text
        activeVoice = voice
        // A fresh id makes every queued callback and playback task of the previous round a no-op.
        connectId = UUID.randomUUID().toString()
        setupPlayer()

        val req = Request.Builder()
            .url(Constants.ENDPOINT)
            .header("X-Api-Key", Constants.API_KEY)
            .header("X-Api-Connect-Id", connectId)
            .build()

        // 回调都转到 io 上执行，本轮状态只在 io 上读写；已被新一轮取代的连接的回调直接丢弃。
        val round = connectId
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                io.execute { if (round == connectId) send(buildSession()) }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Malformed JSON or any exception from handle is swallowed, and the event is
                // ignored.
                io.execute { if (round == connectId) try { handle(JSONObject(text)) } catch (e: Exception) {} }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                io.execute { if (round == connectId) failOnce() }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A close after a normal finish does not fall back, because settled is already
                // true by then.
                io.execute { if (round == connectId) failOnce() }
            }
        })
    }

    private fun handle(evt: JSONObject) {
        when (evt.optString("type")) {
            "session.created" -> {
                // 直接让模型朗读：发送一段含目标文本的 commit。
                sendCommit()
            }
            "response.output_audio.delta" -> {
                val b64 = evt.optString("delta", "")
                if (b64.isNotEmpty()) {
                    // Invalid base64 throws here and is caught by the onMessage wrapper.
                    val bytes = Base64.decode(b64, Base64.NO_WRAP)
                    enqueuePlayback(bytes)
                }
            }
            "response.done" -> { allSent = true; maybeFinish() }
            "response.output_audio.done" -> { allSent = true; maybeFinish() }
            "error" -> failOnce()
        }
    }

    private fun sendCommit() {
        val commit = JSONObject().put("type", "speech_text_buffer.commit")
            .put("event_id", UUID.randomUUID().toString()).put("text", activeText)
        send(commit)
    }

    private fun buildSession(): JSONObject {
        // An empty voice falls back to the configured default voice.
        val voice = activeVoice.ifEmpty { Constants.FALLBACK_VOICE }
        // 通过 instructions 让端到端模型只做“原样朗读”，不要当成聊天对话处理。
        val instructions = "请只把给定文本原样朗读出来，用自然口语中文朗读，不要展开、不要提问、不要补充内容。"
        val session = JSONObject().put("id", connectId).put("model", Constants.MODEL)
            .put("instructions", instructions)
            .put("audio", JSONObject()
                .put("input", JSONObject().put("format", JSONObject().put("type", "pcm").put("rate", Constants.INPUT_RATE)))
                .put("output", JSONObject()
                    .put("format", JSONObject().put("type", "pcm_s16le").put("rate", Constants.OUTPUT_RATE))
                    .put("voice", voice)))
            .put("tools", JSONArray())
        val ext = JSONObject().put("asr", JSONObject()).put("tts", JSONObject())
            .put("dialog", JSONObject().put("strict_audit", false)
                .put("extra", JSONObject().put("enable_loudness_norm", true).put("enable_music", false)))
        return JSONObject().put("type", "session.create").put("session", session).put("extension", ext)
    }

    // ---- 流式播放（24k 单声道 s16le）----
    private fun setupPlayer() {
        val minSize = AudioTrack.getMinBufferSize(Constants.OUTPUT_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Uses at least three times the platform minimum, and never less than 48000 bytes, which
        // is 24000 16-bit mono samples.
        val size = maxOf(minSize * 3, 48000)
        var built: AudioTrack? = null
        try {
            built = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(Constants.OUTPUT_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(size)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (e: Throwable) { /* Builder 不可用时 fall through */ }
        player = built
        // Falls back to the deprecated constructor when the builder threw or the track did not
        // initialize.
        if (built == null || built.state != AudioTrack.STATE_INITIALIZED) {
            try { player?.release() } catch (e: Throwable) {}
            @Suppress("DEPRECATION")
            player = AudioTrack(AudioManager.STREAM_MUSIC, Constants.OUTPUT_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM)
        }
        player?.play()
    }

    /** 音量放大到约 1.6 倍并限幅后排队写入播放器。 */
    private fun enqueuePlayback(data: ByteArray) {
        val out = applyGain(data)
        // Counted on the io thread before the write task is queued behind it, so maybeFinish
        // cannot see zero while this chunk still waits.
        pending++
        val round = connectId
        io.execute {
            // A chunk from a superseded round is dropped without decrementing; start has already
            // reset pending.
            if (round != connectId) return@execute
            // A stream-mode write blocks until its data is taken, holding the io thread and
            // delaying later events behind it.
            try { player?.write(out, 0, out.size) } catch (e: Throwable) {}
            pending--
            maybeFinish()
        }
    }

    private fun maybeFinish() {
        // Finishing needs all three: not yet settled, the response marked done, and no chunk left
        // queued.
        if (settled || !allSent || pending > 0) return
        // 只收尾一次，且只收本轮：其间已开始的新一轮不受影响。
        settled = true
        // The 900 ms sleep runs on the io thread, so it also delays a newly requested round; the
        // id check keeps it from tearing down that newer round.
        val round = connectId
        // 等缓冲里的尾音播完再收尾。
        io.execute { try { Thread.sleep(900) } catch (e: Throwable) {}; if (round == connectId) teardownInternal() }
    }

    private fun failOnce() {
        if (settled) return
        settled = true
        teardownInternal()
        // Runs on the io thread, after the socket and player are already released.
        onFallback(activeText)
    }

    private fun send(obj: JSONObject) {
        // Does nothing when ws is null, for example after teardown.
        try { ws?.send(obj.toString()) } catch (e: Throwable) {}
    }

    private fun teardownInternal() {
        // Marks the round as settled so that any later maybeFinish or failOnce for it returns
        // immediately.
        settled = true
        try { ws?.close(1000, "bye") } catch (e: Throwable) {}
        ws = null
        try { player?.stop(); player?.release() } catch (e: Throwable) {}
        player = null
    }

    private fun applyGain(src: ByteArray): ByteArray {
        val out = ByteArray(src.size)
        var i = 0
        // With an odd length, the trailing byte stays zero in the output.
        while (i + 1 < src.size) {
            // Little-endian s16: the low byte is masked unsigned and the high byte keeps its sign.
            // Bytes 0x00,0x40 give 16384; with a gain of 1.6 that becomes 26214, written as
            // 0x66,0x66. Bytes 0x00,0x60 give 24576, which would be 39321.6 and is clamped to
            // 32767.
            val sample = (src[i].toInt() and 0xFF) or (src[i + 1].toInt() shl 8)
            var v = sample * Constants.VOLUME_GAIN
            if (v > 32767f) v = 32767f else if (v < -32768f) v = -32768f
            out[i] = (v.toInt() and 0xFF).toByte()
            out[i + 1] = ((v.toInt() shr 8) and 0xFF).toByte()
            i += 2
        }
        return out
    }
}
