/*
 * Plays the stream whose address comes in the "url" extra in an ExoPlayer shown by the layout's
 * PlayerView, full screen with the system bars hidden, and starts playback as soon as it is ready.
 * The player lives from onCreate to onDestroy, which releases it.
 */
package com.quasatra

import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerLive : AppCompatActivity() {
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // A missing extra becomes the text "null" here, not a Kotlin null, so the player is still
        // built and given that as its address.
        val url: String = intent.getStringExtra("url").toString()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_live)

        player = ExoPlayer.Builder(this).build()
        findViewById<PlayerView>(R.id.player_view).player = player
        player!!.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        player!!.prepare()
        player!!.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the player's decoders and threads; clearing the field leaves no
        // reference to the released instance.
        player?.release()
        player = null
    }
}
