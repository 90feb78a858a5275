package com.qualevel.assistant

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 在 Robolectric 下启动应用（README 的启动命令）：打开 MainActivity，
 * 打印页面收到的每个 Qualevel 调用。不在默认测试集中。
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartApp {
    @Test
    fun run() {
        val app = AppHarness()
        app.send("""{"op":"ping"}""")
        app.await("启动") { app.page.scripts.size >= 2 }
        app.page.scripts.forEach { println("页面 ← $it") }
        app.controller.pause().stop().destroy()
    }
}
