/*
 * Runs PlayerMovie under Robolectric against a LocalServer that serves master.m3u8 and en.vtt from
 * the test resources. The fake decoders are installed before each case and the server is closed
 * after it. open starts the activity with the stream address, id "7" and a subtitle list. play
 * then waits for the menus, which the activity builds on its first frame. The cases cover resuming
 * and saving the position, the tutorial counter, lifecycle, wake lock and remote keys. They also
 * cover the settings menus and the user agent of the OkHttp data source.
 */
package com.quasatra

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerMovieTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the store where the activity keeps "timeSave_<id>" and "tutorialView", so the test
     * can seed and read them.
     */
    private val preferences = app.getSharedPreferences("MegaFlix", Context.MODE_PRIVATE)
    /**
     * JUnit builds a new instance for each test method, so each case gets its own server on a
     * fresh port, closed in closeServer.
     */
    private val server = LocalServer()
    /**
     * A JSON list with one WebVTT track at the server's en.vtt, language "en", label "English".
     */
    private val subtitles get() = """[{"url":"${server.url("en.vtt")}","type":"text/vtt","language":"en","label":"English"}]"""

    @Before
    fun device() = Device.installDecoders()

    @After
    fun closeServer() = server.close()

    private fun open(subtitle: String = subtitles) = Device.start(PlayerMovie::class.java, Intent(app, PlayerMovie::class.java)
        .putExtra("url", server.url("master.m3u8")).putExtra("id", "7").putExtra("subtitle", subtitle))

    /** Runs until the first frame, on which the menus are built. */
    private fun play(activity: PlayerMovie): Player {
        // Waits at most 5 s and stops once the quality layout has any child.
        Device.run(5.0) { activity.findViewById<LinearLayout>(R.id.qualityLayout).childCount > 0 }
        return activity.findViewById<PlayerView>(R.id.player_view).player!!
    }

    private fun <T : View> PlayerMovie.view(id: Int) = findViewById<T>(id)

    /**
     * Turns each menu row into its text, plus "(highlighted)" when the text is white and
     * "(chosen)" when the row's "selected" view is visible, for example "90p (highlighted)
     * (chosen)".
     */
    private fun rows(layout: LinearLayout) = (0 until layout.childCount).map { i ->
        val row = layout.getChildAt(i) as LinearLayout
        val text = row.findViewWithTag<TextView>("text")
        text.text.toString() + (if (text.currentTextColor == Color.WHITE) " (highlighted)" else "") +
            (if (row.findViewWithTag<View>("selected").visibility == View.VISIBLE) " (chosen)" else "")
    }

    @Test
    fun playsTheFilmWithItsSubtitlesAndResumesIt() {
        // A saved position of 5000 ms for id 7 and a count of 5 make this the sixth opening, the
        // last one that still shows the tutorial.
        preferences.edit().putLong("timeSave_7", 5000).putInt("tutorialView", 5).commit()
        val controller = open()
        val activity = controller.get()
        // The position is already 5000 before the clock runs, so the activity seeks while it
        // starts up.
        assertEquals(5000, activity.findViewById<PlayerView>(R.id.player_view).player!!.currentPosition)
        val player = play(activity)
        assertTrue(player.isPlaying)
        // The text track comes from the subtitle extra and carries its language and label.
        val text = player.currentTracks.groups.single { it.type == C.TRACK_TYPE_TEXT }.getTrackFormat(0)
        assertEquals("en" to "English", text.language to text.label)
        assertEquals("00:00:40", activity.view<TextView>(R.id.totalTime).text)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        Device.run(2.5)
        val position = player.currentPosition
        assertTrue(position > 5000)
        val saved = preferences.getLong("timeSave_7", 0)
        // The saved value trails the playhead by at least 1.5 s. For a position of 7600 it must
        // lie above 3500 and at or below 6100.
        assertTrue("$saved", saved > 5000 - 1500 && saved <= position - 1500)
        // The label shows the saved value plus 1.5 s in whole seconds; for example, 6000 saved
        // gives (7500 / 1000) = 7, shown as "00:00:07".
        assertEquals(String.format("00:00:%02d", (saved + 1500) / 1000), activity.view<TextView>(R.id.currentTime).text)

        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)

        // The tutorial shows on the first six openings, for 10 s.
        assertEquals(View.VISIBLE, activity.view<View>(R.id.tutorialView).visibility)
        // Opening raised the count from 5 to 6.
        assertEquals(6, preferences.getInt("tutorialView", 0))
        Device.run(10.0)
        assertEquals(View.GONE, activity.view<View>(R.id.tutorialView).visibility)
        controller.pause().stop().destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue((player as ExoPlayer).isReleased)

        // A seventh opening, with a subtitle list that isn't JSON: no tutorial and no text track.
        val again = open("legendas").get()
        assertEquals(View.GONE, again.view<View>(R.id.tutorialView).visibility)
        val playing = play(again)
        assertEquals(Player.STATE_READY, playing.playbackState)
        assertTrue(playing.currentTracks.groups.none { it.type == C.TRACK_TYPE_TEXT })
    }

    @Test
    fun obeysTheRemote() {
        val activity = open().get()
        val player = play(activity)
        val playerView = activity.view<PlayerView>(R.id.player_view)
        val overlay = activity.view<View>(R.id.playerView)

        // Up cycles fill, zoom and fit; the overlay hides 1.5 s after the last key while playing.
        Device.press(activity, KEYCODE_DPAD_UP)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)
        Device.run(1.0)
        Device.press(activity, KEYCODE_DPAD_UP)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView.resizeMode)
        Device.run(1.0)
        assertEquals(View.VISIBLE, overlay.visibility)
        // The second Up ran 0.05 s and then 1.0 s, and the overlay was still up. It is gone 0.6 s
        // later, about 1.65 s after the key.
        Device.run(0.6)
        assertEquals(View.GONE, overlay.visibility)
        Device.press(activity, KEYCODE_DPAD_UP)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.resizeMode)

        Device.press(activity, KEYCODE_DPAD_CENTER)
        assertFalse(player.isPlaying)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.pauseView).visibility)
        val at = player.currentPosition
        Device.press(activity, KEYCODE_DPAD_RIGHT)
        // While paused the position does not drift. The first Right moves 14 s and a quick second
        // one 18 s more, giving at + 32 000.
        assertEquals(at + 14_000, player.currentPosition)
        Device.press(activity, KEYCODE_DPAD_RIGHT)
        assertEquals(at + 32_000, player.currentPosition)
        Device.run(0.7)
        // After 0.7 s with no key, Left steps back 14 s, from at + 32 000 to at + 18 000.
        Device.press(activity, KEYCODE_DPAD_LEFT)
        assertEquals(at + 18_000, player.currentPosition)
        Device.press(activity, KEYCODE_DPAD_CENTER)
        assertTrue(player.playWhenReady)
        // After the seek, playback may buffer first, so the test waits up to 5 s for it to play
        // before checking the pause overlay.
        Device.run(5.0) { player.isPlaying }
        assertEquals(View.GONE, activity.view<View>(R.id.pauseView).visibility)

        // The first Back only warns with a toast and the second finishes the activity.
        Device.press(activity, KEYCODE_BACK)
        assertEquals("Aperte novamente para sair", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        Device.press(activity, KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        // The released player's position no longer overwrites the saved one.
        Device.run(1.5)
        assertTrue(preferences.getLong("timeSave_7", 0) > 0)
    }

    @Test
    fun theSettingsMenuChoosesQualityAudioAndSubtitles() {
        val activity = open().get()
        val player = play(activity)
        val quality = activity.view<LinearLayout>(R.id.qualityLayout)

        Device.press(activity, KEYCODE_DPAD_DOWN)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.configPlayer).visibility)
        assertEquals(R.drawable.gearon, shadowOf(activity.view<ImageView>(R.id.configImage).drawable).createdFromResId)
        assertEquals(View.VISIBLE, quality.visibility)
        // The first Down opens the settings with the gear lit and the quality list showing. The
        // list has Automatico followed by the stream's two heights, and Automatico is both
        // highlighted and chosen.
        assertEquals(listOf("Automatico (highlighted) (chosen)", "90p", "180p"), rows(quality))
        // Portuguese is the preferred audio language from the start.
        assertEquals(listOf("pt"), player.trackSelectionParameters.preferredAudioLanguages)

        Device.press(activity, KEYCODE_DPAD_DOWN)
        Device.press(activity, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Automatico", "90p (highlighted) (chosen)", "180p"), rows(quality))
        // Picking 90p pins the bitrate to a window of one either side of its 30800, that is 30799
        // to 30801, so only that track fits.
        assertEquals(30800 + 1, player.trackSelectionParameters.maxVideoBitrate)
        assertEquals(30800 - 1, player.trackSelectionParameters.minVideoBitrate)
        Device.run(1.0)
        val video = player.currentTracks.groups.single { it.type == C.TRACK_TYPE_VIDEO }
        // After a second the selected video track is the one 90 pixels high.
        assertEquals(listOf(90), (0 until video.length).filter { video.isTrackSelected(it) }.map { video.getTrackFormat(it).height })

        Device.press(activity, KEYCODE_DPAD_UP)
        Device.press(activity, KEYCODE_DPAD_UP)
        Device.press(activity, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Automatico (highlighted) (chosen)", "90p", "180p"), rows(quality))
        // Going back to Automatico lifts the limits to the full 0..Int.MAX_VALUE range.
        assertEquals(Int.MAX_VALUE, player.trackSelectionParameters.maxVideoBitrate)
        assertEquals(0, player.trackSelectionParameters.minVideoBitrate)

        Device.press(activity, KEYCODE_DPAD_RIGHT)
        val audio = activity.view<LinearLayout>(R.id.audioLayout)
        assertEquals(View.VISIBLE to View.GONE, audio.visibility to quality.visibility)
        assertEquals(listOf("Automatico (highlighted) (chosen)", "Portugues", "English"), rows(audio))
        // There are three rows, so three Downs from Automatico would overrun the list. The
        // highlight stops at English, the last row, and does not wrap round to Automatico.
        repeat(3) { Device.press(activity, KEYCODE_DPAD_DOWN) }
        Device.press(activity, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("en"), player.trackSelectionParameters.preferredAudioLanguages)
        assertEquals("English (highlighted) (chosen)", rows(audio)[2])

        Device.press(activity, KEYCODE_DPAD_RIGHT)
        val subtitles = activity.view<LinearLayout>(R.id.subtitleLayout)
        assertEquals(View.VISIBLE, subtitles.visibility)
        // No subtitle row is highlighted yet, though the English track is chosen by default.
        assertEquals(listOf("Desativado", "English (chosen)"), rows(subtitles))
        // The first Down lands on Desativado, and choosing it hides the subtitle view; the next
        // Down and Center bring English back.
        Device.press(activity, KEYCODE_DPAD_DOWN)
        Device.press(activity, KEYCODE_DPAD_CENTER)
        assertEquals(View.GONE, activity.view<PlayerView>(R.id.player_view).subtitleView!!.visibility)
        Device.press(activity, KEYCODE_DPAD_DOWN)
        Device.press(activity, KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, activity.view<PlayerView>(R.id.player_view).subtitleView!!.visibility)
        assertEquals(listOf("en"), player.trackSelectionParameters.preferredTextLanguages)

        // Back closes the menu and dims the gear. After that, Up goes back to changing the resize
        // mode, starting at fill again.
        Device.press(activity, KEYCODE_BACK)
        assertEquals(View.GONE, activity.view<View>(R.id.configPlayer).visibility)
        assertEquals(R.drawable.gearoff, shadowOf(activity.view<ImageView>(R.id.configImage).drawable).createdFromResId)
        Device.press(activity, KEYCODE_DPAD_UP)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, activity.view<PlayerView>(R.id.player_view).resizeMode)
    }

    @Test
    fun theOkHttpDataSourceFetchesWithThePlayersUserAgent() {
        // Only an instance is needed for the factory, so the activity is built without running its
        // lifecycle.
        val activity = Robolectric.buildActivity(PlayerMovie::class.java).get()
        val source = activity.getOkHttpDataSourceFactory(app).createDataSource()
        source.open(DataSpec(Uri.parse(server.url("en.vtt"))))
        val body = ByteArray(100)
        // One read of 100 bytes is enough here because en.vtt fits inside it.
        val read = source.read(body, 0, body.size)
        source.close()
        assertEquals(javaClass.getResource("/media/en.vtt")!!.readText(), String(body, 0, read))
        // LocalServer records every User-Agent it receives, so the last one belongs to this
        // request and shows the value the factory sets.
        assertTrue(server.userAgents.last().endsWith("Chrome/112.0.0.0 Safari/537.36 Edg/112.0.1722.48"))
    }
}
