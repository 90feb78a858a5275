/*
 * Receives JSON commands from the WebView page through send and dispatches on the op field to the
 * voice, TTS, chat, ping and image-save handlers. Each handler answers by building a JavaScript
 * call string that callJs posts to the main looper for activity.evalJs. The voice and TTS channels
 * are kept in fields so that later voiceStop or release calls can reach them. Strings placed
 * inside those JS calls pass through jsStr, while JSONObject values are inlined directly as object
 * literals.
 */
package com.qualevel.assistant

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * JS 与原生的通信通道。
 *
 *  页面 → 原生：send(jsonString)   （见 Bridge.send）
 *  原生 → 页面：Qualevel.xxx(...)
 *
 * op 列表：
 *  - voiceStart / voiceStop : 原生语音，事件通过 Qualevel.voiceEvent 回传。
 *  - tts : 原生 TTS；不可用时回 Qualevel.ttsFallback。
 *  - apiChat : 原生文本通道。Qualevel.apiReply / Qualevel.apiError。
 *  - ping : 回 Qualevel.bridgeInfo。
 *  - saveImage : 保存图片到相册，回 Qualevel.saveResult。
 */
class Bridge(private val activity: MainActivity) {

    /**
     * WebView invokes this method off the main thread, which is why every reply goes through
     * callJs.
     */
    @JavascriptInterface
    fun send(raw: String) {
        try {
            // Input that is not valid JSON is dropped with no reply to the page.
            val j: JSONObject = try { JSONObject(raw) } catch (e: Exception) { return }
            // A missing op reads as an empty string, so it and any unknown op match no branch and
            // are ignored.
            when (j.optString("op")) {
                "voiceStart" -> handleVoiceStart(j)
                "voiceStop"  -> { voiceEngine?.stop(); voiceEngine = null }
                "tts"        -> handleTts(j)
                "apiChat"    -> handleApiChat(j)
                "ping"       -> callJs("Qualevel.bridgeInfo({version:2})")
                "saveImage"  -> handleSaveImage(j)
            }
        } catch (t: Throwable) {
            try {
                // An exception from any op is reported to the page as a voice error event. The
                // inner try keeps a failure in that report from escaping to the WebView.
                reportVoiceError("原生处理异常：${t.message ?: ""}")
            } catch (e: Throwable) {}
        }
    }

    /** 原生文本通道：结果回 Qualevel.apiReply / Qualevel.apiError。 */
    private fun handleApiChat(j: JSONObject) {
        // Every field is optional, and the defaults are empty strings, an empty messages array,
        // temperature 0.7, forceSearch false and searchAuto true.
        val base = j.optString("base", "")
        val model = j.optString("model", "")
        val messages = j.optJSONArray("messages") ?: JSONArray()
        val key = j.optString("key", "")
        val temperature = j.optDouble("temperature", 0.7)
        val forceSearch = j.optBoolean("forceSearch", false)
        val searchAuto = j.optBoolean("searchAuto", true)
        ChatApi.chat(base, model, messages, key, temperature, forceSearch, searchAuto, object : ChatApi.Callback {
            override fun onReply(content: String, think: String, raw: String, sources: String, images: String) {
                // The JSONObject string form is a valid JS object literal, so it is inlined
                // directly into the apiReply call.
                val out = JSONObject().put("content", content).put("think", think)
                if (raw.isNotEmpty()) out.put("raw", raw)
                // 附上联网检索结果；为空时省略
                if (sources.isNotEmpty()) runCatching { out.put("sources", JSONArray(sources)) }
                // 附上插图 URL；为空时省略
                if (images.isNotEmpty()) runCatching { out.put("images", JSONArray(images)) }
                callJs("Qualevel.apiReply(${out})")
            }
            override fun onError(message: String) {
                // The message is passed through jsStr so that quotes or newlines cannot break the
                // call string.
                callJs("Qualevel.apiError(${jsStr(message)})")
            }
        })
    }

    /**
     * Only one voice engine is held at a time, and both voiceStop and release stop it and clear
     * the field.
     */
    private var voiceEngine: VoiceEngine? = null

    // ── 语音代理 ────────────────────────────
    private fun handleVoiceStart(j: JSONObject) {
        // 麦克风权限检查（首次需用户授权）
        val granted = activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) {
            pendingVoice = j
            // Once the user answers, a grant starts voice with the same request and a denial
            // becomes an error voiceEvent.
            activity.requestMicPermission { ok ->
                if (ok) startVoice(j) else reportVoiceError("麦克风权限被拒绝，请在系统设置中开启")
            }
            return
        }
        startVoice(j)
    }

    private var pendingVoice: JSONObject? = null

    private fun startVoice(j: JSONObject) {
        // Stopping the old engine first means a repeated voiceStart replaces the running session
        // instead of overlapping it.
        voiceEngine?.stop()
        val voice = j.optString("voice", "")
        val instructions = j.optString("instructions", "")
        val name = j.optString("name", "小墨")
        // Each engine event is interpolated as it is into the voiceEvent call.
        voiceEngine = VoiceEngine(activity) { evt ->
            callJs("Qualevel.voiceEvent($evt)")
        }
        voiceEngine?.start(voice, instructions, name)
    }

    private fun reportVoiceError(msg: String) {
        // JSONObject escapes the message, so it is inlined without going through jsStr.
        val evt = JSONObject().put("type","error").put("message",msg)
        callJs("Qualevel.voiceEvent($evt)")
    }

    // ── TTS ──
    private var tts: TtsChannel? = null
    /**
     * A handler on the main looper is how calls made from the bridge thread reach the WebView.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 原生 TTS 通道；原生不可用时让页面兜底。 */
    private fun handleTts(j: JSONObject) {
        val text = j.optString("text", "")
        val voice = j.optString("voice", "")
        // The TTS channel is created lazily on the first tts op and then reused, and its fallback
        // is posted to the main thread.
        if (tts == null) {
            tts = TtsChannel(activity) {
                // 原生不可用：让页面用本地 TTS 兜底
                main.post { callJs("Qualevel.ttsFallback()") }
            }
        }
        tts?.speak(text, voice)
    }

    /** 保存图片（配图）到系统相册。 */
    private fun handleSaveImage(j: JSONObject) {
        val url = j.optString("url", "")
        // An empty URL returns false right away, without calling into the activity.
        if (url.isEmpty()) { callJs("Qualevel.saveResult(false, ${jsStr("图片地址为空")})"); return }
        // ok is inlined as a bare true or false literal.
        activity.saveImageToGallery(url) { ok, msg ->
            callJs("Qualevel.saveResult($ok, ${jsStr(msg)})")
        }
    }

    /** 释放语音与 TTS 通道 */
    fun release() {
        voiceEngine?.stop(); voiceEngine = null
        tts = null
    }

    /** 页面就绪后通知桥版本 */
    fun notifyReady() {
        // This sends the same message as the ping reply, so the page learns the bridge version
        // either way.
        callJs("Qualevel.bridgeInfo({version:2})")
    }

    private fun callJs(js: String) {
        // Every reply funnels through here, so evalJs always runs on the main thread whichever
        // thread called it.
        main.post { activity.evalJs(js) }
    }

    // 给字符串加双引号并转义，防止注入 JS
    private fun jsStr(s: String): String {
        // The backslash is replaced first, because doing it later would double the backslashes
        // added by the other replacements: a"b becomes "a\"b".
        val esc = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        return "\"$esc\""
    }
}
