/*
 * Plays the host for one run, driven by system properties, and prints a text picture of the
 * result. It installs the fake decoders, allows package installs, and builds the intent from the
 * "extra." properties. Then it starts the named activity through Device, runs the clock and sends
 * the keys. The dump then walks the view tree in order, printing web view addresses, the player's
 * state and chosen tracks, and each shown text. After that it lists the toasts and drains every
 * activity start that was queued.
 */
package com.quasatra

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * The start: does what the host does for the activity named by -Dactivity, with the string extras
 * -Dextra.NAME=value, then sends the keys -Dkeys=DPAD_DOWN,... after -Dseconds (default 3) of run
 * time, and prints what the screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Without these, ExoPlayer finds no H.264 or AAC decoder under Robolectric and playback
        // cannot reach the ready state.
        Device.installDecoders()
        // A device where the user has let the app install packages.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        // The name is taken inside com.quasatra; with no -Dactivity the text becomes
        // "com.quasatra.null" and forName throws ClassNotFoundException.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("com.quasatra." + System.getProperty("activity")) as Class<Activity>
        val intent = Intent(app, activityClass)
        for (name in System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }) {
            intent.putExtra(name.removePrefix("extra."), System.getProperty(name))
        }
        val activity = Device.start(activityClass, intent).get()
        Device.run(System.getProperty("seconds", "3").toDouble())
        // With the empty default, split gives one blank entry, which the filter drops, so no key
        // is sent. "DPAD_DOWN, BACK" sends KEYCODE_DPAD_DOWN and then KEYCODE_BACK, since each
        // name is trimmed.
        for (key in System.getProperty("keys", "").split(",").filter { it.isNotBlank() }) {
            println("key: $key")
            Device.press(activity, KeyEvent.keyCodeFromString("KEYCODE_${key.trim()}"))
            Device.run(0.3)
        }

        println("== ${activityClass.simpleName}${if (activity.isFinishing) " (finished)" else ""}")
        // A shown view tagged "selected" marks the next shown TextView in tree order with "* ",
        // and that print clears the mark again.
        var selected = false
        for (view in Device.views(activity.window.decorView)) {
            when {
                view is WebView -> println("webview ${view.resources.getResourceEntryName(view.id)}: ${shadowOf(view).lastLoadedUrl}")
                view is PlayerView -> view.player?.let { printPlayer(it) }
                view.tag == "selected" && view.isShown -> selected = true
                view is TextView && view.isShown -> {
                    println("text: ${if (selected) "* " else ""}${view.text}")
                    selected = false
                }
            }
        }
        // The toast's text is read from a field of its shadow by reflection.
        for (toast in shadowOf(app).shownToasts) println("toast: ${ReflectionHelpers.getField<String>(Shadow.extract(toast), "text")}")
        // The loop empties Robolectric's queue of started activities. It prints the component
        // class or, when there is none, the action, along with the data, the type and every extra.
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            println("started: ${next.component?.className ?: next.action} data=${next.data} type=${next.type}" +
                (next.extras?.keySet()?.joinToString("") { " $it=${next.extras?.get(it)}" } ?: ""))
        }
    }

    private fun printPlayer(player: Player) {
        // A state outside these four prints as "null".
        val state = mapOf(Player.STATE_IDLE to "idle", Player.STATE_BUFFERING to "buffering", Player.STATE_READY to "ready", Player.STATE_ENDED to "ended")
        println("player: ${state[player.playbackState]}${if (player.isPlaying) ", playing" else ""} at ${player.currentPosition} ms of ${player.duration} ms, ${player.currentMediaItem?.localConfiguration?.uri}")
        player.playerError?.let { println("player error: ${it.errorCodeName} ${it.cause}") }
        for (group in player.currentTracks.groups) {
            // Only selected tracks are printed. The size shows only when the width is positive,
            // that is for video formats.
            for (i in 0 until group.length) if (group.isTrackSelected(i)) {
                val format = group.getTrackFormat(i)
                println("track: ${format.sampleMimeType} ${format.language ?: ""} ${format.label ?: ""} ${if (format.width > 0) "${format.width}x${format.height}" else ""} ${format.bitrate}")
            }
        }
        val parameters = player.trackSelectionParameters
        println("video bitrate limits: ${parameters.minVideoBitrate}..${parameters.maxVideoBitrate}; preferred audio ${parameters.preferredAudioLanguages}, text ${parameters.preferredTextLanguages}")
    }
}
