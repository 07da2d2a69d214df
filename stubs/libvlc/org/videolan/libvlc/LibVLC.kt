// Stand-in for LibVLC (org.videolan.android:libvlc-all), whose native video engine cannot load in
// Robolectric's JVM. It decodes nothing: with only the members MainActivity calls, play() opens the
// media's address over http and reports what a player would: Buffering, then Playing when the answer
// brings data, or EncounteredError on an error status or a refused connection; an empty answer shows
// no picture and reports nothing more. Events arrive on the main thread.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.videolan.libvlc.util.VLCVideoLayout

class LibVLC(context: Context, options: List<String>) {
    fun release() {}
}

class Media(libVLC: LibVLC, val uri: Uri) {
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}
    fun addOption(option: String) {}
    fun release() {}
}

class MediaPlayer(libVLC: LibVLC) {
    class Event(val type: Int) {
        companion object {
            const val Buffering = 259
            const val Playing = 260
            const val EncounteredError = 266
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    var media: Media? = null
    private var listener: EventListener? = null
    private var attempt = 0
    private val mainThread = Handler(Looper.getMainLooper())

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, enableSubtitles: Boolean, useTextureView: Boolean) {}
    fun detachViews() {}
    fun setEventListener(listener: EventListener?) { this.listener = listener }

    fun play() {
        val url = media?.uri.toString()
        val current = ++attempt
        report(current, Event.Buffering)
        thread(isDaemon = true) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                val hasData = connection.inputStream.use { it.read() >= 0 }
                if (hasData) report(current, Event.Playing)
            } catch (error: IOException) {
                report(current, Event.EncounteredError)
            }
        }
    }

    // An attempt that stop() or a later play() replaced reports nothing more.
    private fun report(from: Int, type: Int) {
        mainThread.post { if (from == attempt) listener?.onEvent(Event(type)) }
    }

    fun stop() { attempt++ }
    fun release() { stop(); listener = null }
}
