/*
 * Checks for a newer app build by fetching a JSON manifest from Constants.WEB_BASE on a background
 * thread and comparing its android.versionCode with the installed versionCode. When the remote
 * code is higher and a download URL is given, it shows a dialog on the UI thread whose positive
 * button opens that URL with an ACTION_VIEW intent. check is the only entry point, and showDialog
 * appears only when the Context passed in is an Activity. Every failure is swallowed, so the check
 * never surfaces an error.
 */
package com.qualevel.assistant

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 轻量检查更新：
 * - 从后端 /ai/web/app-version.json 读取最新版本号与下载地址
 * - 有新版本：弹窗提示，“去更新”跳转浏览器下载 APK
 */
object AppUpdate {

    /**
     * Any lookup failure yields 1, so a remote versionCode of 2 or more still counts as newer.
     */
    private fun localVersionCode(ctx: Context): Int {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // The deprecated Int versionCode is used because the manifest's versionCode is
            // compared as an Int.
            @Suppress("DEPRECATION")
            pi.versionCode
        } catch (t: Throwable) { 1 }
    }

    /** 后台拉新版；若有更新弹窗（在主线程弹） */
    fun check(ctx: Context) {
        // Trailing slashes are trimmed so the path joins with exactly one slash, and a blank base
        // skips the check without starting a thread.
        val base = Constants.WEB_BASE.trimEnd('/')
        if (base.isBlank()) return
        // Each call starts a fresh thread, because the network request cannot run on the main
        // thread.
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$base/app-version.json")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                    // no-store asks caches not to serve a stale manifest.
                    setRequestProperty("Cache-Control", "no-store")
                }
                // return@Thread only leaves the lambda, so finally still disconnects.
                if (conn.responseCode != 200) return@Thread
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val data = JSONObject(body)
                val android = data.optJSONObject("android") ?: return@Thread
                // A missing versionCode defaults to the local code, which then fails the check
                // below: local 5 gives remote 5, and 5 <= 5 returns with no dialog.
                val remoteCode = android.optInt("versionCode", localVersionCode(ctx))
                val remoteName = android.optString("versionName", "")
                val downloadUrl = android.optString("downloadUrl", "")
                val changelog = android.optString("changelog", "")
                // Only a strictly greater code prompts: local 5 and remote 6 shows the dialog.
                if (remoteCode <= localVersionCode(ctx)) return@Thread
                if (downloadUrl.isBlank()) return@Thread
                showDialog(ctx, remoteName, changelog, downloadUrl)
            } catch (t: Throwable) {
                // 静默失败
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    private fun showDialog(ctx: Context, versionName: String, changelog: String, url: String) {
        // A non-Activity context silently skips the dialog, since runOnUiThread belongs to
        // Activity.
        val act = ctx as? Activity ?: return
        act.runOnUiThread {
            try {
                val msg = if (changelog.isBlank()) "有新版本可用，建议更新到最新版本。" else changelog
                AlertDialog.Builder(ctx)
                    .setTitle(if (versionName.isBlank()) "发现新版本" else "发现新版本 $versionName")
                    .setMessage(msg)
                    .setPositiveButton("去更新") { _, _ ->
                        try {
                            // startActivity throws if no app can open the URL, and that failure is
                            // ignored.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (t: Throwable) {}
                    }
                    .setNegativeButton("稍后", null)
                    .setCancelable(true)
                    .show()
            } catch (t: Throwable) {}
        }
    }
}
