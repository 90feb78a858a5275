/*
 * Test helpers that drive MainActivity under Robolectric the way the page would. A WebView shadow
 * records every script the activity evaluates. AppHarness sends op JSON straight into the Bridge
 * registered as QualevelNative and waits for the resulting scripts, using await to run the main
 * looper until a condition holds. PacedMic and SpeakerTap pace the microphone and the speaker in
 * real time, and gained computes the playback audio that tests expect. page only works when a test
 * class enables RecordingWebView through @Config.
 */
package com.qualevel.assistant

import android.media.AudioFormat
import android.media.AudioTrack
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** 页面加载即完成，并记录页面收到的每一段脚本（ShadowWebView 只保留最后一段）。 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    /**
     * Makes the shadow run the client's page-load callbacks, so MainActivity's onPageFinished, and
     * with it bridge.notifyReady, actually fire in tests.
     */
    init { performSuccessfulPageLoadClientCallbacks() }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps ShadowWebView's own record of the last script.
        super.evaluateJavascript(script, callback)
    }
}

/** 像页面那样驱动 MainActivity：经它注册的接口发 op，读回 Qualevel.xxx 调用。 */
class AppHarness {
    /**
     * setup() drives create, start and resume, so onCreate, the page load and the update check
     * have already begun when the harness exists.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val web: WebView get() = activity.findViewById<WebView>(R.id.web)!!
    /**
     * The result is cast to RecordingWebView, so this throws ClassCastException in a test class
     * that does not configure that shadow.
     */
    val page: RecordingWebView get() = Shadow.extract(web)

    /**
     * Calls Bridge.send directly on the test thread rather than through JavaScript.
     */
    fun send(json: String) = (page.getJavascriptInterface("QualevelNative") as Bridge).send(json)

    /**
     * A timeout message lists every script the page has received so far.
     */
    fun <T> await(what: String, cond: () -> T?): T =
        com.qualevel.assistant.await("$what；页面收到 ${page.scripts}", cond)

    /** 页面收到的 Qualevel.voiceEvent 事件。 */
    fun voiceEvents(): List<JSONObject> = page.scripts.filter { it.startsWith("Qualevel.voiceEvent({") }
        .map { JSONObject(it.removePrefix("Qualevel.voiceEvent(").removeSuffix(")")) }

    /**
     * Returns the first match only. Tests therefore clear page.scripts before waiting for a second
     * script with the same prefix.
     */
    fun awaitScript(prefix: String): String = await(prefix) { page.scripts.firstOrNull { it.startsWith(prefix) } }

    fun idleMain() = ShadowLooper.shadowMainLooper().idle()
}

/** 反复执行主线程消息，直到 cond 给出非空且非 false 的值，或 10 秒超时。 */
fun <T> await(what: String, cond: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.shadowMainLooper().idle()
        // false keeps waiting, so Boolean conditions work. Any other non-null value, true
        // included, is returned as the result.
        cond()?.let { if (it != false) return it }
        // The deadline is checked after cond, so cond runs at least once, and one more 20 ms round
        // can pass after the deadline.
        if (System.currentTimeMillis() > end) fail("超时：$what")
        Thread.sleep(20)
    }
}

/** 模拟麦克风：按实时节奏（16 kHz 16 位，32 字节一毫秒）给出振幅固定的方波。 */
class PacedMic(private val amplitude: Int) : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // sizeInBytes/32 milliseconds: 3200 bytes sleeps 100 ms, matching 16000 samples of 2 bytes
        // per second.
        Thread.sleep(sizeInBytes / 32L)
        for (i in 0 until sizeInBytes / 2) {
            // Samples alternate +amplitude and -amplitude, so the mean absolute level equals
            // amplitude. With 3000 this gives "平均响度 3000" in VoiceStub.transcribe.
            val v = if (i % 2 == 0) amplitude else -amplitude
            audioData[offsetInBytes + 2 * i] = (v and 0xFF).toByte()
            audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
        }
        // Always reports a full read, so the source never ends.
        return sizeInBytes
    }
}

/** 记下写进 AudioTrack 的全部音频；realtime 时像真设备那样按 24 kHz 16 位的节奏（48 字节一毫秒）阻塞写入。 */
class SpeakerTap(private val realtime: Boolean = false) : ShadowAudioTrack.OnAudioDataWrittenListener {
    private val written = ByteArrayOutputStream()
    /**
     * Copies under the same lock the listener writes with, so readers get a consistent snapshot.
     */
    val bytes: ByteArray get() = synchronized(written) { written.toByteArray() }
    override fun onAudioDataWritten(audioTrack: AudioTrack, audioData: ByteArray, format: AudioFormat) {
        // Sleeping inside the listener blocks the writing thread like a blocking write: 9600 bytes
        // take 200 ms.
        if (realtime) Thread.sleep(audioData.size / 48L)
        synchronized(written) { written.write(audioData) }
    }
}

/** 期望的播放音频：16 位小端样本放大 1.6 倍并限幅。 */
fun gained(pcm: ByteArray): ByteArray = ByteArray(pcm.size).also { out ->
    for (i in 0 until pcm.size / 2) {
        // The high byte is sign-extended by toInt, so bytes 0x00, 0x80 give -32768.
        val s = (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)
        // toInt truncates toward zero before clamping. A sample of 514 (bytes 2, 2) becomes 822,
        // and a peak of 24000 gives 38400, which clamps to 32767.
        val v = (s * 1.6).toInt().coerceIn(-32768, 32767)
        out[2 * i] = (v and 0xFF).toByte()
        out[2 * i + 1] = (v shr 8).toByte()
    }
}
