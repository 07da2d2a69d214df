/*
 * Plays live channels from a server API in a LibVLC player, with a searchable channel list,
 * auto-hiding controls and picture-in-picture. onCreate wires views and input handlers, starts the
 * player, then loadChannels fetches the channel JSON on a background thread and, on the UI thread,
 * restores the last watched channel. playChannel builds an ordered list of candidate URLs, and
 * startStream tries them one at a time: a 12-second timeout or a player error makes tryNextStream
 * move to the next. One main-thread Handler runs three delayed actions (stream timeout, hiding the
 * controls, hiding the channel panel), and each UI change cancels or re-posts them. When the
 * activity returns from background or picture-in-picture, recoverVideoPlayback reattaches the
 * video output and restarts the current URL.
 */
package net.minevex.app

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Rational
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONArray
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

class MainActivity : AppCompatActivity() {

    /**
     * Lazy, so SharedPreferences is first read only after the activity has a context. A stored
     * "server" string replaces the built-in base URL, which every API and stream URL is built
     * from.
     */
    private val server by lazy { preferences.getString("server", null) ?: "http://203.0.113.2:25461" }
    private val username = "demo_user"
    private val password = "PASSWORD_PLACEHOLDER"

    private lateinit var libVLC: LibVLC
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var channelPanel: View
    private lateinit var gestureDetector: GestureDetector
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var channelTitle: TextView
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var fullscreenButton: TextView
    private lateinit var searchInput: EditText
    private lateinit var brightnessBar: SeekBar
    private lateinit var volumeBar: SeekBar
    private lateinit var audioManager: AudioManager

