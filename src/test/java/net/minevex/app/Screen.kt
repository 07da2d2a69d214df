package net.minevex.app

import android.content.Context
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import java.util.Collections
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

// What the tests and AppRun share: the panel stand-in, starting the app against it, waiting, and reading the screen.

/** The panel stand-in, started as the README says, on a free port; [requests] holds the lines it prints. */
class PanelStandIn(data: String = "stubs/panel") : AutoCloseable {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/panel/Panel.java", "0", data)
        .redirectErrorStream(true).start()
    private val output = process.inputStream.bufferedReader()
    val address = output.readLine().substringAfter(" on ")
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    init { thread(isDaemon = true) { output.forEachLine { requests.add(it) } } }

    /** The stream requests for one channel: "102.m3u8 404", ... */
    fun streams(id: Int) = requests.toList().map { it.substringAfterLast('/') }.filter { it.startsWith("$id ") || it.startsWith("$id.") }

    override fun close() = process.destroy()
}

fun launch(server: String): ActivityController<MainActivity> {
    RuntimeEnvironment.getApplication().getSharedPreferences("tv_xtrim", Context.MODE_PRIVATE)
        .edit().putString("server", server).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper until [condition] holds, for 10 s at most, while worker threads answer. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.rows(): List<String> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // a frame, so that the list lays out its rows
    val list = findViewById<RecyclerView>(R.id.channels)
    return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
}

/** Every text that the status shows from now on. */
fun MainActivity.statuses() = mutableListOf<String>().also { seen ->
    findViewById<TextView>(R.id.status).addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { seen.add(s.toString()) }
    })
}
