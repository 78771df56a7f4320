/*
 * Full-screen video player activity driven by remote-control key presses: onCreate reads the
 * stream URL, id and subtitle JSON from the intent, restores the saved position and builds an
 * ExoPlayer in createPlayer. Key-down events are routed by the controlPlayer mode, where 0 means
 * playback keys and 1 to 3 mean the quality, audio and subtitle menus. After the first rendered
 * frame, configFirstPlayer fills those menus from the player's track groups. Each menu row is a
 * LinearLayout tagged with an Int index, which the control and select methods look up and turn
 * into track-selector parameters. While playing, a main-thread runnable refreshes the time bar and
 * saves the position every second, and the overlay hides 1.5 s after the last key. The wake lock
 * follows the pause and resume lifecycle.
 */
package com.quasatra

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

import com.beust.klaxon.JsonArray
import com.beust.klaxon.Klaxon

import java.io.StringReader
import java.util.Timer
import java.util.TimerTask

import okhttp3.OkHttpClient

@Suppress("DEPRECATION")
class PlayerMovie : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * True only during the 2.5 s after a first back press in playback mode; a second press inside
     * that window makes alertExit close the activity.
     */
    private var back: Boolean = false
    private lateinit var streamUrl: String
    private lateinit var playerID: String
    /**
     * Key-routing mode read by the key listener: 0 playback, 1 quality menu, 2 audio menu, 3
     * subtitle menu. setActiveConfig sets it and closeConfig resets it to 0.
     */
    private var controlPlayer = 0

    /**
     * Guards configFirstPlayer so the menus are built once per player; createPlayer resets it to
     * false and configFirstPlayer sets it to true.
     */
    private var hasPlayerLoaded = false
    private lateinit var wakeLock: PowerManager.WakeLock


    private  var player: ExoPlayer? = null
    /**
     * Tag of the highlighted quality row. It starts at 0, the "Automatico" row, so the first DOWN
     * moves to tag 1. indexQualityOld holds the last tag that matched a row and is restored when
     * navigation runs past either end.
     */
    private var indexQuality  = 0
    private var indexQualityOld  = 0

    /**
     * Resolutions ("WxH") already listed, used only to avoid duplicate rows; quality row tags come
     * from track indices, not from positions in this list.
     */
    private val arrayQuality = mutableListOf<String>()
    private lateinit var qualityContainer: LinearLayout

    /**
     * Starts at -1, a tag no row has, so nothing is highlighted until the first DOWN moves to tag
     * 0; an UP from here gives -2, finds no row and falls back to -1.
     */
    private var indexAudio  = -1
    private var indexAudioOld  = -1
    /**
     * Language per audio row; a row's tag is its index here, and selectAudio reads the preferred
     * language through that tag.
     */
    private val arrayAudio = mutableListOf<String>()
    private lateinit var audioContainer: LinearLayout

    private var indexSubTitle  = -1
    private var indexSubTitleOld  = -1
    /**
     * Language per subtitle row, indexed by row tag; index 0 is "Desativado", which selectSubTitle
     * treats as "hide subtitles".
     */
    private val arraySubTitle = mutableListOf<String>()
    private lateinit var subtitleContainer: LinearLayout

    /**
     * Side-loaded subtitles parsed from the intent; it stays null when parsing fails, and the
     * media item then gets an empty subtitle list.
     */
    private var dataSubTitle: List<SubTitle>? = null

    /**
     * Seek step in ms. Each LEFT or RIGHT press adds 4000 before seeking, so the first press jumps
     * 14 s, a quick second press 18 s, and so on; 600 ms without a press resets it to 10000.
     */
    private var secondsTime = 10_000L

    /**
     * Created once and reused, so removeCallbacks can cancel the pending reset each time another
     * seek key arrives.
     */
    private var runnableSeconds: Runnable? = null
    /**
     * Main-thread handler shared by the seek-step reset and the overlay hide; the hide is posted
     * with playerView as its token, so it can be cancelled on its own.
     */
    private val handlerSeconds = Handler(Looper.getMainLooper())

    /**
     * Position in ms restored from "timeSave_<id>"; createPlayer seeks to it right after prepare.
     */
    private var timeSave = 0L

    private lateinit var trackSelector: DefaultTrackSelector

    /**
     * Resize mode cycle: 1 fit, 2 fill, 3 zoom.
     */
    private var aspectVideo = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_movie)

        sharedPreferences = this.getSharedPreferences("MegaFlix", Context.MODE_PRIVATE)
        // A missing extra makes getStringExtra return null, and toString turns that into the text
        // "null", so these fields are never Kotlin null.
        streamUrl = intent.getStringExtra("url").toString()
        playerID = intent.getStringExtra("id").toString()

        println("a url é = $streamUrl")
        println(streamUrl)

        // The subtitle extra is expected to be a JSON array of objects with url, type, language
        // and label. Any failure, including a parse result that is not a JsonArray, is only
        // printed and leaves dataSubTitle null.
        try {
            val klaxon = Klaxon()
            val result = intent.getStringExtra("subtitle").toString()
            val jsonObject = klaxon.parser(SubTitle::class).parse(StringReader(result))
            dataSubTitle = klaxon.parseFromJsonArray<SubTitle>(jsonObject as JsonArray<*>)
        }catch (e: Exception){
            println(e.message)
        }

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The screen-bright wake lock keeps the display on during playback. It is released in
        // onPause and taken again in onResume; onDestroy releases it only if it is still held.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyApp::MyWakeLock")

        wakeLock.acquire()


        // Read before createPlayer, which seeks to this value.
        timeSave = sharedPreferences.getLong("timeSave_$playerID", 0L)

        // The tutorial overlay shows while the counter is 0 to 5, six launches in all; it is
        // hidden 10 s later, and the counter is increased each time it shows.
        val numberView = sharedPreferences.getInt("tutorialView", 0)

        if (numberView < 6) {
            findViewById<LinearLayout>(R.id.tutorialView).visibility = View.VISIBLE

            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<LinearLayout>(R.id.tutorialView).visibility = View.GONE
            }, 10000)

            val editor = sharedPreferences.edit()
            editor.putInt("tutorialView", numberView + 1)
            editor.apply()
        }

        playerView = findViewById(R.id.player_view)

        qualityContainer = findViewById(R.id.qualityLayout)
        audioContainer = findViewById(R.id.audioLayout)
        subtitleContainer = findViewById(R.id.subtitleLayout)

         // Must run after playerView is found, since createPlayer attaches the player to it, and
         // after dataSubTitle and timeSave are set, since both go into the media item.
         createPlayer()


        playerView.isFocusableInTouchMode = true
        playerView.requestFocus()

        // Only ACTION_DOWN is handled, so each press acts once. Returning false leaves the event
        // unconsumed for the view's default handling.
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when(controlPlayer){
                    0 -> controlPlayer(keyCode)
                    1 -> controlQuality(keyCode)
                    2 -> controlAudio(keyCode)
                    3 -> controlSubtitle(keyCode)
                }
            }
            false
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        // onPause may already have released the lock, and releasing a lock that is not held is not
        // allowed, hence the check. player is null here after alertExit, so the safe call skips a
        // second release.
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

     /**
      * Bound to DPAD_UP in playback mode. aspectVideo starts at 1, so the first press gives FILL,
      * then ZOOM, then back to FIT.
      */
     private fun updateAspect(){
            aspectVideo++
             if(aspectVideo > 3){
                aspectVideo = 1
            }
            when(aspectVideo){
                1 -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                2 -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                3 -> playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
    }

    /**
     * Toggles the control overlay (the layout with id playerView), not the PlayerView video
     * surface held in the playerView field.
     */
    private fun setVisiblePlayer(visible: Int){
        findViewById<LinearLayout>(R.id.playerView).visibility = visible
    }

    /**
     * Runs every second from the runnable in createPlayer and after each seek. The bar is two
     * weighted layouts whose weights add up to 100: at 30 min of a 120 min video the weights are
     * 25 and 75. A duration that is not yet known is not positive, so the bar falls back to 0.
     */
    private fun updateTime(){
        val duration: Long = player?.duration ?: 0
        val currentPosition: Long = player?.currentPosition ?: 0

        val formattedTime = formatTime(currentPosition)

        val percentPlayer: Float = if(duration > 0){
            (currentPosition.toFloat() / duration.toFloat()) * 100F
        }else{
            0F
        }
        val percentPlayerNone: Float = 100F - percentPlayer
        val progresLayoutNone: LinearLayout = findViewById(R.id.percentProgressNone)
        val progresLayout: LinearLayout = findViewById(R.id.percentProgress)

        updatePercent(progresLayout, percentPlayer)
        updatePercent(progresLayoutNone, percentPlayerNone)

        runOnUiThread {
            findViewById<TextView>(R.id.currentTime).text = formattedTime
        }


        val editor = sharedPreferences.edit()
        // The stored position is 1.5 s behind the current one, so a later launch resumes slightly
        // before where playback was.
        editor.putLong("timeSave_$playerID", currentPosition - 1500)
        editor.apply()
    }

     /**
      * Shows one menu (1 quality, 2 audio, 3 subtitle), hides the other two, marks its header
      * white and the rest grey, and then switches key routing to that menu.
      */
     private fun setActiveConfig(type:Int){
        when(type){
            1 -> {
                findViewById<LinearLayout>(R.id.audioLayout).visibility = View.GONE
                findViewById<TextView>(R.id.textAudio).setTextColor(Color.parseColor("#AFAFAF"))
                findViewById<LinearLayout>(R.id.subtitleLayout).visibility = View.GONE
                findViewById<TextView>(R.id.textSubTitle).setTextColor(Color.parseColor("#AFAFAF"))
                findViewById<LinearLayout>(R.id.qualityLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textQuality).setTextColor(Color.parseColor("#FFFFFF"))
            }
            2 -> {
                findViewById<LinearLayout>(R.id.qualityLayout).visibility = View.GONE
                findViewById<TextView>(R.id.textQuality).setTextColor(Color.parseColor("#AFAFAF"))
                findViewById<LinearLayout>(R.id.subtitleLayout).visibility = View.GONE
                findViewById<TextView>(R.id.textSubTitle).setTextColor(Color.parseColor("#AFAFAF"))
                findViewById<LinearLayout>(R.id.audioLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textAudio).setTextColor(Color.parseColor("#FFFFFF"))
            }
            3 -> {
                findViewById<LinearLayout>(R.id.qualityLayout).visibility = View.GONE
                findViewById<TextView>(R.id.textQuality).setTextColor(Color.parseColor("#AFAFAF"))
                findViewById<LinearLayout>(R.id.audioLayout).visibility = View.GONE
                findViewById<TextView>(R.id.textAudio).setTextColor(Color.parseColor("#AFAFAF"))
                findViewById<LinearLayout>(R.id.subtitleLayout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textSubTitle).setTextColor(Color.parseColor("#FFFFFF"))
            }
        }

         controlPlayer = type

    }

    /**
     * Main function to control player
     */
    private fun controlPlayer(keyCode: Int){

        // Any key in playback mode shows the overlay and restarts its 1.5 s hide timer.
        setVisiblePlayer(View.VISIBLE)
        timerVisiblePlayer()

        when(keyCode){
            KEYCODE_BACK -> alertExit()
            // Opens the settings panel on the quality menu and moves key routing there.
            KEYCODE_DPAD_DOWN -> openConfig()
            KEYCODE_DPAD_CENTER -> {
                player?.let {
                    if (it.isPlaying) {
                        it.pause()
                        findViewById<LinearLayout>(R.id.pauseView).visibility = View.VISIBLE
                        setVisiblePlayer(View.VISIBLE)
                    } else {
                        it.play()
                    }
                }
            }
            // The step grows while the key is pressed repeatedly. Example: at 60000 ms a first
            // LEFT uses a 14000 ms step and seeks to 46000, and a RIGHT within 600 ms uses 18000.
            // The delayed reset is re-posted on every press, so it fires only 600 ms after the
            // last one.
            KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT -> {
                secondsTime += 4000
                if(runnableSeconds == null){
                    runnableSeconds = Runnable {
                        secondsTime = 10_000L
                    }
                }
                handlerSeconds.removeCallbacks(runnableSeconds!!)
                handlerSeconds.postDelayed(runnableSeconds!!, 600L)

                val seekPosition = if (keyCode == KEYCODE_DPAD_LEFT) {
                    (player?.currentPosition ?: 0L) - secondsTime
                } else {
                    (player?.currentPosition ?: 0L) + secondsTime
                }
                player?.seekTo(seekPosition)
                // Refreshes the time text, the bar and the saved position straight after the seek
                // instead of waiting for the next one-second tick.
                updateTime()
            }
            KEYCODE_ENTER -> {
                player?.let {
                    if (it.isPlaying) {
                        it.pause()
                        findViewById<LinearLayout>(R.id.pauseView).visibility = View.VISIBLE
                        setVisiblePlayer(View.VISIBLE)
                    } else {
                        it.play()
                    }
                }
            }

            // Cycles the video resize mode.
            KEYCODE_DPAD_UP -> updateAspect()
        }

    }
    /**
     * Select audio config
     */

    private fun controlAudio(keyCode: Int){
        // In each menu, DOWN and UP only move the white highlight; CENTER or ENTER applies the
        // highlighted row. Rows are found by an Int tag equal to the index, so a move past either
        // end finds nothing and restores the last valid index. Example: rows tagged 0 to 2 with
        // index 2, DOWN gives 3, no row, so the index goes back to 2. LEFT and RIGHT switch to the
        // neighbouring menu.
        when(keyCode){
            KEYCODE_BACK -> closeConfig()
            KEYCODE_DPAD_RIGHT -> setActiveConfig(3)
            KEYCODE_DPAD_LEFT -> setActiveConfig(1)
            KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_ENTER -> {
                var applyRow = true
                when(keyCode){
                    KEYCODE_DPAD_DOWN -> {
                        indexAudio += 1
                        applyRow = false
                    }
                    KEYCODE_DPAD_UP -> {
                        indexAudio -= 1
                        applyRow = false
                    }
                }

                val audioSelected: LinearLayout? = audioContainer.findViewWithTag(indexAudio)
                if(audioSelected == null){
                    indexAudio = indexAudioOld
                }else if(applyRow){
                    selectAudio(audioSelected)

                }else{

                    // Every row built by addAudio has a TextView tagged "text", so each child gets
                    // greyed before the chosen one turns white.
                    for (i in 0 until audioContainer.childCount) {
                        val child = audioContainer.getChildAt(i)
                        if (child is LinearLayout) {
                            // Buscar dentro do LinearLayout por TextViews específicas
                            val textView2 = child.findViewWithTag<TextView>("text")
                            textView2.setTextColor(Color.parseColor("#AFAFAF"))
                        }
                    }

                    audioSelected.findViewWithTag<TextView>("text").setTextColor(Color.parseColor("#FFFFFF"))
                    indexAudioOld = indexAudio
                }

            }
        }
    }

    /**
     * Same navigation as the audio menu. Subtitles are the last menu, so only LEFT switches, back
     * to audio.
     */
    private fun controlSubtitle(keyCode: Int){
        when(keyCode){
            KEYCODE_BACK -> closeConfig()
            KEYCODE_DPAD_LEFT -> setActiveConfig(2)
            KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_ENTER -> {
                var applyRow = true
                when(keyCode){
                    KEYCODE_DPAD_DOWN -> {
                        indexSubTitle += 1
                        applyRow = false
                    }
                    KEYCODE_DPAD_UP -> {
                        indexSubTitle -= 1
                        applyRow = false
                    }
                }
                val subTitleSelected: LinearLayout? = subtitleContainer.findViewWithTag(indexSubTitle)
                if(subTitleSelected == null){
                    indexSubTitle = indexSubTitleOld
                }else if(applyRow){
                    selectSubTitle(subTitleSelected)

                }else{

                    for (i in 0 until subtitleContainer.childCount) {
                        val child = subtitleContainer.getChildAt(i)
                        if (child is LinearLayout) {
                            // Buscar dentro do LinearLayout por TextViews específicas
                            val textView2 = child.findViewWithTag<TextView>("text")
                            textView2.setTextColor(Color.parseColor("#AFAFAF"))
                        }
                    }

                    subTitleSelected.findViewWithTag<TextView>("text").setTextColor(Color.parseColor("#FFFFFF"))
                    indexSubTitleOld = indexSubTitle
                }

            }
        }
    }

    /**
     * Builds a row: a horizontal layout tagged with the Int id, holding a 7 dp dot tagged
     * "selected" and a TextView tagged "text". The tag must be an Int, because findViewWithTag
     * compares with equals and the menus look rows up by Int index. The dot starts visible only on
     * the row with id 1.
     */
    private fun addSubTitle(title: String, id: Int){
        val linearLayoutMain = LinearLayout(this)
        linearLayoutMain.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dpToPx(8)
        }
        linearLayoutMain.orientation = LinearLayout.HORIZONTAL
        linearLayoutMain.tag = id


        val linearLayoutSelect = LinearLayout(this)
        linearLayoutSelect.layoutParams = LinearLayout.LayoutParams(
            dpToPx(7),
            dpToPx(7)
        ).apply {
            topMargin = dpToPx(8)
            marginEnd = dpToPx(8)
        }
        linearLayoutSelect.visibility = if(id == 1) View.VISIBLE else View.GONE
        linearLayoutSelect.tag = "selected"
        linearLayoutSelect.setBackgroundResource(R.drawable.rounded_corners_selected)

        val textView = TextView(this)
        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            dpToPx(19)
        )
        textView.tag = "text"
        textView.text = title
        textView.setTextColor(if(title == "Automatico") Color.parseColor("#FFFFFF") else Color.parseColor("#AFAFAF"))
        textView.textSize = 16F

        linearLayoutMain.addView(linearLayoutSelect)
        linearLayoutMain.addView(textView)

        subtitleContainer.addView(linearLayoutMain)
    }

    private fun selectSubTitle(subTitleSelected: LinearLayout){
        // The row tag is the index into arraySubTitle, because configFirstPlayer uses the list
        // size as the tag before each add.
        val languageTag = subTitleSelected.tag as Int
        val languageSelect = arraySubTitle[languageTag]

        for (i in 0 until subtitleContainer.childCount) {
            val child = subtitleContainer.getChildAt(i)
            if (child is LinearLayout) {
                val linearLayoutOld = child.findViewWithTag<LinearLayout>("selected")
                linearLayoutOld.visibility = View.GONE
            }
        }

        subTitleSelected.findViewWithTag<LinearLayout>("selected").visibility = View.VISIBLE
        // Tag 0 only hides the SubtitleView and leaves the text-track preference as it was; any
        // other tag shows the view again and sets the preferred text language to that row's
        // language.
        if(languageTag == 0){
            val subtitleLayout = playerView.subtitleView as SubtitleView
            subtitleLayout.visibility = View.GONE


        }else{
            val subtitleLayout = playerView.subtitleView as SubtitleView
            subtitleLayout.visibility = View.VISIBLE
            trackSelector.setParameters(trackSelector.parameters.buildUpon()
                .setPreferredTextLanguages(languageSelect)
                .build())
        }

    }

    /**
     * Same row structure as addSubTitle, but the dot starts visible on the row titled
     * "Automatico".
     */
    private fun addAudio(title: String, id: Int){

        val linearLayoutMain = LinearLayout(this)
        linearLayoutMain.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dpToPx(8)
        }
        linearLayoutMain.orientation = LinearLayout.HORIZONTAL
        linearLayoutMain.tag = id


        val linearLayoutSelect = LinearLayout(this)
        linearLayoutSelect.layoutParams = LinearLayout.LayoutParams(
            dpToPx(7),
            dpToPx(7)
        ).apply {
            topMargin = dpToPx(8)
            marginEnd = dpToPx(8)
        }
        linearLayoutSelect.visibility = if(title == "Automatico") View.VISIBLE else View.GONE
        linearLayoutSelect.tag = "selected"
        linearLayoutSelect.setBackgroundResource(R.drawable.rounded_corners_selected)

        val textView = TextView(this)
        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            dpToPx(19)
        )
        textView.tag = "text"
        textView.text = title
        textView.setTextColor(if(title == "Automatico") Color.parseColor("#FFFFFF") else Color.parseColor("#AFAFAF"))
        textView.textSize = 16F

        linearLayoutMain.addView(linearLayoutSelect)
        linearLayoutMain.addView(textView)

        audioContainer.addView(linearLayoutMain)
    }

    private fun selectAudio(audioSelected: LinearLayout){
        // Tag is the index into arrayAudio; the dot moves to this row and that language becomes
        // the preferred audio language.
        val languageTag = audioSelected.tag as Int


        for (i in 0 until audioContainer.childCount) {
            val child = audioContainer.getChildAt(i)
            if (child is LinearLayout) {
                val linearLayoutOld = child.findViewWithTag<LinearLayout>("selected")
                linearLayoutOld.visibility = View.GONE
            }
        }

        audioSelected.findViewWithTag<LinearLayout>("selected").visibility = View.VISIBLE
        // Alterar a faixa de áudio
        trackSelector.setParameters(trackSelector.parameters.buildUpon()
            .setPreferredAudioLanguage(arrayAudio[languageTag])
            .build())

    }

    /**
     * Open config player and initialize
     */
    private fun openConfig(){
        // Shows the overlay and settings panel. The overlay hide timer only acts in mode 0, so the
        // overlay stays up while a menu is open.
        setActiveConfig(1)
        setVisiblePlayer(View.VISIBLE)
        findViewById<ImageView>(R.id.configImage).setImageResource(R.drawable.gearon)
        findViewById<LinearLayout>(R.id.configPlayer).visibility = View.VISIBLE
    }

    private fun closeConfig(){
        // Hides the overlay at once and returns key routing to playback mode.
        setVisiblePlayer(View.GONE)
        findViewById<ImageView>(R.id.configImage).setImageResource(R.drawable.gearoff)
        findViewById<LinearLayout>(R.id.configPlayer).visibility = View.GONE
        controlPlayer = 0
    }

    /**
     * Select quality video
     */
    private fun selectQuality(qualitySelected: LinearLayout){
        // Quality row tags are video track index + 1, so the "Automatico" row (tag 0) gives -1 and
        // tag 2 gives track 1.
        val qualityTag = qualitySelected.tag as Int
        val qualityIndex = qualityTag - 1

        for (i in 0 until qualityContainer.childCount) {
            val child = qualityContainer.getChildAt(i)
            if (child is LinearLayout) {
                val linearLayoutOld = child.findViewWithTag<LinearLayout>("selected")
                linearLayoutOld.visibility = View.GONE
            }
        }

        qualitySelected.findViewWithTag<LinearLayout>("selected").visibility = View.VISIBLE

        println("selecionou $qualityIndex")

        // -1 removes both bitrate bounds, so the player chooses the video track freely again.
        if(qualityIndex == -1){
            val parameters = player?.trackSelectionParameters
                ?.buildUpon()!!
                .setMaxVideoBitrate(Int.MAX_VALUE) // Sem limite
                .setMinVideoBitrate(0)
                .build()
            player?.trackSelectionParameters = parameters

        }else{
            val tracks = player?.currentTracks?.groups

            tracks?.forEach { trackGroup ->
                if (trackGroup.type == C.TRACK_TYPE_VIDEO && trackGroup.length > 0) {
                    // The chosen track's bitrate is pinned inside a 2 bps window, so only a track
                    // with that exact bitrate qualifies. Example: bitrate 2500000 gives min
                    // 2499999 and max 2500001. The index comes from the same group positions
                    // configFirstPlayer used for the row tags.
                    val format = trackGroup.getTrackFormat(qualityIndex)
                    // Altere a qualidade do vídeo

                    trackSelector.setParameters(trackSelector.parameters.buildUpon()
                        .setMaxVideoBitrate(format.bitrate + 1)
                        .setMinVideoBitrate(format.bitrate - 1)
                        .build())
                }
            }
        }


    }

    /**
     * Same navigation as the audio menu. Quality is the first menu, so only RIGHT switches, to
     * audio.
     */
    private fun controlQuality(keyCode: Int){
        when(keyCode){
            KEYCODE_BACK -> closeConfig()
            KEYCODE_DPAD_RIGHT -> setActiveConfig(2)
            KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_ENTER -> {
                var applyRow = true
                when(keyCode){
                    KEYCODE_DPAD_DOWN -> {
                        indexQuality += 1
                        applyRow = false
                    }
                    KEYCODE_DPAD_UP -> {
                        indexQuality -= 1
                        applyRow = false
                    }
                }
                val qualitySelected: LinearLayout? = qualityContainer.findViewWithTag(indexQuality)
                if(qualitySelected == null){
                    indexQuality = indexQualityOld
                }else if(applyRow){
                    selectQuality(qualitySelected)

                }else{

                    for (i in 0 until qualityContainer.childCount) {
                        val child = qualityContainer.getChildAt(i)
                        if (child is LinearLayout) {
                            val textView2 = child.findViewWithTag<TextView>("text")
                            textView2.setTextColor(Color.parseColor("#AFAFAF"))
                        }
                    }

                    qualitySelected.findViewWithTag<TextView>("text").setTextColor(Color.parseColor("#FFFFFF"))
                    indexQualityOld = indexQuality

                }
            }

        }
    }

    /**
     * Same row structure as addAudio. Quality rows get tag i + 1 from configFirstPlayer, and
     * "Automatico" gets tag 0.
     */
    private fun addQuality(title: String, id: Int){
        val linearLayoutMain = LinearLayout(this)
        linearLayoutMain.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dpToPx(8)
        }
        linearLayoutMain.orientation = LinearLayout.HORIZONTAL
        linearLayoutMain.tag = id


        val linearLayoutSelect = LinearLayout(this)
        linearLayoutSelect.layoutParams = LinearLayout.LayoutParams(
            dpToPx(7),
            dpToPx(7)
        ).apply {
            topMargin = dpToPx(8)
            marginEnd = dpToPx(8)
        }
        linearLayoutSelect.visibility = if(title == "Automatico") View.VISIBLE else View.GONE
        linearLayoutSelect.tag = "selected"
        linearLayoutSelect.setBackgroundResource(R.drawable.rounded_corners_selected)

        val textView = TextView(this)
        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            dpToPx(19)
        )
        textView.tag = "text"
        textView.text = title
        textView.setTextColor(if(title == "Automatico") Color.parseColor("#FFFFFF") else Color.parseColor("#AFAFAF"))
        textView.textSize = 16F

        linearLayoutMain.addView(linearLayoutSelect)
        linearLayoutMain.addView(textView)

        qualityContainer.addView(linearLayoutMain)
    }


     /**
      * Example: 3725000 ms gives 1 h, then 125000 ms left gives 2 min, and 3725000 mod 60000 gives
      * 5 s, so the result is "01:02:05". Hours are not wrapped, so 100 h prints as "100:...".
      */
     private fun formatTime(timeMs: Long): String {
        // Convert milliseconds into hours, minutes and seconds
        val hours = timeMs / (1000 * 60 * 60)
        val minutes = (timeMs % (1000 * 60 * 60)) / (1000 * 60)
        val seconds = (timeMs % (1000 * 60)) / 1000

        // Format hours, minutes and seconds with leading zeros if necessary
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Assigning layoutParams again makes the changed weight take effect with a new layout pass.
     */
    private fun updatePercent(percentProgress: LinearLayout, value: Float) {
        // Pegue os parâmetros de layout do LinearLayout
        val params: LinearLayout.LayoutParams = percentProgress.layoutParams as LinearLayout.LayoutParams


        params.weight = value
        // Atualizar os parâmetros do LinearLayout
        percentProgress.layoutParams = params
    }

    /**
     * Only the earlier hide posted with the playerView token is cancelled, so a pending seek-step
     * reset survives. The overlay hides only if still in playback mode and playing, so it stays up
     * while paused or while a menu is open.
     */
    private fun timerVisiblePlayer(){
        handlerSeconds.removeCallbacksAndMessages(playerView)
        handlerSeconds.postDelayed({
           if(controlPlayer == 0){
               if(player?.isPlaying == true){
                   setVisiblePlayer(View.GONE)
               }
           }
        }, playerView, 1500)
    }

    /**
     * Runs after the first rendered frame, when duration and tracks are known. The contains checks
     * keep the fixed rows and the track rows from being added twice.
     */
    private fun configFirstPlayer(){
        findViewById<TextView>(R.id.totalTime).text = formatTime(player?.duration ?: 0L)

        if(!arrayQuality.contains("Automatico")){
            addQuality("Automatico", 0)
            arrayQuality.add("Automatico")
        }
        if(!arraySubTitle.contains("Desativado")){
            addSubTitle("Desativado", 0)
            arraySubTitle.add("Desativado")
        }
        if(!arrayAudio.contains("Automatico")){
            addAudio("Automatico", 0)
            arrayAudio.add("Automatico")
        }

        val tracks = player?.currentTracks?.groups

        tracks?.forEach { trackGroup ->

            if(trackGroup.mediaTrackGroup.type == C.TRACK_TYPE_TEXT){
                for (i in 0 until trackGroup.mediaTrackGroup.length) {
                    val format = trackGroup.mediaTrackGroup.getFormat(i)
                    val languageSubTitle = format.language ?: "unknown"
                    val labelSubTitle = format.label ?: "unknown"
                    // Text tracks are listed once per language, shown by label. The tag is the
                    // list size before the add, so tag and list index match.
                    if(!arraySubTitle.contains(languageSubTitle)){
                        addSubTitle(labelSubTitle, arraySubTitle.size)
                        arraySubTitle.add(languageSubTitle)
                    }
                }
            }

            if(trackGroup.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO){
                for (i in 0 until trackGroup.mediaTrackGroup.length) {
                    val format = trackGroup.mediaTrackGroup.getFormat(i)

                    // An audio format with no language maps onto the existing "Automatico" entry,
                    // so it adds no row.
                    val language = format.language ?: "Automatico"
                    val label = format.label ?: "Automatico"

                    if(!arrayAudio.contains(language)){
                        addAudio(label, arrayAudio.size)
                        arrayAudio.add(language)
                    }

                }
            }

            // Video rows appear only when a group offers more than one track. Example: tracks
            // 1920x1080 at i=0 and 1280x720 at i=1 become "1080p" with tag 1 and "720p" with tag
            // 2.
            if(trackGroup.type == C.TRACK_TYPE_VIDEO){
                if(trackGroup.length > 1){
                    for (i in 0 until trackGroup.length) {
                        val format = trackGroup.getTrackFormat(i)

                        val resolution = "${format.width}x${format.height}"

                        if(!arrayQuality.contains(resolution)){
                            addQuality("${format.height}p", i + 1)
                            arrayQuality.add(resolution)
                        }
                    }
                }
            }

        }

         qualityContainer = findViewById(R.id.qualityLayout)
         audioContainer = findViewById(R.id.audioLayout)
         subtitleContainer = findViewById(R.id.subtitleLayout)

        // Starts with "pt" as the preferred text and audio language; selections made later in the
        // menus overwrite these preferences.
        trackSelector.setParameters(
            trackSelector.parameters
                .buildUpon()
                .setPreferredTextLanguage("pt")
                .setPreferredAudioLanguage("pt")
                .build()
        )

        hasPlayerLoaded = true

    }


    /**
     * One side-loaded subtitle from the intent JSON; createPlayer maps url to the URI, type to the
     * MIME type, and language and label as they are.
     */
    data class SubTitle(val url : String, val type : String, val language : String, val label : String)


   /**
    * Wraps an OkHttp-backed HTTP source in DefaultDataSource.Factory, so http(s) goes through
    * OkHttp with a fixed Accept header and user agent, while DefaultDataSource still handles local
    * and content URIs.
    */
   fun getOkHttpDataSourceFactory(context: Context): DefaultDataSource.Factory {
    // OkHttpClient com a validação padrão de certificados e de nome de host
    val client = OkHttpClient.Builder()
            .build()

    val dataSourceFactory = OkHttpDataSource.Factory(client)
            .setDefaultRequestProperties(mapOf("Accept" to "*/*"))
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36 Edg/112.0.1722.48")

    return DefaultDataSource.Factory(context, dataSourceFactory)
}


    private fun createPlayer(){
        // Reset so the first frame of this player rebuilds the menus.
        hasPlayerLoaded = false
        // Each side-loaded subtitle carries SELECTION_FLAG_DEFAULT; a null dataSubTitle gives an
        // empty list.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(streamUrl))
            .setSubtitleConfigurations(
                dataSubTitle?.map {
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url))
                        .setMimeType(it.type)
                        .setLanguage(it.language)
                        .setLabel(it.label)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build()
                } ?: listOf()
            )
            .build()

        // Cross-protocol redirects let a redirect between http and https be followed instead of
        // failing.
        val dataSourceFactory = DefaultDataSource.Factory(
            this@PlayerMovie, // Contexto
            DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36 Edg/112.0.1722.48")
        )

        // EXTENSION_RENDERER_MODE_PREFER tries extension renderers, when present in the build,
        // before the platform ones.
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

         player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setRenderersFactory(renderersFactory)
            .build()

        playerView.player = player

        // The saved position is applied after prepare; with playWhenReady set, playback starts
        // there once ready.
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true
        player?.seekTo(timeSave)

         // The cast holds because ExoPlayer.Builder creates a DefaultTrackSelector when none is
         // supplied.
         trackSelector = player?.trackSelector as DefaultTrackSelector

        // Handle para atualizar o tempo de reprodução
        val handler = Handler(Looper.getMainLooper())
        // Re-posts itself every second. onIsPlayingChanged starts it on play and removes it on
        // pause, so ticks only run while playing.
        val updateTime = object : Runnable {
            override fun run() {
                updateTime()
                handler.postDelayed(this, 1000) // Atualiza a cada segundo
            }
        }


        player?.addListener(object : Player.Listener {


            // Spinner on buffering, hidden on ready; other states leave it as it is.
            override fun onPlaybackStateChanged(playbackState: Int) {
                if(playbackState == Player.STATE_BUFFERING){
                    findViewById<ProgressBar>(R.id.loadingPlayer).visibility = View.VISIBLE
                }
                if (playbackState == Player.STATE_READY) {
                    // O player está pronto para reprodução
                    findViewById<ProgressBar>(R.id.loadingPlayer).visibility = View.GONE
                }
            }

            // On play, the pause view and spinner are hidden and the overlay hide timer restarts.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    // Inicia a atualização do tempo quando o vídeo está tocando
                    handler.post(updateTime)
                    findViewById<ProgressBar>(R.id.loadingPlayer).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.pauseView).visibility = View.GONE
                    timerVisiblePlayer()
                } else {
                    // Para a atualização do tempo quando o vídeo está pausado
                    handler.removeCallbacks(updateTime)
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                super.onTracksChanged(tracks)
                println("TRACK ALTERADDAA")
                val tracks = player?.currentTracks?.groups

                tracks?.forEach { trackGroup ->

                    if(trackGroup.type == C.TRACK_TYPE_VIDEO){
                        for (i in 0 until trackGroup.length) {
                            if(trackGroup.isTrackSelected(i)) {
                                val format = trackGroup.getTrackFormat(i)

                            }

                        }
                    }

                    if(trackGroup.type == C.TRACK_TYPE_AUDIO){
                        for (i in 0 until trackGroup.length) {
                            if(trackGroup.isTrackSelected(i)) {
                                val format = trackGroup.mediaTrackGroup.getFormat(i)
                                val language = format.language ?: "unknown"
                                val bitrate = format.bitrate
                                val label = format.label ?: "unknown"
                                val codec = format.sampleMimeType
                            }
                        }
                    }

                }
            }

            // Builds the menus once per player, because duration and track groups are available by
            // the first rendered frame.
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                if(!hasPlayerLoaded) configFirstPlayer()

            }

            override fun onPlayerError(error: PlaybackException) {
                // Only file-not-found and network connect or timeout errors retry: the position
                // moves 1 s ahead and the player is prepared again. An error at 120000 ms resumes
                // at 121000, and each repeat moves another second. Other errors leave the player
                // stopped.
                if(error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT){
                    val currentTime = player?.currentPosition ?: 0
                    player?.let {
                        it.seekTo(currentTime + 1000) // Avança 1 segundo
                        it.prepare()
                        it.playWhenReady = true
                    }
                }

            }

        })
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates: with density 1.5, 7 dp gives 10.5 and then 10 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Playback and the wake lock pause when the activity leaves the foreground and resume in onResume.
     */
    override fun onPause() {
        super.onPause()
        player?.pause()
        if (wakeLock.isHeld) wakeLock.release()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, when the lock is already held, so the isHeld
        // check avoids a second acquire.
        player?.play()
        if (!wakeLock.isHeld) wakeLock.acquire()
    }

    // O botão voltar é tratado pelo listener de teclas do player
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }

    private fun alertExit(){
        if(back){
            // The player is paused first, which stops the time-update runnable that release alone
            // leaves posted, then detached from the view before it is released, so the view no
            // longer holds a released player.
            player?.pause()
            playerView.player = null
            player?.release() // Liberar o player quando não for mais necessário
            player = null
            finish()
        }else{
            // First press: arm the flag, show a hint, and clear the flag after 2500 ms on the
            // Timer's own thread. A second press 1 s later exits; one 3 s later shows the hint
            // again.
            back = true
            Toast.makeText(this, "Aperte novamente para sair", Toast.LENGTH_SHORT).show()

            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    back = false
                    // Cancelling the Timer after its single task lets its thread end.
                    timer.cancel()
                }
            }, 2500)
        }
    }

}
