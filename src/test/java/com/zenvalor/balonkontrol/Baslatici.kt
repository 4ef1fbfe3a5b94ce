package com.zenvalor.balonkontrol

import android.app.AlertDialog
import android.graphics.Bitmap
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/**
 * The start (left out of the normal test run): the game as the phone's launcher starts it.
 * -Dhiz=1..6 picks the start speed, -Ddokunmalar="x,y x,y ..." taps the 720x1280 screen about a
 * second apart; each dialog that shows is printed, and the last frame is saved to target/ekran.png.
 */
class Baslatici : OyunTesti() {

    private val yazilanlar = HashSet<Any>()

    private fun diyaloglariYaz() {
        bosalt()
        for (diyalog in ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps every dialog shown so far. add() returns false for one already
            // printed, so each dialog prints only once.
            if (diyalog !is AlertDialog || !yazilanlar.add(diyalog)) continue
            val golge = shadowOf(diyalog)
            println("== ${golge.title}")
            if (golge.message.isNullOrEmpty()) golge.items.forEach { println("   $it") } else println(golge.message)
        }
    }

    @Test
    fun baslat() {
        val hiz = System.getProperty("hiz", "1").toInt()
        // Each tap is "x,y". A token without a comma fails the destructuring with an exception. An
        // empty property gives no taps.
        val dokunmalar = System.getProperty("dokunmalar", "").split(' ').filter { it.isNotBlank() }
            .map { it.split(',').let { (x, y) -> x.toFloat() to y.toFloat() } }

        sunucuyuBaslat()
        ac()
        diyaloglariYaz()
        hizSec(hiz)
        for ((x, y) in dokunmalar) {
            dokun(x, y)
            Thread.sleep(1000)
            diyaloglariYaz()
        }
        // The loop is stopped first so it cannot draw into the bitmap while it is being
        // compressed.
        gameView.pause()
        val ekran = Shadow.extract<EkranGolgesi>(gameView).ekran
        File("target/ekran.png").outputStream().use { ekran.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Son kare: target/ekran.png")
    }
}
