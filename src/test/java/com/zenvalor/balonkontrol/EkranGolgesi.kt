// Stand-in for the phone's screen: Robolectric's own SurfaceView holder has no Surface and no
// Canvas, so GameView's loop would die on its first frame. This shadow's holder hands out a valid
// Surface and a Canvas on a 720x1280 Bitmap that keeps the last frame drawn.
package com.zenvalor.balonkontrol

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class EkranGolgesi : ShadowSurfaceView() {

    val ekran: Bitmap = Bitmap.createBitmap(GENISLIK, YUKSEKLIK, Bitmap.Config.ARGB_8888)
    /**
     * Two buffers are enough. Only the surface is kept, so nothing reads the frames it receives.
     */
    private val yuzey = ImageReader.newInstance(GENISLIK, YUKSEKLIK, PixelFormat.RGBA_8888, 2).surface

    private val tutucu = object : FakeSurfaceHolder() {
        override fun getSurface(): Surface = yuzey
        // Every frame gets a new Canvas over the same bitmap, so ekran holds whatever was drawn
        // last.
        override fun lockCanvas(): Canvas = Canvas(ekran)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = tutucu

    companion object {
        const val GENISLIK = 720
        const val YUKSEKLIK = 1280
    }
}
