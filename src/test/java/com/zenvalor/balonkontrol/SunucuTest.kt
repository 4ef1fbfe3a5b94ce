/*
 * Runs the game against SkorSunucusu on the local machine: posts other players' scores over HTTP,
 * starts the game, and checks what it shows and sends back. It covers the live record and player
 * count, the top-10 dialog, naming a new record, and the update download, which Robolectric's
 * DownloadManager shadow and a completion broadcast drive.
 */
package com.zenvalor.balonkontrol

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.widget.EditText
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SunucuTest : OyunTesti() {

    /** Another player's score, posted as the game posts it. */
    private fun gonder(sunucu: SkorSunucusu, uid: String, ad: String, skor: Int) {
        val baglanti = URL(sunucu.adres).openConnection() as HttpURLConnection
        baglanti.requestMethod = "POST"; baglanti.doOutput = true
        // The name is URL-encoded, so the server's decoder gets back letters such as ş.
        baglanti.outputStream.write("islem=post&uid=$uid&oyuncu_adi=${URLEncoder.encode(ad, "UTF-8")}&skor=$skor".toByteArray())
        assertEquals(200, baglanti.responseCode)
    }

    private fun top10(sunucu: SkorSunucusu) = URL("${sunucu.adres}?islem=top10").readText()

    private fun rekorluOyun(): SkorSunucusu {
        val sunucu = sunucuyuBaslat()
        gonder(sunucu, "diger", "Ayşe", 500)
        ac(); hizSec(1)
        bekle { gameView.rekorMetni == "500 (Ayşe)" }
        return sunucu
    }

    /** A balloon at the bottom line ends the game with this score on the next frame. */
    private fun oyunuBitir(skor: Int) {
        gameView.pause()
        alanYaz("skor", skor)
        alan<ArrayList<Balon>>("hedefBalonlar").add(Balon(360f, 1200f, 48f, Color.RED))
        gameView.resume()
    }

    @Test
    fun canliVeriBasliktaGorunurVe15SaniyedeBirYenilenir() {
        val sunucu = rekorluOyun()
        // Two players: the uid Ayşe's score was posted under, and the game's own uid from its get
        // request.
        assertEquals("2", gameView.onlineMetni)

        gonder(sunucu, "ucuncu", "Can", 800)
        // Moving the main looper's clock 15 s forward fires the refresh, which picks up the new
        // leader and a third player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        bekle { gameView.rekorMetni == "800 (Can)" }
        assertEquals("3", gameView.onlineMetni)
    }

    @Test
    fun top10SiraylaMadalyalarlaGelirKapatincaOyunSurer() {
        val sunucu = sunucuyuBaslat()
        listOf("A" to 100, "B" to 400, "C" to 300, "D" to 200).forEach { (ad, skor) -> gonder(sunucu, ad, ad, skor) }
        ac(); hizSec(1)

        dokun(180f, 340f) // 🏆
        assertTrue(alan("isPaused"))
        bekle { baslik() == "🏆 Dünya Top 10 Listesi" }
        // Sorted high to low, with medals for the first three, plain numbers from 4th on, and a
        // blank line after each entry.
        assertEquals("🥇 B - 400\n\n🥈 C - 300\n\n🥉 D - 200\n\n4. A - 100\n\n", shadowOf(sonDiyalog()).message)
        kapat()
        assertFalse(alan("isPaused"))
    }

    @Test
    fun top10BosVeSunucuKapaliykenHataVerirKapatincaOyunSurer() {
        val sunucu = sunucuyuBaslat()
        ac(); hizSec(1)

        dokun(180f, 340f)
        bekle { baslik() == "🏆 Dünya Top 10 Listesi" }
        // With no scores the list says so; with the server stopped an error dialog comes instead,
        // and closing either one unpauses.
        assertEquals("Henüz skor yok!", shadowOf(sonDiyalog()).message)
        kapat()
        assertFalse(alan("isPaused"))

        sunucu.durdur()
        dokun(180f, 340f)
        bekle { baslik() == "İnternet Hatası" }
        kapat()
        assertFalse(alan("isPaused"))
    }

    @Test
    fun rekorKirilincaAdSorulurVeSunucuyaKaydedilir() {
        val sunucu = rekorluOyun()
        // The name saved after an earlier game fills the record dialog's text field.
        activity.getSharedPreferences("BalonKontrolPrefs", Context.MODE_PRIVATE).edit().putString("son_isim", "Mehmet").commit()

        oyunuBitir(900)
        bekle { baslik() == "🏆 YENİ DÜNYA REKORU!" }
        val isim = shadowOf(sonDiyalog()).view as EditText
        assertEquals("Mehmet", isim.text.toString())
        isim.setText("Zeynep")
        kapat()
        bekle { baslik() == "🎮 Başlangıç Hızını Seç" }
        // Closing the dialog posts the typed name with the score, then the speed dialog starts a
        // new game.
        assertTrue(top10(sunucu).contains("{\"oyuncu_adi\":\"Zeynep\",\"skor\":900}"))
    }

    @Test
    fun bosAdHicGondermezRekorAltiSkorOyunBittiDer() {
        val sunucu = rekorluOyun()
        oyunuBitir(900)
        bekle { baslik() == "🏆 YENİ DÜNYA REKORU!" }
        (shadowOf(sonDiyalog()).view as EditText).setText("  ")
        kapat()
        // A blank name posts nothing and goes straight to the speed dialog.
        assertEquals("🎮 Başlangıç Hızını Seç", baslik())
        assertFalse(top10(sunucu).contains("900"))

        hizSec(1)
        bekle { gameView.rekorMetni == "500 (Ayşe)" }
        oyunuBitir(300)
        // 300 is below the record 500, so the plain end dialog names the world record instead.
        bekle { baslik() == "Oyun Bitti" }
        assertTrue(shadowOf(sonDiyalog()).message.contains("Dünya Rekoru: 500"))
    }

    /** Takes the offered update and gives the id of its download. */
    private fun guncellemeyiIndir(): Long {
        // With the server reporting version 8, the game offers an update on start.
        sunucuyuBaslat(8)
        ac()
        bekle { baslik() == "🚀 Yeni Güncelleme Var!" }
        assertEquals("Sürüm 8", shadowOf(sonDiyalog()).message)
        kapat()
        assertEquals("⏳ Yeni Sürüm İndiriliyor...", baslik())
        return MainActivity::class.java.getDeclaredField("guncellemeDownloadId").apply { isAccessible = true }.getLong(activity)
    }

    private fun istek(id: Long) = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(id))

    /** Ends the download with this status, as DownloadManager tells the game. */
    private fun indirmeBiter(id: Long, durum: Int) {
        // Sets the shadow request's status, then sends the completion broadcast the game reacts
        // to.
        istek(id).status = durum
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        bosalt()
    }

    @Test
    fun yeniSurumIndirilirVeBitinceKurulumAcilir() {
        val id = guncellemeyiIndir()
        assertTrue(istek(id).uri.toString().endsWith("/BalonKontrol.apk"))

        indirmeBiter(id, DownloadManager.STATUS_SUCCESSFUL)
        val kurulum = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, kurulum.action)
        // On success the downloaded file is opened as an Android package and the activity
        // finishes.
        assertEquals("application/vnd.android.package-archive", kurulum.type)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun indirmeBasarisizOlursaBeklemeKapanir() {
        indirmeBiter(guncellemeyiIndir(), DownloadManager.STATUS_FAILED)
        // A failed download only closes the waiting dialog, and the game keeps running.
        assertFalse(sonDiyalog().isShowing)
        assertFalse(activity.isFinishing)
    }
}
