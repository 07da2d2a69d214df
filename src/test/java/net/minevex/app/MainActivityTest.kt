package net.minevex.app

import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.io.path.createTempDirectory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Each job of shared/JOBS.md through MainActivity as Robolectric starts it, against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        lateinit var panel: PanelStandIn
        @BeforeClass @JvmStatic fun startPanel() { panel = PanelStandIn() }
        @AfterClass @JvmStatic fun stopPanel() = panel.close()
    }

    private val allRows = listOf("▶  Noticias 24 Horas", "DEPORTES HD", "Cine Clásico", "música latina", "Infantil")

    /**
     * Without this, requests.first() and streams() would also see lines logged by earlier tests.
     */
    @Before fun clearRequests() = panel.requests.clear()

    /**
     * Returns only once the first channel's stream has answered with data and the status reads EN
     * VIVO.
     */
    private fun launched() = launch(panel.address).also { waitFor("EN VIVO") { it.get().text(R.id.status) == "EN VIVO" } }
    private fun start() = launched().get()
    /**
     * Advances the main looper's clock without real waiting, so delays of seconds run at once;
     * requests on worker threads still need waitFor.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.key(code: Int, action: Int = KeyEvent.ACTION_DOWN) = dispatchKeyEvent(KeyEvent(action, code))
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.search(text: String) = findViewById<EditText>(R.id.searchInput).setText(text)
    private fun MainActivity.barsShown() = window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0
    /**
     * Every event lands at the same point, with [at] as its event time in milliseconds, so a
     * sequence of calls can stand for taps close together.
     */
    private fun MainActivity.touch(view: View, action: Int, at: Long = 0) = view.dispatchTouchEvent(MotionEvent.obtain(0, at, action, 400f, 300f, 0))
    /**
     * Matching on the end of the text finds the row whether or not it carries the playing marker.
     */
    private fun MainActivity.tapRow(name: String) {
        val list = findViewById<RecyclerView>(R.id.channels)
        list.getChildAt(rows().indexOfFirst { it.endsWith(name) }).performClick()
    }

    @Test fun `the channel list loads at start`() {
        val app = start()
        assertEquals("5 CANALES", app.text(R.id.channelCount))
        assertEquals(allRows, app.rows())
        assertEquals("/player_api.php?username=demo_user&password=PASSWORD_PLACEHOLDER&action=get_live_streams 200", panel.requests.first())
    }

    @Test fun `a panel that fails or has no channels says so`() {
        // The socket is closed before the launch, so the port refuses the connection; the error
        // must also hide the progress view.
        val closed = ServerSocket(0).use { it.localPort }
        val unreachable = launch("http://127.0.0.1:$closed").get()
        waitFor("the error") { unreachable.text(R.id.status).startsWith("No se pudo cargar la lista: ") }
        assertFalse(unreachable.shown(R.id.progress))

        val data = createTempDirectory().toFile()
        PanelStandIn(data.path).use { other ->
            File(data, "channels.json").writeText("""{"user_info": {"auth": 1}}""")
            val notArray = launch(other.address).get()
            waitFor("the error") { notArray.text(R.id.status).startsWith("No se pudo cargar la lista: ") }
            File(data, "channels.json").writeText("[]")
            val empty = launch(other.address).get()
            waitFor("the empty list") { empty.text(R.id.status) == "No hay canales disponibles" }
        }
    }

    @Test fun `the last watched channel plays, or else the first`() {
        val first = start()
        assertEquals("Noticias 24 Horas", first.text(R.id.channelTitle))
        // Channel 101 needs a single request: its first candidate answers 200 with data.
        assertEquals(listOf("101.ts 200"), panel.streams(101))

        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("tv_xtrim", Context.MODE_PRIVATE)
        // The stored id 103 picks Cine Clásico and moves the marker to the third row; the id 999,
        // found in no row, falls back to the first channel.
        preferences.edit().putInt("last_channel_id", 103).commit()
        val resumed = start()
        assertEquals("Cine Clásico", resumed.text(R.id.channelTitle))
        assertEquals("▶  Cine Clásico", resumed.rows()[2])
        preferences.edit().putInt("last_channel_id", 999).commit()
        assertEquals("Noticias 24 Horas", start().text(R.id.channelTitle))
    }

    @Test fun `a signal that fails or shows no picture for 12 s gives way to the next`() {
        val app = start()
        val statuses = app.statuses()
        // For channel 102 the first candidate, the m3u8, answers 404, so the status counts up to
        // the second candidate, whose ts answer brings data.
        app.click(R.id.nextButton)
        waitFor("EN VIVO") { statuses.last() == "EN VIVO" }
        assertEquals(listOf("CONECTANDO...", "PROBANDO SEÑAL 2/3", "EN VIVO"), statuses)
        assertEquals(listOf("102.m3u8 404", "102.ts 200"), panel.streams(102))

        statuses.clear()
        app.tapRow("Infantil")
        // Waiting until the first request is logged keeps the order in streams(105) fixed before
        // the 12 s clock runs out and starts the second candidate.
        waitFor("the answer without picture") { panel.streams(105).isNotEmpty() }
        later(12_000)
        waitFor("EN VIVO") { statuses.last() == "EN VIVO" }
        assertEquals(listOf("CONECTANDO...", "PROBANDO SEÑAL 2/3", "EN VIVO"), statuses)
        // The ts answer for 105 is 200 yet brings no picture, so only the timeout moves on to the
        // m3u8, which plays.
        assertEquals(listOf("105.ts 200", "105.m3u8 200"), panel.streams(105))
    }

    @Test fun `the candidates skip a non-http source and end with the bare id`() {
        val app = start()
        val statuses = app.statuses()
        app.tapRow("música latina")
        waitFor("CANAL SIN SEÑAL") { statuses.last() == "CANAL SIN SEÑAL" }
        // All three candidates of 104 answer 404, so the counter reaches 3/3 before the no-signal
        // status; the last request uses the bare id with no extension.
        assertEquals(listOf("CONECTANDO...", "PROBANDO SEÑAL 2/3", "PROBANDO SEÑAL 3/3", "CANAL SIN SEÑAL"), statuses)
        assertEquals(listOf("104.ts 404", "104.m3u8 404", "104 404"), panel.streams(104))
    }

    @Test fun `tapping a row plays that channel`() {
        val app = start()
        app.tapRow("Cine Clásico")
        assertEquals("CONECTANDO...", app.text(R.id.status))
        assertEquals("Cine Clásico", app.text(R.id.channelTitle))
        assertEquals(listOf("Noticias 24 Horas", "DEPORTES HD", "▶  Cine Clásico"), app.rows().take(3))
        waitFor("EN VIVO") { app.text(R.id.status) == "EN VIVO" }
        assertEquals(listOf("103.mp4 200"), panel.streams(103))
    }

    @Test fun `previous and next wrap around the list`() {
        val app = start()
        // Starting at the first of five channels: next gives 2, previous twice wraps to 5, channel
        // up wraps back to 1, and media previous wraps to 5 again.
        app.click(R.id.nextButton)
        assertEquals("DEPORTES HD", app.text(R.id.channelTitle))
        app.click(R.id.previousButton)
        app.click(R.id.previousButton)
        assertEquals("▶  Infantil", app.rows().last())
        app.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("Noticias 24 Horas", app.text(R.id.channelTitle))
        app.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals("Infantil", app.text(R.id.channelTitle))
    }

    @Test fun `the arrows change channel only while the list or the controls are hidden`() {
        val app = start()
        // Right after start the controls are showing, so up leaves the channel alone.
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Noticias 24 Horas", app.text(R.id.channelTitle))
        later(3_000)
        // Once the controls have hidden after 3 s, down steps back from the first channel and
        // wraps to the last.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Infantil", app.text(R.id.channelTitle))
        app.click(R.id.searchButton)
        app.click(R.id.fullscreenButton)
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Infantil", app.text(R.id.channelTitle))
    }

    @Test fun `the search filters the list by name`() {
        val app = start()
        app.click(R.id.searchButton)
        assertTrue(app.shown(R.id.searchInput))
        // Leading and trailing spaces and letter case are ignored, and the count follows the
        // filtered list.
        app.search("  deporTES ")
        assertEquals(listOf("DEPORTES HD"), app.rows())
        assertEquals("1 CANALES", app.text(R.id.channelCount))
        app.click(R.id.searchButton)
        assertFalse(app.shown(R.id.searchInput))
        assertEquals("5 CANALES", app.text(R.id.channelCount))
        assertEquals(allRows, app.rows())
    }

    @Test fun `the selection follows the channel across a filter`() {
        val app = start()
        val adapter = app.findViewById<RecyclerView>(R.id.channels).adapter as ChannelAdapter
        app.click(R.id.nextButton)
        app.click(R.id.searchButton)
        app.search("deportes")
        // The playing channel 102 keeps its marker inside the filter.
        assertEquals(listOf("▶  DEPORTES HD"), app.rows())
        app.search("cine")
        adapter.selectFirst()
        // After selectFirst under the "cine" filter, channel 101 has no position there, and
        // clearing the filter with a blank query puts the marker back on the first row of the full
        // list.
        assertEquals(-1, adapter.positionOf(101))
        assertEquals(listOf("Cine Clásico"), app.rows())
        app.search(" ")
        assertEquals(allRows, app.rows())
    }

    @Test fun `the channel list and the system bars toggle together`() {
        val app = start()
        // Hiding the channel panel also swaps the button's symbol and stops requesting the status
        // bars; the menu key undoes all three.
        app.click(R.id.fullscreenButton)
        assertFalse(app.shown(R.id.channelPanel))
        assertEquals("☰", app.text(R.id.fullscreenButton))
        assertFalse(app.barsShown())
        app.key(KeyEvent.KEYCODE_MENU)
        assertTrue(app.shown(R.id.channelPanel))
        assertEquals("⛶", app.text(R.id.fullscreenButton))
        assertTrue(app.barsShown())
        val video = app.findViewById<View>(R.id.videoLayout)
        // Three touches on the video within 100 ms hide the panel again.
        app.touch(video, MotionEvent.ACTION_DOWN)
        app.touch(video, MotionEvent.ACTION_UP, 50)
        app.touch(video, MotionEvent.ACTION_DOWN, 100)
        assertFalse(app.shown(R.id.channelPanel))
        // Back, pressed and released, shows the panel instead of finishing the activity; 4 s later
        // the panel hides by itself, except while the search is open.
        app.key(KeyEvent.KEYCODE_BACK)
        app.key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertFalse(app.isFinishing)
        assertTrue(app.shown(R.id.channelPanel))
        later(4_000)
        assertFalse(app.shown(R.id.channelPanel))
        app.click(R.id.searchButton)
        later(4_000)
        assertTrue(app.shown(R.id.channelPanel))
    }

    @Test fun `the controls hide after 3 s and come back on touch, key or pointer`() {
        val app = start()
        val controls = listOf(R.id.exitButton, R.id.topRightControls, R.id.channelNavigation, R.id.brightnessControl, R.id.volumeControl)
        // After 3 s with no input all five control groups are hidden; a touch, a key or a hovering
        // pointer each bring them all back.
        later(3_000)
        assertTrue(controls.none { app.shown(it) })
        app.touch(app.window.decorView, MotionEvent.ACTION_DOWN)
        assertTrue(controls.all { app.shown(it) })
        later(3_000)
        app.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(controls.all { app.shown(it) })
        later(3_000)
        app.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 400f, 300f, 0))
        assertTrue(controls.all { app.shown(it) })
    }

    @Test fun `the bars set brightness and volume`() {
        val app = start()
        val brightness = app.findViewById<SeekBar>(R.id.brightnessBar)
        // Progress 0 sets screen brightness to 0.05, not 0; two up presses on the focused bar
        // raise it to 0.10.
        brightness.progress = 0
        assertEquals(0.05f, app.window.attributes.screenBrightness)
        brightness.requestFocus()
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0.10f, app.window.attributes.screenBrightness)

        app.findViewById<SeekBar>(R.id.volumeBar).requestFocus()
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Two right presses on the focused volume bar set the music stream to 2.
        assertEquals(2, (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun `the exit button stops playback and closes the app`() {
        val app = start()
        app.tapRow("Infantil")
        // Exit must also stop the player: after the 12 s timeout no second candidate for 105 is
        // requested.
        app.click(R.id.exitButton)
        assertTrue(app.isFinishing)
        waitFor("the answer without picture") { panel.streams(105).isNotEmpty() }
        later(12_000)
        Thread.sleep(300)
        assertEquals(listOf("105.ts 200"), panel.streams(105))
    }

    @Test fun `leaving while playing enters picture-in-picture and coming back restarts the signal`() {
        val controller = launched()
        val app = controller.get()
        val views = listOf(R.id.channelPanel, R.id.playerHeader, R.id.exitButton, R.id.channelNavigation)
        // Leaving while playing enters picture-in-picture; the test then reports the mode changes
        // itself, hiding and then restoring the listed views.
        controller.userLeaving()
        assertTrue(app.isInPictureInPictureMode)
        app.onPictureInPictureModeChanged(true, Configuration())
        assertTrue(views.none { app.shown(it) })
        ReflectionHelpers.setField(shadowOf(app), "isInPictureInPictureMode", false) // the system leaves PiP
        app.onPictureInPictureModeChanged(false, Configuration())
        assertTrue(views.all { app.shown(it) })
        later(250)
        // A second request for 101 shows that the signal restarted after picture-in-picture ended.
        waitFor("the signal again") { panel.streams(101).size == 2 }
    }

    @Test fun `coming back from the background restarts the signal`() {
        val controller = launched()
        // Going through stop and back to resume must also request 101 a second time.
        controller.pause().stop().restart().resume()
        later(250)
        waitFor("the signal again") { panel.streams(101).size == 2 }
    }

    @Test fun `closing releases the player`() {
        val controller = launched()
        controller.get().click(R.id.nextButton)
        // The first candidate of 102 is already on its way when the activity is destroyed; its 404
        // and the 12 s timeout must lead to no further request once the player is released.
        controller.pause().stop().destroy()
        waitFor("the first candidate") { panel.streams(102).isNotEmpty() }
        Thread.sleep(300)
        later(12_000)
        Thread.sleep(300)
        assertEquals(listOf("102.m3u8 404"), panel.streams(102))
    }
}
