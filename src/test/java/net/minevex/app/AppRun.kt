/*
 * Runs the app by hand rather than checking it: it launches MainActivity against the server named
 * by the system property, or the default address when none is given. It waits for a settled
 * status, prints the title, status, channel count and each row, then draws the whole window into a
 * PNG under target/.
 */
package net.minevex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: `mvn test -Dtest=AppRun [-Dserver=http://127.0.0.1:25461]` opens MainActivity and shows its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class AppRun {
    @Test
    fun run() {
        val activity = launch(System.getProperty("server") ?: "http://127.0.0.1:25461").get()
        // A timeout from waitFor is caught here, so the screen is still printed and saved when the
        // list or the signal never settles.
        runCatching {
            waitFor("the list and the first channel") {
                activity.text(R.id.status).let { it.isNotEmpty() && it != "CONECTANDO..." && !it.startsWith("PROBANDO") }
            }
        }
        println("title:  " + activity.text(R.id.channelTitle))
        println("status: " + activity.text(R.id.status))
        println("list:   " + activity.text(R.id.channelCount))
        activity.rows().forEach { println("        $it") }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/screen.png")
    }
}
