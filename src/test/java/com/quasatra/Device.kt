package com.quasatra

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The host's part under Robolectric: what a device hands the app, and time passing. */
object Device {
    /** A pass-through H.264 decoder, and an AAC one that gives silence, where a device has real ones. */
    fun installDecoders() {
        val levels = intArrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
            .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel51 } }.toTypedArray()
        val video = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setProfileLevels(levels)
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        val audio = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
        val decoders = listOf(
            Triple("pass-through.avc", video, ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }),
            Triple("silent.aac", audio, object : ShadowMediaCodec.CodecConfig.Codec {
                var frameBytes = 0 // an AAC frame decodes to 1024 16-bit samples a channel

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    frameBytes = 2048 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                }

                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    input.position(input.limit())
                    output.put(ByteArray(frameBytes))
                }
            }))
        for ((name, capabilities, codec) in decoders) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(65536, 65536, codec))
        }
    }

    /** Starts the activity as the host does, and hands its players the surface that a device's
     *  screen gives the video; PlayerView's own gives none here. */
    fun <T : Activity> start(activityClass: Class<T>, intent: Intent): ActivityController<T> {
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        views(controller.get().window.decorView).filterIsInstance<PlayerView>().forEach {
            (it.player as? ExoPlayer)?.setVideoSurface(Surface(SurfaceTexture(0)))
        }
        return controller
    }

    /** Lets the main looper's clock run for the given seconds, while the player's threads keep up. */
    fun run(seconds: Double, until: () -> Boolean = { false }) {
        repeat((seconds * 100).toInt()) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    fun press(activity: Activity, keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        run(0.05)
    }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()
}

/** A stream, page or APK host on 127.0.0.1: serves the test resources under /media, or a given body. */
class LocalServer : AutoCloseable {
    val files = mutableMapOf<String, ByteArray>()
    val unsized = mutableSetOf<String>() // paths sent with no Content-Length
    val userAgents = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            userAgents += exchange.requestHeaders.getFirst("User-Agent") ?: ""
            val path = exchange.requestURI.path
            val body = files[path] ?: javaClass.getResource("/media$path")?.readBytes()
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, if (path in unsized) 0 else body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    override fun close() = server.stop(0)
}
