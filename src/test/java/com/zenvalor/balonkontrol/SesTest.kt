/*
 * Checks sounds by reaching MainActivity's SoundManager and its SoundPool through reflection and
 * asking Robolectric's shadow whether a raw resource was played.
 */
package com.zenvalor.balonkontrol

import android.media.SoundPool
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SesTest : OyunTesti() {

    private fun caldi(ses: Int): Boolean {
        val soundManager = MainActivity::class.java.getDeclaredField("soundManager").apply { isAccessible = true }.get(activity)
        val havuz = SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(soundManager) as SoundPool
        return shadowOf(havuz).wasResourcePlayed(ses)
    }

    @Test
    fun atisVeOkGelinceVeFirlayincaSesCalar() {
        ac(); hizSec(1)
        // Making the next type 6 (arrow) means the ball after this shot plays the drawing sound
        // when it arrives, and the release sound only once it is fired.
        gameView.pause(); alanYaz("siradakiTip", 6); gameView.resume()

        dokun(360f, 900f)
        assertTrue(caldi(R.raw.firlatma))
        bekle { alan<Balon>("oyuncuBalonu").tip == 6 }
        gameView.pause()
        assertTrue(caldi(R.raw.yay_gerilme))
        assertFalse(caldi(R.raw.ok_firlama))

        dokun(360f, 900f)
        assertTrue(caldi(R.raw.ok_firlama))
    }

    @Test
    fun sessizdeAtisHicSesCalmaz() {
        ac(); hizSec(1)
        // With the sound button off, a whole shot plays none of the seven sounds; y < 1000 shows
        // the shot did fly.
        dokun(420f, 340f) // 🔊
        val atilan = alan<Balon>("oyuncuBalonu")
        dokun(360f, 900f)
        bekle { alan<Balon>("oyuncuBalonu") !== atilan }
        gameView.pause()
        val sesler = listOf(R.raw.firlatma, R.raw.patlama, R.raw.koptu, R.raw.bomba_geldi, R.raw.oyun_bitti, R.raw.yay_gerilme, R.raw.ok_firlama)
        assertTrue(sesler.none { caldi(it) })
        assertTrue(atilan.y < 1000f)
    }
}
