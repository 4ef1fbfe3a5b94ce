/*
 * Tests the game's rules through real shots. Most tests write GameView's fields through reflection
 * to lay out a board, fire with a tap, wait for the loop thread to hand out the next ball, then
 * read score, counters and board back. The loop runs on its own thread, so writes happen between
 * pause() and resume(), and reads come after at() has paused it. Balloons in a row sit 96 apart
 * (twice the radius 48), so 312, 408 and 504 touch, while 58 and 634 stand alone.
 */
package com.zenvalor.balonkontrol

import android.app.DownloadManager
import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class OyunKurallariTest : OyunTesti() {

    private val tas = Color.parseColor("#7f8c8d")
    // Centres of the grid's rows on the 720x1280 screen: the ceiling line is at 460, a radius 48.
    private val satir0 = 508f
    /**
     * Rows are 81.6 apart: 508 + 81.6 = 589.6 for row 1, and 508 + 3 × 81.6 = 752.8 for row 3.
     */
    private val satir1 = 589.6f
    private val satir3 = 752.8f

    private fun balon(x: Float, y: Float, renk: Int, tip: Int = 0) = Balon(x, y, 48f, renk, 0f, 0f, false, tip)

    private val tahta get() = alan<ArrayList<Balon>>("hedefBalonlar")

    /** Stops the loop, gives the ball to shoot its colour and type, lays out the board (if given) and starts the loop again. */
    private fun diz(renk: Int, vararg balonlar: Balon, tip: Int = 0) {
        gameView.pause()
        alan<Balon>("oyuncuBalonu").apply { color = renk; this.tip = tip }
        // An empty vararg keeps the current board, so a test can fire again at what the last shot
        // left.
        if (balonlar.isNotEmpty()) tahta.apply { clear(); addAll(balonlar) }
        gameView.resume()
    }

    /** Shoots towards x,y, waits until the next ball is ready and stops the loop. */
    private fun at(x: Float = 360f, y: Float = 900f): Balon {
        val atilan = alan<Balon>("oyuncuBalonu")
        dokun(x, y)
        // The shot is over once the loop has put a new object in oyuncuBalonu; identity is
        // compared, not colour.
        bekle { alan<Balon>("oyuncuBalonu") !== atilan }
        gameView.pause()
        return atilan
    }

    /**
     * Field.set needs each value to fit the field's type, and the loop must be stopped while
     * fields change.
     */
    private fun ayarla(vararg alanlar: Pair<String, Any>) {
        gameView.pause()
        for ((ad, deger) in alanlar) alanYaz(ad, deger)
        gameView.resume()
    }

    @Test
    fun atisYukariGiderDuvardanSekerUcluPatlarIskaKomboyuSifirlar() {
        ac(); hizSec(2)
        diz(Color.GREEN, balon(634f, satir0, Color.BLUE), balon(312f, satir0, Color.RED), balon(408f, satir0, Color.RED))
        // A tap at the left edge sends the ball up and left; after the wall bounce it moves right
        // and up, and it settles in the top row as part of the board.
        val sekip = at(0f, 640f)
        assertTrue(sekip.speedX > 0 && sekip.speedY < 0)
        assertEquals(satir0, sekip.y, 0.01f)
        assertTrue(sekip in tahta)

        diz(Color.RED)
        at()
        // Three reds popped: 10 each × speed 2 × combo 1 = 60.
        assertEquals(3 * 10 * 2 * 1, alan<Int>("skor"))
        diz(Color.RED, balon(634f, satir0, Color.BLUE), balon(312f, satir0, Color.RED), balon(408f, satir0, Color.RED))
        at()
        // A second pop in a row has combo 2: 3 × 10 × 2 × 2 = 120 on top of 60; only the lone blue
        // is left.
        assertEquals(30 * 2 * 1 + 3 * 10 * 2 * 2, alan<Int>("skor"))
        assertEquals(listOf(Color.BLUE), tahta.map { it.color })

        diz(Color.YELLOW)
        at()
        // The miss clears the combo, and the miss count is 2, the bounce shot and this one, so the
        // pops in between did not clear it.
        assertEquals(0, alan<Int>("comboSayaci"))
        assertEquals(2, alan<Int>("iskaSayaci"))
    }

    @Test
    fun patlamaTavandanKoparinincaAsiliBalonlarDuserVePuanVerir() {
        ac(); hizSec(1)
        val asili = balon(456f, satir1, Color.YELLOW)
        // The yellow at 456 in row 1 hangs only from the red at 408, and after the pop the blue at
        // 58 is all that still holds the ceiling.
        diz(Color.RED, balon(58f, satir0, Color.BLUE), balon(312f, satir0, Color.RED), balon(408f, satir0, Color.RED), asili)
        at()
        assertTrue(asili in alan<List<Balon>>("dusenBalonlar"))
        assertEquals(listOf(Color.BLUE), tahta.map { it.color })
        // 10 per popped balloon plus 20 per fallen one, at speed 1 and combo 1.
        assertEquals(3 * 10 + 1 * 20, alan<Int>("skor"))
    }

    @Test
    fun ozelBalonlarKendiIsleriniGorur() {
        ac(); hizSec(1)
        val kalan = balon(634f, satir0, Color.BLUE)
        // Bomb: everything near it, stones too.
        diz(Color.BLACK, balon(360f, satir0, Color.RED), balon(456f, satir0, tas, 5), kalan, tip = 1)
        // Fired straight up at x 360, the bomb hits the red at 360; the stone 96 away goes with
        // it, and 634 is out of reach.
        at()
        assertEquals(listOf(kalan), tahta)
        // Rainbow: every balloon of the colour it hits, near or far.
        diz(Color.WHITE, balon(360f, satir0, Color.RED), balon(456f, satir0, Color.GREEN), balon(58f, satir0, Color.RED), kalan, tip = 2)
        at()
        // The far red at 58 goes too, the green stays, and what is left keeps its board order.
        assertEquals(listOf(Color.GREEN, Color.BLUE), tahta.map { it.color })
        // Lightning: the whole row it hits, stones too.
        diz(Color.CYAN, kalan, balon(360f, satir3, Color.RED), balon(58f, satir3, tas, 5), balon(634f, satir3, Color.YELLOW), tip = 3)
        // The shot meets the red in row 3 first, so all of row 3 goes and the blue in row 0 stays.
        at()
        assertEquals(listOf(kalan), tahta)
        // Arrow: pierces everything up to the ceiling line, stones too.
        diz(Color.YELLOW, kalan, balon(360f, satir3, Color.RED), balon(360f, satir1, tas, 5), tip = 6)
        at()
        assertEquals(listOf(kalan), tahta)
        // Ice: the ceiling timer stands still while the ice lasts.
        diz(Color.CYAN, tip = 4)
        at()
        assertEquals(listOf(kalan), tahta)
        val buz = alan<Int>("buzlanmaSayaci")
        val sayac = alan<Int>("otomatikInmeSayaci")
        // The ice counter counts down while the loop runs; 590..600 leaves room for the ticks
        // before at() paused it.
        assertTrue(buz in 590..600)
        gameView.resume()
        // After 20 more ticks of ice, the ceiling timer must not have moved.
        bekle { alan<Int>("buzlanmaSayaci") < buz - 20 }
        assertEquals(sayac, alan<Int>("otomatikInmeSayaci"))
    }

    @Test
    fun taslarEslesmezYanindakiPatlayincaRenkliBalonaDoner() {
        ac(); hizSec(1)
        // A stone-coloured shot with tip 0 pops nothing and sticks, 3 + 1 = 4 balloons, and counts
        // as a miss.
        diz(tas, balon(58f, satir0, Color.BLUE), balon(312f, satir0, tas, 5), balon(408f, satir0, tas, 5))
        at()
        assertEquals(4, tahta.size)
        assertEquals(1, alan<Int>("iskaSayaci"))

        val yandaki = balon(504f, satir0, tas, 5)
        // The stone at 504 touches the red at 408, so popping the reds turns it into a coloured
        // balloon.
        diz(Color.RED, balon(58f, satir0, Color.BLUE), balon(312f, satir0, Color.RED), balon(408f, satir0, Color.RED), yandaki)
        at()
        assertEquals(0, yandaki.tip)
        assertTrue(yandaki.color != tas)
    }

    @Test
    fun tavanIskalarlaVeSureBitinceIner() {
        ac(); hizSec(5) // 7 - 5 = 2 misses allowed
        diz(Color.YELLOW, balon(58f, satir0, Color.BLUE))
        at()
        assertEquals(0, alan<Int>("satirKaymaSayaci"))
        diz(Color.GREEN)
        at()
        assertEquals(1, alan<Int>("satirKaymaSayaci"))
        // The second miss lowers the ceiling: the 3 balloons already there plus a new row of 6,
        // and the miss count restarts.
        assertEquals(3 + 6, tahta.size)
        assertEquals(0, alan<Int>("iskaSayaci"))

        // The timer is set 3 short of otomatikInmeSuresi, so it runs out almost at once; a timed
        // lowering also clears misses and combo.
        ayarla("otomatikInmeSayaci" to alan<Int>("otomatikInmeSuresi") - 3, "iskaSayaci" to 1, "comboSayaci" to 2)
        bekle { alan<Int>("satirKaymaSayaci") == 2 }
        gameView.pause()
        assertEquals(0, alan<Int>("iskaSayaci"))
        assertEquals(0, alan<Int>("comboSayaci"))
    }

    @Test
    fun her1500PuandaSeviyeAtlarIskaHakkiVeSureKisalir() {
        ac(); hizSec(5)
        // 1490 + 3 × 10 × speed 5 = 1640 crosses 1500, so level 2 comes with the shorter timer of
        // 660.
        ayarla("skor" to 1490)
        diz(Color.RED, balon(58f, satir0, Color.BLUE), balon(312f, satir0, Color.RED), balon(408f, satir0, Color.RED))
        at()
        assertEquals(2, alan<Int>("kacinciSeviye"))
        assertEquals(660, alan<Int>("otomatikInmeSuresi"))
        diz(Color.YELLOW)
        at()
        // On level 2 one miss lowers the ceiling, where speed 5 allowed two on level 1 above.
        assertEquals(1, alan<Int>("satirKaymaSayaci"))
    }

    @Test
    fun temizlenenTahtaBonusVeBesYeniSiraVerir() {
        ac(); hizSec(1)
        diz(Color.RED, balon(312f, satir0, Color.RED), balon(408f, satir0, Color.RED))
        at()
        // Emptying the board gives 30 for the pops plus a 1000 bonus, and five fresh rows bring 33
        // balloons, as many as a new game.
        assertEquals(30 + 1000, alan<Int>("skor"))
        assertEquals(33, tahta.size)
    }

    @Test
    fun cizgiyeInenBalonOyunuBirKezBitirirSkoruBildirir() {
        ac(); hizSec(1)
        diz(Color.RED, balon(58f, satir0, Color.BLUE), balon(360f, 1020f, Color.GREEN))
        ayarla("skor" to 70, "otomatikInmeSayaci" to alan<Int>("otomatikInmeSuresi") - 3)
        bekle { ShadowDialog.getShownDialogs().size > 1 }
        assertEquals("🏆 YENİ DÜNYA REKORU!", baslik())
        assertTrue(shadowOf(sonDiyalog()).message.contains("Senin Skorun: 70"))
        Thread.sleep(300); bosalt()
        // Still two dialogs 300 ms later: the game ends only once.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertFalse(gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 360f, 900f, 0)))
    }

    @Test
    fun yardimVeUygulamalarAcikkenOyunDurur() {
        ac(); hizSec(1)
        dokun(60f, 340f) // ❓
        bosalt()
        assertEquals("❓ Nasıl Oynanır?", baslik())
        val sayac = alan<Int>("otomatikInmeSayaci")
        Thread.sleep(200)
        // While the help dialog shows, the loop is paused, so the ceiling timer does not move.
        assertEquals(sayac, alan<Int>("otomatikInmeSayaci"))
        kapat()
        assertFalse(alan("isPaused"))

        dokun(300f, 340f) // 📱
        bosalt()
        assertTrue(alan("isPaused"))
        assertEquals(6, shadowOf(sonDiyalog()).items.size)
        // Item 1 of the six queues a HesapKontrol.apk download and lets the game run again.
        shadowOf(sonDiyalog()).clickOnItem(1); bosalt()
        val indirici = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, indirici.requestCount)
        assertTrue(shadowOf(indirici.getRequest(0)).uri.toString().endsWith("/HesapKontrol.apk"))
        assertFalse(alan("isPaused"))
    }

    @Test
    fun duraklatinceVeUstAlandaAtisYokDevamEdinceVarYenileBastanBaslatir() {
        ac(); hizSec(1)
        dokun(540f, 340f) // ⏸️
        dokun(360f, 900f)
        assertFalse(alan<Balon>("oyuncuBalonu").isMoving)
        dokun(540f, 340f) // ▶️
        val top = alan<Balon>("oyuncuBalonu")
        dokun(360f, 200f) // above the ceiling, on no button
        assertTrue(alan<Balon>("oyuncuBalonu") === top && !top.isMoving)
        assertTrue(at().y < 900f)

        gameView.resume()
        dokun(660f, 340f) // 🔄
        bosalt()
        assertEquals("🎮 Başlangıç Hızını Seç", baslik())
    }

    @Test
    fun ayrilincaDonguDururDonunceYenidenBaslar() {
        ac(); hizSec(1)
        val oyun = gameView
        kontrolcu.pause()
        // Leaving the activity stops the loop thread, coming back starts a new one, and the same
        // GameView stays as the content.
        assertFalse(alan<Thread>("gameThread").isAlive)
        kontrolcu.resume()
        assertTrue(alan<Thread>("gameThread").isAlive)
        assertTrue(oyun === gameView)
    }
}
