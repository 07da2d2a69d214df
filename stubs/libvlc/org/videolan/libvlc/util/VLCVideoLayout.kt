// Stand-in for LibVLC's video surface (see ../LibVLC.kt): a plain FrameLayout that layouts inflate.
package org.videolan.libvlc.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class VLCVideoLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
