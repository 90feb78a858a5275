package com.qualevel.assistant

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL

/**
 * 主界面：全屏 WebView 承载本地页面，页面通过 Bridge 调用原生能力。
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var bridge: Bridge
    /**
     * Only the latest request's callback is kept: asking again before the result arrives replaces
     * the earlier callback, so the earlier one is never called.
     */
    private var micCallback: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById<WebView>(R.id.web)!!
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        bridge = Bridge(this)
        web.addJavascriptInterface(bridge, "QualevelNative")
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Fires after every finished load, so a reload notifies the bridge again.
                bridge.notifyReady()
            }
        }
        web.loadUrl("file:///android_asset/index.html")
        AppUpdate.check(this)
    }

    /** 在 WebView 中执行脚本（主线程调用）。 */
    fun evalJs(js: String) {
        web.evaluateJavascript(js, null)
    }

    /** 申请麦克风权限，结果通过 cb 回传。 */
    fun requestMicPermission(cb: (Boolean) -> Unit) {
        micCallback = cb
        requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored and leave the pending callback in place.
        if (requestCode != REQ_MIC) return
        val cb = micCallback ?: return
        // The callback is cleared before it runs, so a repeated result for the same request cannot
        // call it a second time.
        micCallback = null
        // An empty grantResults, as when the request is cancelled, counts as denied.
        cb(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    /** 后台下载图片并写入系统相册。 */
    fun saveImageToGallery(url: String, cb: (Boolean, String) -> Unit) {
        // cb is invoked on this background thread, not on the main thread, so a callback that
        // touches the WebView has to switch threads first.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                }
                // Any status other than 200, including other 2xx codes, is reported as a failure
                // that includes the code.
                if (conn.responseCode != 200) { cb(false, "下载失败：HTTP ${conn.responseCode}"); return@Thread }
                // Content-Type is cut at its first ';' and trimmed, so "image/jpeg; q=1" gives
                // "image/jpeg". A missing or blank type falls back to image/png.
                val mime = conn.contentType?.substringBefore(';')?.trim()?.ifEmpty { null } ?: "image/png"
                // The whole body is read into memory before the gallery entry is created, so a
                // failed download leaves no empty entry behind.
                val bytes = conn.inputStream.use { it.readBytes() }
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "qualevel_${System.currentTimeMillis()}")
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: run { cb(false, "写入相册失败"); return@Thread }
                contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                cb(true, "已保存到相册")
            } catch (t: Throwable) {
                // Reports the exception message or, when it has none, the simple class name.
                // finally still disconnects on this path and on both early returns.
                cb(false, "保存失败：${t.message ?: t.javaClass.simpleName}")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    override fun onDestroy() {
        // The bridge is released while the activity is still alive, before super tears it down.
        bridge.release()
        super.onDestroy()
    }

    companion object {
        private const val REQ_MIC = 1001
    }
}
