/*
 * Checks UpdateApp, which downloads the APK named by the "url" extra into the app's external files
 * folder as MegaFlix.apk. It reports progress to its page through javascript:updatePercent and
 * then starts the package installer on a FileProvider address. When installs are not allowed, it
 * first asks through the settings screen; failures reach the page through errorUpdate. The update
 * helper sets the permission, starts the activity, and waits up to 20 s for an install start or an
 * error.
 */
package com.quasatra

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.webkit.WebView
import java.io.File
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UpdateAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    /**
     * This is the content address FileProvider gives the saved MegaFlix.apk, and every install
     * start is expected to carry it.
     */
    private val apkUri = "content://com.quasatra.fileprovider/files/MegaFlix.apk"

    @After
    fun closeServer() = server.close()

    @Before
    fun newProcess() {
        // FileProvider keeps the folders it shares, which the sandbox moves from test to test.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    private fun update(path: String, installsAllowed: Boolean): UpdateApp {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(installsAllowed)
        val activity = Device.start(UpdateApp::class.java, Intent(app, UpdateApp::class.java).putExtra("url", server.url(path))).get()
        // peek leaves the started intent queued, so the case can still take it with
        // nextStartedActivity.
        Device.run(20.0) { shadowOf(app).peekNextStartedActivity() != null || page(activity).contains("errorUpdate") }
        return activity
    }

    private fun page(activity: UpdateApp) = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun downloadsTheApkAndOpensTheInstaller() {
        // Past 21 MB, downloaded bytes times 100 no longer fit in an Int.
        val apk = ByteArray(22_000_000) { it.toByte() }
        server.files["/app.apk"] = apk
        val activity = update("app.apk", installsAllowed = true)
        assertEquals("javascript:updatePercent(100)", page(activity))
        assertArrayEquals(apk, File(app.getExternalFilesDir(null), "MegaFlix.apk").readBytes())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to apkUri, installer.action to installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The flag lets the installer read the file through the content address.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(activity.isFinishing)

        // Sent with no length, the file still installs, with no percent past 0.
        server.files["/unsized.apk"] = ByteArray(10_000)
        // For paths in unsized, LocalServer passes 0 as the length, which HttpServer sends as a
        // chunked body of any size.
        server.unsized += "/unsized.apk"
        val unsized = update("unsized.apk", installsAllowed = true)
        Device.run(0.1)
        // With no length known, the percent stays at 0 until the installer opens.
        assertEquals("javascript:updatePercent(0)", page(unsized))
        assertEquals(apkUri, shadowOf(app).nextStartedActivity.data.toString())
    }

    @Test
    fun asksForThePermissionToInstall() {
        server.files["/app.apk"] = ByteArray(10_000)
        for (allowedOnReturn in listOf(true, false)) {
            val activity = update("app.apk", installsAllowed = false)
            val setting = shadowOf(activity).nextStartedActivityForResult
            // The settings screen for unknown sources is started for result with request code 2.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to 2, setting.intent.action to setting.requestCode)
            assertEquals("package:com.quasatra", setting.intent.data.toString())

            shadowOf(app.packageManager).setCanRequestPackageInstalls(allowedOnReturn)
            // Both rounds return RESULT_OK, so only the package manager's answer differs between
            // them.
            shadowOf(activity).receiveResult(setting.intent, Activity.RESULT_OK, null)
            Device.run(0.1)
            if (allowedOnReturn) {
                assertEquals(apkUri, shadowOf(app).nextStartedActivity.data.toString())
            } else {
                assertEquals("javascript:errorUpdate('É necessário permitir para continuar a atualização.')", page(activity))
            }
        }
    }

    @Test
    fun tellsThePageWhenTheDownloadFails() {
        // LocalServer answers 404 for a path with no file or resource, so the download fails.
        val activity = update("missing.apk", installsAllowed = true)
        assertEquals("javascript:errorUpdate('Erro no download, tente novamente ou entre em contato com o suporte.')", page(activity))

        // With no url the download can't start, and the page hears of it the same way.
        val noUrl = Device.start(UpdateApp::class.java, Intent(app, UpdateApp::class.java)).get()
        Device.run(5.0) { page(noUrl).contains("errorUpdate") }
        // A missing address and a failed download give the page the same message.
        assertEquals(page(activity), page(noUrl))
    }
}
