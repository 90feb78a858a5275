/*
 * Runs text chat, the update check and image saving through the interface MainActivity registers,
 * against HttpStub on loopback. Each test starts the stub and points the qualevel.webBase property
 * at it before building AppHarness, because the update check already runs during activity setup.
 * Results are read back from the scripts recorded by RecordingWebView. tearDown restores the
 * property and stops the stub.
 */
package com.qualevel.assistant

import android.app.AlertDialog
import android.content.Intent
import android.content.DialogInterface
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.HttpStub

/** 文本对话、检查更新、保存图片：经 MainActivity 注册的接口，对本地 HTTP 替身。 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class HttpJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private var stub: HttpStub? = null
    /**
     * Read once per test instance and put back in tearDown.
     */
    private val savedWebBase = System.getProperty("qualevel.webBase")

    /**
     * The default stub serves files from stubs/web, relative to the working directory.
     */
    private fun startStub(server: HttpStub = HttpStub()): HttpStub =
        server.start().also { stub = it; System.setProperty("qualevel.webBase", it.webBase) }

    @After
    fun tearDown() {
        System.setProperty("qualevel.webBase", savedWebBase)
        stub?.stop()
    }

    private fun chatOp(stub: HttpStub, messages: String) =
        """{"op":"apiChat","base":"${stub.chatBase}","model":"m1","key":"k","forceSearch":true,"messages":$messages}"""

    @Test
    fun apiChatRepliesWithContentThinkAndSources() {
        val stub = startStub()
        val app = AppHarness()
        // Three messages with the last user turn "天气": the stub answers "你说的是：天气", counts 3
        // messages for model m1, and adds one source because forceSearch is true.
        app.send(chatOp(stub, """[{"role":"user","content":"早上好"},{"role":"assistant","content":"你好"},{"role":"user","content":"天气"}]"""))
        val js = app.awaitScript("Qualevel.apiReply(")
        val reply = JSONObject(js.removePrefix("Qualevel.apiReply(").removeSuffix(")"))
        assertEquals("你说的是：天气", reply.getString("content"))
        assertEquals("共收到 3 条消息，模型 m1", reply.getString("think"))
        assertEquals("天气 的检索结果", reply.getJSONArray("sources").getJSONObject(0).getString("title"))
    }

    @Test
    fun apiChatWithoutMessagesReportsThe400() {
        val stub = startStub()
        val app = AppHarness()
        // The stub rejects an empty messages array with a 400 whose error.message the apiError
        // text must carry.
        app.send(chatOp(stub, "[]"))
        val js = app.awaitScript("Qualevel.apiError(")
        assertTrue(js, js.startsWith("Qualevel.apiError(\"HTTP 400 · ") && js.contains("messages 不能为空"))
    }

    @Test
    fun updateCheckOffersNewerVersionAndOpensDownload() {
        startStub()
        val app = AppHarness()
        // The dialog comes from the update check started during activity setup. Its title and
        // notes come from the version file the stub serves.
        val dialog = app.await("更新弹窗") { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
        val shadow = shadowOf(dialog)
        assertEquals("发现新版本 1.8", shadow.title)
        assertEquals("1. 修复语音重连\n2. 朗读更流畅", shadow.message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idleMain()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1/qualevel-1.8.apk", intent.dataString)
    }

    @Test
    fun updateCheckStaysQuietForSameVersion() {
        // This version file names versionCode 8 and "1.7", which the test expects to match the
        // installed app, so no dialog should appear.
        File(tmp.root, "app-version.json").writeText("""{"android":{"versionCode":8,"versionName":"1.7","downloadUrl":"http://127.0.0.1/a.apk"}}""")
        val stub = startStub(HttpStub(tmp.root))
        val app = AppHarness()
        // Waits for the request, then gives the response 500 ms and runs the main queue, so a
        // dialog posted late would already be showing before its absence is checked.
        app.await("更新请求") { stub.server.requestCount >= 1 }
        Thread.sleep(500)
        app.idleMain()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun saveImageWritesDownloadedPictureToGallery() {
        val stub = startStub()
        val app = AppHarness()
        val resolver = shadowOf(app.activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // Robolectric's resolver gives the first insert id 1, so bytes the activity writes to that
        // uri land in saved.
        resolver.registerOutputStream(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved)
        app.send("""{"op":"saveImage","url":"${stub.webBase}/sample.png"}""")
        assertEquals("Qualevel.saveResult(true, \"已保存到相册\")", app.awaitScript("Qualevel.saveResult("))
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        // The stub guesses image/png from the .png file name, and the activity stores that
        // Content-Type.
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertArrayEquals(File("stubs/web/sample.png").readBytes(), saved.toByteArray())

        // Clearing first lets awaitScript find the second result rather than the first.
        app.page.scripts.clear()
        app.send("""{"op":"saveImage","url":""}""")
        // The empty-URL message is not one that saveImageToGallery reports.
        assertEquals("Qualevel.saveResult(false, \"图片地址为空\")", app.awaitScript("Qualevel.saveResult("))
    }
}
