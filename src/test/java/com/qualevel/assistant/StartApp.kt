/*
 * Starts the app under Robolectric against both local stub servers for manual runs. The stubs
 * start first and their addresses go into the qualevel.webBase and qualevel.endpoint properties
 * before the activity is built. The run then waits up to 10 seconds for the update dialog and
 * prints it along with every script the page received.
 */
package com.qualevel.assistant

import android.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.HttpStub
import stubs.VoiceStub

/**
 * 在 Robolectric 下启动应用（README 的启动命令）：先起 stubs/ 中的替身并把设置指向它们，
 * 再打开 MainActivity，打印页面收到的每个 Qualevel 调用和更新弹窗。不在默认测试集中。
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartApp {
    @Test
    fun run() {
        val http = HttpStub().start()
        val voice = VoiceStub().start()
        System.setProperty("qualevel.webBase", http.webBase)
        System.setProperty("qualevel.endpoint", voice.endpoint)
        println("替身：聊天 API ${http.chatBase}，后端 ${http.webBase}，语音 ${voice.endpoint}")
        val app = AppHarness()
        // await fails the run if no dialog appears within 10 seconds.
        app.await("更新弹窗") { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
            .let { println("弹窗：${shadowOf(it).title} / ${shadowOf(it).message}") }
        app.page.scripts.forEach { println("页面 ← $it") }
        // The activity is destroyed before the stubs stop, so the bridge is released while the
        // servers are still up.
        app.controller.pause().stop().destroy()
        http.stop()
        voice.stop()
    }
}