    /**
     * The full, unfiltered list from the last load. currentChannelIndex points into this list, not
     * into the adapter's filtered view.
     */
    private var channels: List<Channel> = emptyList()
    private var currentChannelIndex = 0
    /**
     * currentUrls holds the candidate stream URLs of the playing channel, and currentUrlIndex
     * marks the one being tried. playChannel resets both together.
     */
    private var currentUrlIndex = 0
    private var currentUrls: List<String> = emptyList()
    /**
     * Set by the Playing event and cleared by each startStream. It keeps the buffering spinner
     * from reappearing mid-playback and gates entering picture-in-picture.
     */
    private var playbackStarted = false
    /**
     * Recorded on entering picture-in-picture so the panel can be restored as it was on exit.
     */
    private var panelWasVisibleBeforePip = true
    private var controlsVisible = true
    /**
     * Prevents a second recovery from being queued while one is still pending.
     */
    private var recoveringPlayback = false
    /**
     * Set in onStop and consumed once in onResume.
     */
    private var wasStoppedInBackground = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fixed Runnable instances, so removeCallbacks cancels exactly the pending post of each one.
     */
    private val streamTimeout = Runnable { tryNextStream() }
    private val controlsTimeout = Runnable { hideControls() }
    private val fullscreenTimeout = Runnable { enterAutomaticFullscreen() }
    private val preferences by lazy { getSharedPreferences("tv_xtrim", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        status = findViewById(R.id.status)
        channelTitle = findViewById(R.id.channelTitle)
        progress = findViewById(R.id.progress)
        videoLayout = findViewById(R.id.videoLayout)
        channelPanel = findViewById(R.id.channelPanel)
        fullscreenButton = findViewById(R.id.fullscreenButton)
        searchInput = findViewById(R.id.searchInput)

        // Un toque muestra los controles; doble toque alterna la lista de canales.
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets GestureDetector see the rest of the gesture and report
            // taps.
            override fun onDown(e: MotionEvent): Boolean { return true }
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                revealInterface(); return true
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                toggleChannelPanel(); showControls(); return true
            }
        })
        // Touches on the video go only to the detector, and its return value tells whether it
        // consumed them.
        videoLayout.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

        fullscreenButton.setOnClickListener { toggleChannelPanel() }
        findViewById<TextView>(R.id.exitButton).setOnClickListener { exitApp() }
        findViewById<TextView>(R.id.previousButton).setOnClickListener { changeChannel(-1) }
        findViewById<TextView>(R.id.nextButton).setOnClickListener { changeChannel(1) }
        findViewById<View>(R.id.searchButton).setOnClickListener { toggleSearch() }
        setupBrightnessAndVolume()
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The adapter exists only after the channels load, so typing earlier does nothing.
                // Afterwards the count label shows how many channels pass the filter.
                if (::channelAdapter.isInitialized) {
                    channelAdapter.filter(s?.toString().orEmpty())
                    findViewById<TextView>(R.id.channelCount).text = "${channelAdapter.itemCount} CANALES"
                }
            }
        })

        // Starts the 3-second hide timer and, because the panel starts visible, the 4-second panel
        // timer.
        showControls()

        try {
            // Network caching of 2000 ms is set for the whole instance and again per media in
            // startStream.
            libVLC = LibVLC(this, arrayListOf(
                "--network-caching=2000"
            ))
            mediaPlayer = MediaPlayer(libVLC)
            mediaPlayer.attachViews(videoLayout, null, false, false)
        } catch (error: Throwable) {
            Log.e("MINEVEX", "Error al iniciar VLC", error)
            status.text = "Error al iniciar reproductor: ${error.javaClass.simpleName}"
            progress.visibility = View.GONE
            return
        }

        mediaPlayer.setEventListener { event ->
            when (event.type) {
                // The spinner appears only before the first frame of the current stream. Later
                // buffering stalls do not bring it back.
                MediaPlayer.Event.Buffering -> {
                    if (!playbackStarted) progress.visibility = View.VISIBLE
                }
                // Cancels the 12-second timeout, so a stream that is playing is not replaced.
                MediaPlayer.Event.Playing -> {
                    playbackStarted = true
                    handler.removeCallbacks(streamTimeout)
                    progress.visibility = View.GONE
                    status.text = "EN VIVO"
                }
                // An error advances to the next candidate, just as a timeout does.
                MediaPlayer.Event.EncounteredError -> tryNextStream()
            }
        }

        val recycler = findViewById<RecyclerView>(R.id.channels)
        recycler.layoutManager = LinearLayoutManager(this)
        loadChannels(recycler)
    }

    private fun loadChannels(recycler: RecyclerView) {
        // The network work runs off the main thread, and views are touched only inside
        // runOnUiThread.
        thread {
            try {
                val apiUrl = "$server/player_api.php?username=$username&password=$password&action=get_live_streams"
                val connection = URL(apiUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 15000
                connection.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
                // readText reads the whole body. A body that is not a JSON array throws in
                // JSONArray and ends in the catch, as connection errors do.
                val json = connection.inputStream.bufferedReader().use { it.readText() }
                val array = JSONArray(json)
                val loaded = mutableListOf<Channel>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    // A missing stream_id becomes 0 through optInt, and a blank extension falls
                    // back to "ts". direct_source defaults to empty, which playChannel skips.
                    loaded.add(Channel(
                        item.optInt("stream_id"),
                        item.optString("name", "Canal"),
                        item.optString("container_extension", "ts").ifBlank { "ts" },
                        item.optString("direct_source", "")
                    ))
                }
                runOnUiThread {
                    channels = loaded
                    findViewById<TextView>(R.id.channelCount).text = "${channels.size} CANALES"
                    // Clicks deliver the object from a list that may be filtered, so the handler
                    // finds its index in the full list by identity. If it is not found, the index
                    // falls back to 0.
                    channelAdapter = ChannelAdapter(channels) { channel ->
                        val position = channels.indexOfFirst { it === channel }
                        currentChannelIndex = if (position >= 0) position else 0
                        playChannel(channel)
                    }
                    recycler.adapter = channelAdapter
                    if (channels.isNotEmpty()) {
                        val lastChannelId = preferences.getInt("last_channel_id", -1)
                        // Restores the channel that playChannel saved. An unknown id, or the
                        // default -1, picks the first channel. For example, a saved id found at
                        // index 3 sets the index to 3, and that channel is selected, scrolled to
                        // and played.
                        currentChannelIndex = channels.indexOfFirst { it.id == lastChannelId }.takeIf { it >= 0 } ?: 0
                        val initialChannel = channels[currentChannelIndex]
                        channelAdapter.selectById(initialChannel.id)
                        recycler.scrollToPosition(currentChannelIndex)
                        playChannel(initialChannel)
                    } else {
                        status.text = "No hay canales disponibles"
                        progress.visibility = View.GONE
                    }
                }
            } catch (error: Exception) {
                // Network, read and JSON errors all end here, and the exception message is shown.
                runOnUiThread {
                    progress.visibility = View.GONE
                    status.text = "No se pudo cargar la lista: ${error.message}"
                }
            }
        }
    }

    private fun playChannel(channel: Channel) {
        // The id is saved before connecting, so the choice persists even if no candidate URL
        // plays.
        preferences.edit().putInt("last_channel_id", channel.id).apply()
        channelTitle.text = channel.name
        status.text = "CONECTANDO..."
        progress.visibility = View.VISIBLE

        // Example: extension "M3U8" gives preferred "m3u8" and fallback "ts", while "mp4" gives
        // preferred "mp4" and fallback "m3u8". The two never match.
        val preferred = channel.extension.lowercase().ifBlank { "ts" }
        val fallback = if (preferred == "m3u8") "ts" else "m3u8"
        val candidates = mutableListOf<String>()
        // A direct source is tried first, and only when it starts with "http".
        if (channel.directSource.startsWith("http")) candidates.add(channel.directSource)
        candidates.add("$server/live/$username/$password/${channel.id}.$preferred")
        candidates.add("$server/live/$username/$password/${channel.id}.$fallback")
        candidates.add("$server/live/$username/$password/${channel.id}")
        // distinct drops repeats, such as a direct source equal to a built path, so no URL is
        // tried twice. The three server paths always differ, so first() always has an element.
        currentUrls = candidates.distinct()
        currentUrlIndex = 0
        startStream(currentUrls.first())
    }

    private fun changeChannel(delta: Int) {
        if (channels.isEmpty()) return
        // Adding the size before the modulo keeps the result non-negative. With 10 channels at
        // index 0, a delta of -1 gives (0-1+10)%10 = 9. At index 9, a delta of +1 gives 0.
        currentChannelIndex = (currentChannelIndex + delta + channels.size) % channels.size
        channelAdapter.selectById(channels[currentChannelIndex].id)
        playChannel(channels[currentChannelIndex])

        // Scrolling uses the adapter position, which differs from the full-list index while a
        // search filter is active. A result of -1 means the channel is filtered out, and scrolling
        // is skipped.
        val position = channelAdapter.positionOf(channels[currentChannelIndex].id)
        if (position >= 0) {
            findViewById<RecyclerView>(R.id.channels).smoothScrollToPosition(position)
        }
    }

    private fun toggleSearch() {
        // Opening search while the list is hidden first reveals the list and controls.
        val listWasHidden = channelPanel.visibility == View.GONE
        if (listWasHidden) revealInterface()
        val show = searchInput.visibility != View.VISIBLE
        searchInput.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            searchInput.requestFocus()
            // post defers the keyboard request until after the field has become visible and
            // requested focus.
            searchInput.post {
                val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                manager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            // Clearing the text fires afterTextChanged, which resets the filter to the full list.
            // showControls then restarts the timers that were held back while searching.
            searchInput.text.clear()
            val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(searchInput.windowToken, 0)
            showControls()
        }
    }

    private fun setupBrightnessAndVolume() {
        brightnessBar = findViewById(R.id.brightnessBar)
        volumeBar = findViewById(R.id.volumeBar)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        brightnessBar.max = 100
        // A negative screenBrightness means the window follows the system brightness, which the
        // bar shows as the midpoint 50.
        val currentBrightness = window.attributes.screenBrightness
        brightnessBar.progress = if (currentBrightness < 0) 50 else (currentBrightness * 100).toInt()
        brightnessBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val attributes = window.attributes
                // The value is floored at 5, so a bar at 0 sets 0.05 and never 0. A bar at 70 sets
                // 0.7.
                attributes.screenBrightness = (progress.coerceAtLeast(5)) / 100f
                window.attributes = attributes
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // The volume bar counts in STREAM_MUSIC steps. Flag 0 changes the volume without showing
        // the system volume UI.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volumeBar.max = maxVolume
        volumeBar.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // D-pad steps are 5 of 100 for brightness and 1 stream step for volume.
        configureVerticalBarKeys(brightnessBar, 5)
        configureVerticalBarKeys(volumeBar, 1)
    }

    private fun configureVerticalBarKeys(bar: SeekBar, step: Int) {
        // Only ACTION_DOWN is handled. Up and right raise the value, down and left lower it,
        // clamped to 0..max. Returning true keeps focus on the bar, and other keys fall through.
        bar.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    bar.progress = (bar.progress + step).coerceAtMost(bar.max)
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    bar.progress = (bar.progress - step).coerceAtLeast(0)
                    true
                }
                else -> false
            }
        }
    }

    private fun revealInterface() {
        // Nothing is shown while in picture-in-picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) return
        // The panel is revealed only if hidden, and showControls restarts the timers either way.
        if (channelPanel.visibility == View.GONE) {
            setChannelPanelVisible(true)
        }
        showControls()
    }

    private fun showControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) return
        controlsVisible = true
        findViewById<View>(R.id.exitButton).visibility = View.VISIBLE
        findViewById<View>(R.id.topRightControls).visibility = View.VISIBLE
        findViewById<View>(R.id.channelNavigation).visibility = View.VISIBLE
        findViewById<View>(R.id.brightnessControl).visibility = View.VISIBLE
        findViewById<View>(R.id.volumeControl).visibility = View.VISIBLE
        // Each call restarts the 3-second hide countdown. While the search field is visible, no
        // hide is posted, so the controls stay up.
        handler.removeCallbacks(controlsTimeout)
        if (searchInput.visibility != View.VISIBLE) {
            handler.postDelayed(controlsTimeout, 3000)
        }
        scheduleAutomaticFullscreen()
    }

    private fun hideControls() {
        // Does nothing while search is open, which also covers a timer that fired just after
        // search opened.
        if (searchInput.visibility == View.VISIBLE) return
        controlsVisible = false
        findViewById<View>(R.id.exitButton).visibility = View.GONE
        findViewById<View>(R.id.topRightControls).visibility = View.GONE
        findViewById<View>(R.id.channelNavigation).visibility = View.GONE
        findViewById<View>(R.id.brightnessControl).visibility = View.GONE
        findViewById<View>(R.id.volumeControl).visibility = View.GONE
    }

    private fun scheduleAutomaticFullscreen() {
        handler.removeCallbacks(fullscreenTimeout)
        // Any call first cancels the previous countdown. The panel is hidden 4 seconds later, and
        // only while it is visible and search is closed.
        if (channelPanel.visibility == View.VISIBLE && searchInput.visibility != View.VISIBLE) {
            handler.postDelayed(fullscreenTimeout, 4000)
        }
    }

    private fun enterAutomaticFullscreen() {
        // Conditions are checked again when the timer fires, because the panel or search state may
        // have changed since the post.
        if (channelPanel.visibility == View.VISIBLE && searchInput.visibility != View.VISIBLE) {
            setChannelPanelVisible(false)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every touch-down anywhere restarts the hide countdown before normal dispatch. Unlike a
        // single tap on the video, it does not reveal the panel.
        if (event.action == MotionEvent.ACTION_DOWN) showControls()
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Pointer hover or move events reveal both the panel and the controls.
        if (event.action == MotionEvent.ACTION_HOVER_MOVE || event.action == MotionEvent.ACTION_MOVE) {
            revealInterface()
        }
        return super.dispatchGenericMotionEvent(event)
    }

    // Intercepta las teclas del control remoto para cambiar de canal antes de que
    // otra vista las consuma.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first ACTION_DOWN of a press switches channels here. Held-key repeats go to
        // super and then onKeyDown. While searching, every key takes normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            if (searchInput.visibility != View.VISIBLE) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Con la lista y los controles visibles, las flechas navegan la
                        // interfaz en lugar de cambiar de canal.
                        if (!(channelPanel.visibility == View.VISIBLE && controlsVisible)) {
                            // Up moves forward one channel and down moves back one, and the
                            // interface is revealed so the new selection shows.
                            revealInterface(); changeChannel(1); return true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (!(channelPanel.visibility == View.VISIBLE && controlsVisible)) {
                            revealInterface(); changeChannel(-1); return true
                        }
                    }
                    KeyEvent.KEYCODE_MENU -> { toggleChannelPanel(); return true }
                    KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                        revealInterface(); changeChannel(1); return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                        revealInterface(); changeChannel(-1); return true
                    }
                }
            }
        }
        // Back no muestra la lista: onBackPressed la alterna al soltar la tecla.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) revealInterface()
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // dispatchKeyEvent already consumes first presses of these keys while search is hidden.
        // These branches therefore run only for held-key repeats, or while searching if the
        // focused view does not consume the key. A held channel key switches on every repeat.
        return when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                changeChannel(1)
                true
            }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                changeChannel(-1)
                true
            }
            KeyEvent.KEYCODE_MENU -> {
                toggleChannelPanel()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // Reconecta la salida de video y reinicia la señal actual sin perder el canal.
    private fun recoverVideoPlayback() {
        // Only one recovery can be pending at a time. Nothing is restarted without URLs or while
        // the activity is ending.
        if (recoveringPlayback || currentUrls.isEmpty() || isFinishing || isDestroyed) return
        recoveringPlayback = true
        // After a 250 ms delay, the activity state is checked again. The flag is cleared even when
        // the restart is skipped.
        handler.postDelayed({
            if (!isFinishing && !isDestroyed && currentUrls.isNotEmpty()) {
                mediaPlayer.stop()
                mediaPlayer.detachViews()
                mediaPlayer.attachViews(videoLayout, null, false, false)
                // coerceIn keeps the index within the list. The candidate being tried is
                // restarted, not the first one.
                startStream(currentUrls[currentUrlIndex.coerceIn(currentUrls.indices)])
            }
            recoveringPlayback = false
        }, 250)
    }

    private fun startStream(url: String) {
        // Cancels the previous timeout, so only the newest stream's 12-second limit applies.
        handler.removeCallbacks(streamTimeout)
        playbackStarted = false
        mediaPlayer.stop()
        val media = Media(libVLC, Uri.parse(url)).apply {
            setHWDecoderEnabled(true, false)
            addOption(":network-caching=2000")
            addOption(":http-user-agent=VLC/3.0.20 LibVLC/3.0.20")
            addOption(":http-referrer=$server/")
        }
        // The player is given the media, and the local reference is released right after.
        mediaPlayer.media = media
        media.release()
        mediaPlayer.play()
        // If no Playing event arrives within 12000 ms, streamTimeout calls tryNextStream.
        handler.postDelayed(streamTimeout, 12000)
    }

    private fun tryNextStream() {
        handler.removeCallbacks(streamTimeout)
        // Example: with 4 candidates, a failure at index 0 moves to index 1 and shows "2/4". A
        // failure at index 3 stops the player, hides the spinner and reports no signal.
        if (currentUrlIndex + 1 < currentUrls.size) {
            currentUrlIndex++
            status.text = "PROBANDO SEÑAL ${currentUrlIndex + 1}/${currentUrls.size}"
            startStream(currentUrls[currentUrlIndex])
        } else {
            mediaPlayer.stop()
            progress.visibility = View.GONE
            status.text = "CANAL SIN SEÑAL"
        }
    }

    private fun toggleChannelPanel() {
        setChannelPanelVisible(channelPanel.visibility != View.VISIBLE)
        showControls()
    }

    // Muestra u oculta la lista de canales junto con las barras del sistema.
    private fun setChannelPanelVisible(visible: Boolean) {
        channelPanel.visibility = if (visible) View.VISIBLE else View.GONE
        // The button label shows the action a tap will take next.
        fullscreenButton.text = if (visible) "⛶" else "☰"
        fullscreenButton.contentDescription = if (visible) "Pantalla completa" else "Mostrar lista de canales"
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (!visible) {
            // Hidden system bars can be brought back temporarily by swiping.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            handler.removeCallbacks(fullscreenTimeout)
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
            scheduleAutomaticFullscreen()
        }
    }

    private fun exitApp() {
        handler.removeCallbacks(streamTimeout)
        handler.removeCallbacks(fullscreenTimeout)
        if (::mediaPlayer.isInitialized) mediaPlayer.stop()
        // finishAffinity finishes this activity and those below it in the task. onDestroy then
        // releases the player.
        finishAffinity()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture opens only once the current stream has played, using a 16:9 window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && playbackStarted) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(params)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            controlsVisible = false
            handler.removeCallbacks(controlsTimeout)
            handler.removeCallbacks(fullscreenTimeout)
            panelWasVisibleBeforePip = channelPanel.visibility == View.VISIBLE
            channelPanel.visibility = View.GONE
            // The header is hidden here too. showControls never touches it, so it is restored
            // explicitly on exit.
            findViewById<View>(R.id.playerHeader).visibility = View.GONE
            findViewById<View>(R.id.exitButton).visibility = View.GONE
            findViewById<View>(R.id.topRightControls).visibility = View.GONE
            findViewById<View>(R.id.channelNavigation).visibility = View.GONE
            findViewById<View>(R.id.brightnessControl).visibility = View.GONE
            findViewById<View>(R.id.volumeControl).visibility = View.GONE
        } else {
            setChannelPanelVisible(panelWasVisibleBeforePip)
            findViewById<View>(R.id.playerHeader).visibility = View.VISIBLE
            showControls()
            // Al salir de Picture-in-Picture se reconstruye la salida de video.
            recoverVideoPlayback()
        }
    }

    /**
     * Before API 26 every stop counts as going to the background.
     */
    override fun onStop() {
        super.onStop()
        // Marca la recuperación del video al volver, salvo cuando se pasa a Picture-in-Picture.
        wasStoppedInBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before recovering, so each stop triggers at most one recovery.
        if (wasStoppedInBackground) {
            wasStoppedInBackground = false
            recoverVideoPlayback()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With the panel hidden, Back brings the list back. With the panel shown, default Back
        // handling runs.
        if (channelPanel.visibility == View.GONE) {
            toggleChannelPanel()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Pending callbacks are removed first. The player is stopped, detached and released before
        // the LibVLC instance it was created from.
        handler.removeCallbacks(streamTimeout)
        handler.removeCallbacks(controlsTimeout)
        handler.removeCallbacks(fullscreenTimeout)
        if (::mediaPlayer.isInitialized) {
            mediaPlayer.stop()
            mediaPlayer.detachViews()
            mediaPlayer.release()
        }
        if (::libVLC.isInitialized) {
            libVLC.release()
        }
        super.onDestroy()
    }
}
