package net.minevex.app

import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        lateinit var panel: PanelStandIn
        @BeforeClass @JvmStatic fun startPanel() { panel = PanelStandIn() }
        @AfterClass @JvmStatic fun stopPanel() = panel.close()
    }

    private val allRows = listOf("▶  Noticias 24 Horas", "DEPORTES HD", "Cine Clásico", "música latina", "Infantil")

    @Before fun clearRequests() = panel.requests.clear()

    private fun start(): MainActivity = startApp(panel.address).also { app -> waitFor("EN VIVO") { app.text(R.id.status) == "EN VIVO" } }
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.tapRow(name: String) {
        val list = findViewById<RecyclerView>(R.id.channels)
        (0 until list.childCount).map { list.getChildAt(it) }.first { rows()[list.indexOfChild(it)].endsWith(name) }.performClick()
    }
    private fun MainActivity.search(text: String) = findViewById<EditText>(R.id.searchInput).setText(text)
    private fun MainActivity.barsShown() = window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0

    @Test fun `the list of channels loads at start`() {
        val app = start()
        assertEquals("5 CANALES", app.text(R.id.channelCount))
        assertEquals(allRows, app.rows())
        assertEquals("/player_api.php?username=demo_user&password=PASSWORD_PLACEHOLDER&action=get_live_streams 200", panel.requests.first())
    }

    @Test fun `a panel that fails shows why`() {
        val closed = ServerSocket(0).use { it.localPort }
        val unreachable = startApp("http://127.0.0.1:$closed")
        waitFor("the error") { unreachable.text(R.id.status).startsWith("No se pudo cargar la lista: ") }
        assertFalse(unreachable.shown(R.id.progress))

        val data = createTempDirectory().toFile()
        PanelStandIn(data.path).use { other ->
            File(data, "channels.json").writeText("""{"user_info": {"auth": 1}}""")
            val notArray = startApp(other.address)
            waitFor("the error") { notArray.text(R.id.status).startsWith("No se pudo cargar la lista: ") }
            File(data, "channels.json").writeText("[]")
            val empty = startApp(other.address)
            waitFor("the empty list") { empty.text(R.id.status) == "No hay canales disponibles" }
            assertEquals("0 CANALES", empty.text(R.id.channelCount))
        }
    }

    @Test fun `the last watched channel plays, or else the first`() {
        val first = start()
        assertEquals("Noticias 24 Horas", first.text(R.id.channelTitle))
        assertEquals("▶  Noticias 24 Horas", first.rows()[0])
        assertEquals(listOf("101.ts 200"), panel.streams(101))

        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("tv_xtrim", Context.MODE_PRIVATE)
        preferences.edit().putInt("last_channel_id", 103).commit()
        val resumed = start()
        assertEquals("Cine Clásico", resumed.text(R.id.channelTitle))
        assertEquals("▶  Cine Clásico", resumed.rows()[2])
        preferences.edit().putInt("last_channel_id", 999).commit()
        assertEquals("Noticias 24 Horas", start().text(R.id.channelTitle))
    }

    @Test fun `a failing signal falls back to the next candidate`() {
        val app = start()
        val statuses = app.statuses()
        app.click(R.id.nextButton)
        waitFor("EN VIVO") { statuses.last() == "EN VIVO" }
        assertEquals(listOf("CONECTANDO...", "PROBANDO SEÑAL 2/3", "EN VIVO"), statuses)
        assertEquals(listOf("102.m3u8 404", "102.ts 200"), panel.streams(102))

        statuses.clear()
        app.tapRow("Infantil")
        waitFor("the silent answer") { panel.streams(105).isNotEmpty() }
        later(12_000)
        waitFor("EN VIVO") { statuses.last() == "EN VIVO" }
        assertEquals(listOf("CONECTANDO...", "PROBANDO SEÑAL 2/3", "EN VIVO"), statuses)
        assertEquals(listOf("105.ts 200", "105.m3u8 200"), panel.streams(105))
    }

    @Test fun `the candidates skip a non-http source and end with the bare id`() {
        val app = start()
        val statuses = app.statuses()
        app.tapRow("música latina")
        waitFor("CANAL SIN SEÑAL") { statuses.last() == "CANAL SIN SEÑAL" }
        assertEquals(listOf("CONECTANDO...", "PROBANDO SEÑAL 2/3", "PROBANDO SEÑAL 3/3", "CANAL SIN SEÑAL"), statuses)
        assertEquals(listOf("104.ts 404", "104.m3u8 404", "104 404"), panel.streams(104))
    }

    @Test fun `tapping a row plays that channel`() {
        val app = start()
        app.tapRow("Cine Clásico")
        assertEquals("CONECTANDO...", app.text(R.id.status))
        assertEquals("Cine Clásico", app.text(R.id.channelTitle))
        waitFor("EN VIVO") { app.text(R.id.status) == "EN VIVO" }
        assertEquals(listOf("Noticias 24 Horas", "DEPORTES HD", "▶  Cine Clásico"), app.rows().take(3))
        assertEquals(listOf("103.mp4 200"), panel.streams(103))
    }

    @Test fun `previous and next wrap around the list`() {
        val app = start()
        app.click(R.id.nextButton)
        assertEquals("DEPORTES HD", app.text(R.id.channelTitle))
        app.click(R.id.previousButton)
        app.click(R.id.previousButton)
        assertEquals("Infantil", app.text(R.id.channelTitle))
        assertEquals("▶  Infantil", app.rows().last())
        app.key(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("Noticias 24 Horas", app.text(R.id.channelTitle))
        app.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals("Infantil", app.text(R.id.channelTitle))
    }

    @Test fun `the arrows change channel only while the list or the controls are hidden`() {
        val app = start()
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Noticias 24 Horas", app.text(R.id.channelTitle))
        later(3_000)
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
        app.search("  deporTES ")
        assertEquals(listOf("DEPORTES HD"), app.rows())
        assertEquals("1 CANALES", app.text(R.id.channelCount))
        app.click(R.id.searchButton)
        assertFalse(app.shown(R.id.searchInput))
        assertEquals("", app.text(R.id.searchInput))
        assertEquals("5 CANALES", app.text(R.id.channelCount))
        assertEquals(allRows, app.rows())
    }

    @Test fun `the selection follows the channel across a filter`() {
        val app = start()
        val adapter = app.findViewById<RecyclerView>(R.id.channels).adapter as ChannelAdapter
        app.click(R.id.nextButton)
        app.click(R.id.searchButton)
        app.search("deportes")
        assertEquals(listOf("▶  DEPORTES HD"), app.rows())
        app.search("cine")
        assertEquals(listOf("Cine Clásico"), app.rows())
        adapter.selectFirst()
        assertEquals(-1, adapter.positionOf(101))
        assertEquals(listOf("Cine Clásico"), app.rows())
        app.search(" ")
        assertEquals(allRows, app.rows())
    }

    @Test fun `the channel list and the system bars toggle together`() {
        val app = start()
        app.click(R.id.fullscreenButton)
        assertFalse(app.shown(R.id.channelPanel))
        assertEquals("☰", app.text(R.id.fullscreenButton))
        assertFalse(app.barsShown())
        app.key(KeyEvent.KEYCODE_MENU)
        assertTrue(app.shown(R.id.channelPanel))
        assertEquals("⛶", app.text(R.id.fullscreenButton))
        assertTrue(app.barsShown())

        val video = app.findViewById<View>(R.id.videoLayout)
        val time = SystemClock.uptimeMillis()
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 100L to MotionEvent.ACTION_DOWN)) {
            video.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, 400f, 300f, 0))
        }
        assertFalse(app.shown(R.id.channelPanel))
        app.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        app.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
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
        later(3_000)
        assertTrue(controls.none { app.shown(it) })
        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 300f, 0))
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
        brightness.progress = 0
        assertEquals(0.05f, app.window.attributes.screenBrightness)
        brightness.requestFocus()
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0.10f, app.window.attributes.screenBrightness)

        val volume = app.findViewById<SeekBar>(R.id.volumeBar)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volume.requestFocus()
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(volume.progress, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun `the exit button stops playback and closes the app`() {
        val app = start()
        app.tapRow("Infantil")
        app.click(R.id.exitButton)
        assertTrue(app.isFinishing)
        later(12_000)
        Thread.sleep(300)
        later(0)
        assertEquals(listOf("105.ts 200"), panel.streams(105))
    }

    @Test fun `leaving while playing enters picture-in-picture`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_xtrim", Context.MODE_PRIVATE).edit().putString("server", panel.address).commit()
        val app = controller.setup().get()
        waitFor("EN VIVO") { app.text(R.id.status) == "EN VIVO" }
        controller.userLeaving()
        assertTrue(app.isInPictureInPictureMode)
        app.onPictureInPictureModeChanged(true, Configuration())
        assertTrue(listOf(R.id.channelPanel, R.id.playerHeader, R.id.exitButton, R.id.channelNavigation).none { app.shown(it) })
        ReflectionHelpers.setField(shadowOf(app), "isInPictureInPictureMode", false) // the system leaves PiP
        app.onPictureInPictureModeChanged(false, Configuration())
        assertTrue(listOf(R.id.channelPanel, R.id.playerHeader, R.id.exitButton, R.id.channelNavigation).all { app.shown(it) })
        later(250)
        waitFor("the signal again") { panel.streams(101).size == 2 }
    }

    @Test fun `coming back from the background restarts the signal`() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_xtrim", Context.MODE_PRIVATE).edit().putString("server", panel.address).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("EN VIVO") { controller.get().text(R.id.status) == "EN VIVO" }
        controller.pause().stop().restart().resume()
        later(250)
        waitFor("the signal again") { panel.streams(101).size == 2 }
    }

    @Test fun `closing releases the player`() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_xtrim", Context.MODE_PRIVATE).edit().putString("server", panel.address).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("EN VIVO") { controller.get().text(R.id.status) == "EN VIVO" }
        controller.get().click(R.id.nextButton)
        controller.pause().stop().destroy()
        waitFor("the first candidate") { panel.streams(102).isNotEmpty() }
        Thread.sleep(300)
        later(12_000)
        assertEquals(listOf("102.m3u8 404"), panel.streams(102))
    }
}
