/*
 * Runs real-time voice talk and text-to-speech through the page interface against VoiceStub. The
 * stub starts with each test instance. setUp points qualevel.endpoint at it, taps the speaker, and
 * sets a paced square wave of amplitude 3000 as the microphone, all before building AppHarness.
 * tearDown destroys the activity before restoring the property and stopping the stub. Voice events
 * are read from the Qualevel.voiceEvent scripts the page receives.
 */
package com.qualevel.assistant

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.VoiceStub

/** 实时语音与朗读：经 MainActivity 注册的接口，对本地 WebSocket 替身。 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class VoiceJobsTest {
    private val stub = VoiceStub().start()
    private val speaker = SpeakerTap()
    private val savedEndpoint = System.getProperty("qualevel.endpoint")
    private lateinit var app: AppHarness

    @Before
    fun setUp() {
        System.setProperty("qualevel.endpoint", stub.endpoint)
        ShadowAudioTrack.addAudioDataListener(speaker)
        ShadowAudioRecord.setSource(PacedMic(3000))
        app = AppHarness()
    }

    @After
    fun tearDown() {
        app.controller.pause().stop().destroy()
        System.setProperty("qualevel.endpoint", savedEndpoint)
        ShadowAudioTrack.removeAudioDataListener(speaker)
        stub.stop()
    }

    private fun AppHarness.has(type: String, test: (JSONObject) -> Boolean = { true }) =
        voiceEvents().any { it.optString("type") == type && test(it) }

    @Test
    fun voiceTalkStreamsMicrophoneAndPlaysReplies() {
        // Granted up front, so voiceStart connects without a permission request. The tests below
        // leave it ungranted to cover the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.send("""{"op":"voiceStart"}""")
        app.await("已连接") { app.has("state") { it.optString("state") == "connected" } }
        // The first state event the page sees must be connecting.
        assertEquals("connecting", app.voiceEvents().first { it.optString("type") == "state" }.getString("state"))

        val greeting = "你好，我是小墨，很高兴和你聊天。"
        app.await("问候文本") { app.has("replyText") { it.optBoolean("final") && it.optString("text") == greeting } }
        // The stub sends reply text in 4-character pieces, so the first non-final replyText is the
        // greeting's first four characters.
        assertTrue(app.has("replyText") { !it.optBoolean("final") && it.optString("text") == greeting.take(4) })
        // The stub's sine is 2400 samples per character, and playback applies the gain.
        val audio = gained(VoiceStub.speech(greeting))
        app.await("问候音频") { speaker.bytes.size >= audio.size }
        // Only the greeting's length is compared, because replies to the microphone can follow it.
        assertArrayEquals(audio, speaker.bytes.copyOf(audio.size))

        // After 32000 bytes (one second at 16 kHz, 16-bit), the stub reports 1.0 s, and the ±3000
        // square wave averages 3000.
        app.await("麦克风转写") { app.has("userText") { it.optBoolean("final") && it.optString("text") == "听到 1.0 秒声音，平均响度 3000" } }
        app.send("""{"op":"voiceStop"}""")
        app.await("会话结束") { stub.open.isEmpty() }
        // One session.create in total: voiceStop closed the only connection.
        assertEquals(1, stub.sessions.get())
        val focus = shadowOf(app.activity.getSystemService(AudioManager::class.java))
        app.await("交还音频焦点") { focus.lastAbandonedAudioFocusListener }
        // Focus has to be abandoned with the same listener it was requested with.
        assertSame(focus.lastAudioFocusRequest.listener, focus.lastAbandonedAudioFocusListener)
    }

    private fun answerMicRequest(result: Int) {
        val request = shadowOf(app.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // Replays the recorded request code, so the result passes the activity's request-code
        // check.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun voiceStartAsksForMicrophoneAndStartsOnceGranted() {
        app.send("""{"op":"voiceStart"}""")
        // No session before the permission answer.
        assertEquals(0, stub.sessions.get())
        answerMicRequest(PackageManager.PERMISSION_GRANTED)
        app.await("已连接") { app.has("state") { it.optString("state") == "connected" } }
    }

    @Test
    fun voiceStartReportsDeniedMicrophone() {
        app.send("""{"op":"voiceStart"}""")
        answerMicRequest(PackageManager.PERMISSION_DENIED)
        app.await("拒绝提示") { app.has("error") { it.optString("message") == "麦克风权限被拒绝，请在系统设置中开启" } }
        // A denial must not open any connection.
        assertEquals(0, stub.sessions.get())
    }

    @Test
    fun ttsPlaysSpeechWithGainAndFallsBackWhenServiceIsDown() {
        val text = "今天天气很好"
        // 上一轮的连接还开着就开始新一轮：只播放新一轮，旧连接的回调不影响它。
        app.send("""{"op":"tts","text":"上一句"}""")
        // assertArrayEquals below compares the whole capture, so any audio from "上一句" would fail
        // it.
        app.send("""{"op":"tts","text":"$text"}""")
        // 替身的正弦振幅 24000，放大 1.6 倍后峰值超出 16 位范围，要限幅。
        val audio = gained(VoiceStub.speech(text))
        app.await("朗读音频") { speaker.bytes.size >= audio.size }
        assertArrayEquals(audio, speaker.bytes)
        assertTrue(app.page.scripts.none { it.startsWith("Qualevel.ttsFallback") })

        // With the stub down, the same request must end in Qualevel.ttsFallback().
        stub.stop()
        app.send("""{"op":"tts","text":"$text"}""")
        app.awaitScript("Qualevel.ttsFallback()")
    }
}
