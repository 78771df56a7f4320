/*
 * Checks the path from GetSource to PlayerLive end to end. The bridge's openLive is called with an
 * HLS master list served by LocalServer. The intent it starts is handed to Device.start, and then
 * the test waits for the player to become ready. Destroying the activity must release the player.
 */
package com.quasatra

import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerLiveTest {
    @Test
    fun playsTheLiveStreamThatGetSourceHandsOn() = LocalServer().use { server ->
        Device.installDecoders()
        val app = RuntimeEnvironment.getApplication()
        val source = Device.start(GetSource::class.java, Intent(app, GetSource::class.java)).get()
        val bridge = shadowOf(source.findViewById<android.webkit.WebView>(R.id.webview)).getJavascriptInterface("MegaFlix")
        (bridge as GetSource.WebAppInterface).openLive(server.url("master.m3u8"))

        val live = Device.start(PlayerLive::class.java, shadowOf(app).nextStartedActivity)
        val player = live.get().findViewById<PlayerView>(R.id.player_view).player as ExoPlayer
        // The run stops early once the player is ready. The assertion after it tells a success
        // from a five-second timeout.
        Device.run(5.0) { player.playbackState == Player.STATE_READY }
        assertEquals(Player.STATE_READY, player.playbackState)
        assertEquals(server.url("master.m3u8"), player.currentMediaItem!!.localConfiguration!!.uri.toString())

        // The lifecycle steps run in the order the system would use, and release happens in
        // onDestroy.
        live.pause().stop().destroy()
        assertTrue(player.isReleased)
    }
}
