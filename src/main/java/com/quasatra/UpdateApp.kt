/*
 * Downloads an update package from the url in its intent into the app's external files directory
 * and reports progress to a local update page. It then hands the file to the system installer. The
 * download runs in an IO coroutine and posts each percent value to the page through runOnUiThread.
 * After the file is written, startInstall checks whether the app may install packages. If it may
 * not, the user is asked, and the flow resumes in onActivityResult, which reuses the saved
 * fileApk. Download errors and a refused permission are shown through the page's errorUpdate
 * function.
 */
package com.quasatra

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateApp : AppCompatActivity() {

    private var urlAPK: String = ""
    var myWebView: WebView? = null
    /**
     * Set in onCreate before the download starts, and read again by onActivityResult after the
     * permission screen returns.
     */
    private lateinit var fileApk: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        urlAPK = intent.getStringExtra("url").toString()

        myWebView = findViewById<WebView>(R.id.webview)
        myWebView!!.settings.javaScriptEnabled = true
        myWebView!!.settings.domStorageEnabled = true
        myWebView!!.webChromeClient = WebChromeClient()
        myWebView!!.loadUrl("file:///android_asset/update.html")

        fileApk = File(getExternalFilesDir(null), "MegaFlix.apk")

        // Network and file work run on the IO dispatcher. Any exception thrown inside the block
        // lands in the catch below and shows the error message.
        CoroutineScope(Dispatchers.IO).launch {
            try {

                (URL(urlAPK).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connect()

                    // Any status other than 200 reports the error without writing the file.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // This is an Int, and it is -1 when the server sends no length.
                        val fileSize = contentLength
                        var downloadedSize = 0L
                        val inputStream: InputStream = inputStream
                        // FileOutputStream truncates, so each run overwrites the previous
                        // download.
                        val outputStream = FileOutputStream(fileApk)
                        val buffer = ByteArray(4096)
                        var bytesRead = inputStream.read(buffer)
                        while (bytesRead != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            // Example: 1048576 of 4194304 bytes gives 104857600 / 4194304 = 25
                            // percent. Because downloadedSize is a Long, multiplying by 100 does
                            // not overflow for large files.
                            downloadedSize += bytesRead
                            // A length that the server doesn't send (-1) gives 0 percent rather than a negative one.
                            val progress = if (fileSize > 0) (downloadedSize * 100) / fileSize else 0L
                            println("Download progress: $progress%")
                            // The WebView must be touched on the main thread, so each chunk's
                            // percent is posted there. A read may return fewer than 4096 bytes, so
                            // the same percent can be sent several times.
                            runOnUiThread {
                                myWebView!!.loadUrl("javascript:updatePercent("+ progress +")")
                            }
                            bytesRead = inputStream.read(buffer)
                        }
                        outputStream.flush()
                        outputStream.close()
                        inputStream.close()
                        disconnect()
                        startInstall(fileApk)
                    } else {
                        errorUpdate("Erro no download, tente novamente ou entre em contato com o suporte.")
                    }

                }

            } catch (e: Exception) {
                e.printStackTrace()
                println("Error downloading file: ${e.message ?: "Unknown error"}")
                errorUpdate("Erro no download, tente novamente ou entre em contato com o suporte.")
            }
        }

    }

    private fun startInstall(file: File) {
        if (checkInstallPermissions()) {
            // getUriForFile needs a FileProvider declared with this authority and a path that
            // covers the external files directory; otherwise it throws.
            val apkUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            installApk(apkUri)
        } else {
            requestInstallPermissions()
        }
    }

    private fun checkInstallPermissions(): Boolean {
        // From API 26 the check reads the per-app unknown sources setting; below that it checks
        // the manifest permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else {
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.REQUEST_INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestInstallPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The settings screen comes back through onActivityResult with this request code.
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                ),
                REQUEST_CODE_INSTALL_PACKAGES
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.REQUEST_INSTALL_PACKAGES),
                REQUEST_CODE_INSTALL_PACKAGES
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the install request code is handled. The result code is ignored, and the permission
        // is read again directly.
        if (requestCode == REQUEST_CODE_INSTALL_PACKAGES) {
            if (checkInstallPermissions()) {
                startInstall(fileApk)
            } else {
                errorUpdate("É necessário permitir para continuar a atualização.")
            }
        }
    }

    private fun errorUpdate(message: String) {
        // The message is wrapped in single quotes inside a javascript: url, so the page's
        // errorUpdate receives it as a string literal.
        runOnUiThread { myWebView!!.loadUrl("javascript:errorUpdate('" + message + "')") }
    }

    private fun installApk(apkUri: Uri) {
        // ACTION_INSTALL_PACKAGE is tried first. If no activity resolves it, a VIEW intent with
        // the package archive MIME type is used instead. Both grant read access to the content Uri
        // so the installer can open the file.
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        intent.data = apkUri
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            val fallbackIntent = Intent(Intent.ACTION_VIEW)
            fallbackIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(fallbackIntent)
        }
        // The screen finishes right after launching the installer, whichever intent was used.
        finish()
    }

    override fun onBackPressed() {
        finish()
    }

    companion object {
        private const val REQUEST_CODE_STORAGE = 1
        /**
         * Shared by both permission request paths and matched in onActivityResult.
         */
        private const val REQUEST_CODE_INSTALL_PACKAGES = 2
    }

}
