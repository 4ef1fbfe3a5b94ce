package com.zenvalor.balonkontrol

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** What the tests and the start share: MainActivity started as the launcher starts it, and GameView's state. */
@RunWith(RobolectricTestRunner::class)
abstract class OyunTesti {

    lateinit var kontrolcu: ActivityController<MainActivity>
    /** The activity on screen; recreate() puts a new one in its place. */
    val activity: MainActivity get() = kontrolcu.get()
    /** The view that MainActivity has set as its content. */
    val icerik: View? get() = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
    val gameView: GameView get() = icerik as GameView

    private var sunucu: SkorSunucusu? = null

    @After
    fun oyunuDurdur() {
        // Stops the loop thread so it cannot outlive this test and change state in the next one.
        if (::kontrolcu.isInitialized) (icerik as? GameView)?.pause()
        sunucu?.durdur()
        // Cleared so a later test without a server does not post to this stopped one.
        System.clearProperty("balonkontrol.sunucu")
    }

    /** Starts the score server's stand-in and points the game at it. */
    fun sunucuyuBaslat(surumKodu: Int = 7): SkorSunucusu {
        val yeni = SkorSunucusu(surumKodu).baslat()
        sunucu = yeni
        System.setProperty("balonkontrol.sunucu", yeni.adres)
        return yeni
    }

    fun ac() {
        val baglam = RuntimeEnvironment.getApplication()
        // Starting through the launcher intent runs whichever activity the manifest marks as the
        // launcher.
        val niyet: Intent = baglam.packageManager.getLaunchIntentForPackage(baglam.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val sinif = Class.forName(niyet.component!!.className) as Class<MainActivity>
        // setup() takes the activity through create, start, resume and visible.
        kontrolcu = Robolectric.buildActivity(sinif, niyet).setup()
    }

    fun sonDiyalog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun baslik() = shadowOf(sonDiyalog()).title.toString()

    /** Presses the last dialog's positive button. */
    fun kapat() { sonDiyalog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); bosalt() }

    /** Picks the speed (1 to 6) in the first dialog and waits until the loop has set up the board. */
    fun hizSec(hiz: Int) {
        shadowOf(sonDiyalog()).clickOnItem(hiz - 1)
        // The loop thread, not the main thread, sets up the ball and the board, so this has to
        // poll.
        bekle { alan<Balon?>("oyuncuBalonu") != null && alan<List<Balon>>("hedefBalonlar").isNotEmpty() }
        gameView.pause(); gameView.resume() // lets the first frame finish setting up
    }

    /**
     * Runs what other threads posted to the main looper, such as dialogs and text updates.
     */
    fun bosalt() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms and idles the main looper each time. Throws IllegalStateException after
     * sure ms, 20 s by default.
     */
    fun bekle(sure: Long = 20_000, kosul: () -> Boolean) {
        val son = System.currentTimeMillis() + sure
        while (!kosul()) {
            check(System.currentTimeMillis() < son) { "Beklenen durum gelmedi" }
            Thread.sleep(20); bosalt()
        }
    }

    fun dokun(x: Float, y: Float) {
        gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> alan(ad: String): T = GameView::class.java.getDeclaredField(ad).apply { isAccessible = true }.get(gameView) as T

    fun alanYaz(ad: String, deger: Any?) = GameView::class.java.getDeclaredField(ad).apply { isAccessible = true }.set(gameView, deger)
}
