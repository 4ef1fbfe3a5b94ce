/*
 * Starts the game as the launcher does and checks the first screen: no action bar, six speed
 * choices, and after a pick, a 33-balloon board with the shooter ball at rest.
 */
package com.zenvalor.balonkontrol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BaslangicTest : OyunTesti() {

    @Test
    fun hizSecilinceOyunTahtasiVeIlkBalonKurulur() {
        ac()
        assertFalse(activity.supportActionBar!!.isShowing)
        val hizlar = shadowOf(sonDiyalog()).items
        assertEquals(listOf("1x (Çırak)", "2x (Normal)", "3x (Hızlı)", "4x (Uzman)", "5x (Şampiyon)", "6x (İmkansız)"), hizlar.map { it.toString() })

        // hizSec clicks item hiz - 1, so this is the 3x entry.
        hizSec(3)
        assertEquals(33, alan<List<Balon>>("hedefBalonlar").size)
        assertEquals(3, alan<Int>("zorlukCarpani"))
        assertFalse(alan<Balon>("oyuncuBalonu").isMoving)
    }
}
