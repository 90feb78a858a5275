package com.qualevel.assistant

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** 页面加载即完成，并记录页面收到的每一段脚本（ShadowWebView 只保留最后一段）。 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    init { performSuccessfulPageLoadClientCallbacks() }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** 像页面那样驱动 MainActivity：经它注册的接口发 op，读回 Qualevel.xxx 调用。 */
class AppHarness {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val web: WebView get() = activity.findViewById<WebView>(R.id.web)!!
    val page: RecordingWebView get() = Shadow.extract(web)

    fun send(json: String) = (page.getJavascriptInterface("QualevelNative") as Bridge).send(json)

    /** 反复执行主线程消息，直到 cond 成立或超时。 */
    fun <T> await(what: String, seconds: Long = 10, cond: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            ShadowLooper.shadowMainLooper().idle()
            cond()?.let { if (it != false) return it }
            if (System.currentTimeMillis() > end) fail("超时：$what；页面收到 ${page.scripts}")
            Thread.sleep(20)
        }
    }

    fun awaitScript(prefix: String, seconds: Long = 10): String =
        await(prefix, seconds) { page.scripts.firstOrNull { it.startsWith(prefix) } }

    fun idleMain() = shadowOfMain().idle()
    private fun shadowOfMain() = org.robolectric.Shadows.shadowOf(Looper.getMainLooper())
}
