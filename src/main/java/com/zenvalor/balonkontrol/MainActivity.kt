/*
 * Runs a balloon game screen and its online features. A start dialog picks a speed from 1 to 6 and
 * builds the GameView. The view's listener callbacks send game-over, restart, top-10, other-apps
 * and help requests back here on the UI thread. While a game is shown, a main-thread Handler polls
 * the score server every 15 seconds for the world record and the online count; these fill the
 * view's texts and set the dunyaRekoru threshold used at game over. Network calls run on plain
 * threads and return with runOnUiThread. At start, an update check can queue an APK download, and
 * a receiver registered in onCreate opens the installer when that download completes.
 */
package com.zenvalor.balonkontrol

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Null until a speed is chosen. Every use goes through ?., so lifecycle calls and dialog
     * handlers that run before then do nothing.
     */
    private var gameView: GameView? = null
    private lateinit var soundManager: SoundManager

    /**
     * Holds the last record score from the server. It stays 0 until the first successful poll, so
     * before then any positive score counts as a new record.
     */
    private var dunyaRekoru = 0

    /**
     * A system property can override the server address, otherwise the literal is used. Each
     * request appends an islem= query or posts an islem=post form to it.
     */
    private val BASE_URL = System.getProperty("balonkontrol.sunucu") ?: "https://oyun-sunucusu.example/Oyunlar/balon_skor.php"

    private val canliVeriMotoru = Handler(Looper.getMainLooper())
    /**
     * The Runnable reposts itself after starting each fetch, so polling repeats every 15000 ms
     * until onDestroy removes it. The fetch is asynchronous, so the delay counts from the post and
     * not from the reply.
     */
    private val veriGuncelleyici = object : Runnable {
        override fun run() {
            sunucudanVerileriCek()
            canliVeriMotoru.postDelayed(this, 15000)
        }
    }

    /**
     * A value of -1 means no update download is pending, and the receiver ignores every completion
     * while it holds.
     */
    private var guncellemeDownloadId: Long = -1
    private var guncellemeDialog: AlertDialog? = null
    private val indirilenKurulumuBaslat = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The broadcast fires for every finished DownloadManager download, including the
            // other-app downloads from apkIndir. Only the stored update id passes this check.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
            if (id == guncellemeDownloadId && guncellemeDownloadId != -1L) {
                try {
                    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val uri = manager.getUriForDownloadedFile(guncellemeDownloadId)
                    // A failed or removed download has no file: close the waiting dialog.
                    if (uri == null) { guncellemeDialog?.dismiss(); return }

                    // ACTION_VIEW with the APK MIME type hands the file to the package installer.
                    // The read grant lets the installer open the content URI returned by
                    // DownloadManager.
                    val installIntent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(installIntent)
                    finish()
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        // From Android 13 (TIRAMISU) the call takes an export flag, and older versions use the
        // two-argument form. A registration failure is only logged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(indirilenKurulumuBaslat, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(indirilenKurulumuBaslat, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }
        } catch (e: Exception) { e.printStackTrace() }

        soundManager = SoundManager(this)
        // The update check runs on its own thread while the speed dialog is already up, so the
        // update dialog can appear on top of it.
        baslangicEkraniGoster()
        guncellemeKontrolEt()
    }

    private fun baslangicEkraniGoster() {
        val seviyeler = arrayOf("1x (Çırak)", "2x (Normal)", "3x (Hızlı)", "4x (Uzman)", "5x (Şampiyon)", "6x (İmkansız)")
        // Choosing index i starts the game with zorluk i+1. For example, "3x (Hızlı)" at index 2
        // gives 3. The dialog can't be cancelled, so a choice is required.
        AlertDialog.Builder(this).setTitle("🎮 Başlangıç Hızını Seç")
            .setItems(seviyeler) { _, seviyeIndex -> oyunuBaslat(seviyeIndex + 1, seviyeler[seviyeIndex]) }
            .setCancelable(false).show()
    }

    private fun oyunuBaslat(zorluk: Int, seviyeAdi: String) {
        // Each callback wraps its work in runOnUiThread, so dialogs and recreate run on the main
        // thread whatever thread GameView calls from. recreate rebuilds the activity, which brings
        // back the speed dialog.
        val dinleyici = object : GameView.OyunDinleyicisi {
            override fun onGameOver(skor: Int) { runOnUiThread { oyunBittiIslemleri(skor) } }
            override fun onRestartRequested() { runOnUiThread { recreate() } }
            override fun onTop10Requested() { runOnUiThread { sunucudanTop10Cek() } }
            override fun onAppsRequested() { runOnUiThread { digerUygulamalariGoster() } }
            override fun onHelpRequested() { runOnUiThread { yardimMenusuGoster() } }
        }

        gameView = GameView(this, soundManager, zorluk, seviyeAdi, dinleyici)
        setContentView(gameView)
        // onResume has already run by the time a level is picked, so the new view is resumed here
        // explicitly.
        gameView?.resume()
        // Polling starts only once a game is on screen.
        canliVeriMotoru.post(veriGuncelleyici)
    }

    private fun oyunBittiIslemleri(skor: Int) {
        // The comparison is strict. With dunyaRekoru at 120, a score of 120 gets the plain
        // game-over dialog.
        if (skor > dunyaRekoru) {
            val input = EditText(this)
            val prefs = getSharedPreferences("BalonKontrolPrefs", Context.MODE_PRIVATE)
            // The field is prefilled with the last saved name, or left empty on first use.
            val sonIsim = prefs.getString("son_isim", "")
            input.setText(sonIsim)

            AlertDialog.Builder(this).setTitle("🏆 YENİ DÜNYA REKORU!")
                .setMessage("İnanılmazsın! Dünya rekorunu kırdın.\nSenin Skorun: $skor\n\nAdını tarihe altın harflerle yaz:")
                .setView(input).setCancelable(false)
                .setPositiveButton("Rekoru Kaydet") { _, _ ->
                    val isim = input.text.toString().trim()
                    // A blank name skips submission and restarts, so the score is not sent.
                    if (isim.isNotEmpty()) {
                        prefs.edit().putString("son_isim", isim).apply()
                        skoruSunucuyaGonder(isim, skor)
                    } else recreate()
                }.show()
        } else {
            AlertDialog.Builder(this).setTitle("Oyun Bitti")
                .setMessage("Skorunuz: $skor\n\nDünya Rekoru: $dunyaRekoru\n\nBir dahaki sefere rekoru kıracağına eminim!")
                .setCancelable(false).setPositiveButton("Tekrar Dene") { _, _ -> recreate() }.show()
        }
    }

    private fun skoruSunucuyaGonder(isim: String, skor: Int) {
        // The uid is the one created by sunucudanVerileriCek. If none is stored yet it defaults to
        // "", which is still encoded and sent.
        val uid = getSharedPreferences("BalonKontrolPrefs", Context.MODE_PRIVATE).getString("device_uid", "")
        Thread {
            try {
                val url = URL(BASE_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                conn.doOutput = true

                // The body is form-encoded. The name and uid are encoded so spaces or & can't
                // split fields, and the integer score needs no encoding.
                val postData = "islem=post&uid=${Uri.encode(uid)}&oyuncu_adi=${Uri.encode(isim)}&skor=$skor"
                conn.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }

                // Every outcome ends in recreate: a 200 response, any other status, or an
                // exception.
                if (conn.responseCode == 200) {
                    runOnUiThread { recreate() }
                } else {
                    runOnUiThread { recreate() }
                }
                conn.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { recreate() }
            }
        }.start()
    }

    private fun sunucudanVerileriCek() {
        val prefs = getSharedPreferences("BalonKontrolPrefs", Context.MODE_PRIVATE)
        var uid = prefs.getString("device_uid", "")
        // The uid is generated once and stored, and later polls and score posts reuse it.
        if (uid.isNullOrEmpty()) { uid = UUID.randomUUID().toString(); prefs.edit().putString("device_uid", uid).apply() }
        val myUid = uid

        Thread {
            try {
                // A UUID string holds only hex digits and hyphens, so it goes into the query
                // unencoded.
                val url = URL("$BASE_URL?islem=get&uid=$myUid")
                val response = url.readText(Charsets.UTF_8)
                val json = JSONObject(response)

                // The reply must have status "success" plus oyuncu_adi, skor and online. A missing
                // field throws a JSONException, which is caught below and leaves the texts
                // unchanged.
                if (json.getString("status") == "success") {
                    val ad = json.getString("oyuncu_adi")
                    val s = json.getInt("skor")
                    val online = json.getInt("online")
                    // This is set on the worker thread and read at the next game over.
                    dunyaRekoru = s
                    runOnUiThread {
                        gameView?.rekorMetni = "$s ($ad)"
                        gameView?.onlineMetni = "$online"
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    private fun sunucudanTop10Cek() {
        // The waiting dialog can't be cancelled, and each of the three outcomes below dismisses
        // it.
        val beklemeDialog = AlertDialog.Builder(this).setTitle("Lütfen Bekleyin").setMessage("Dünya listesi çekiliyor...").setCancelable(false).create()
        beklemeDialog.show()
        Thread {
            try {
                val url = URL("$BASE_URL?islem=top10")
                val response = url.readText(Charsets.UTF_8)
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    val sBuilder = StringBuilder()
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val ad = item.getString("oyuncu_adi"); val skor = item.getInt("skor")
                        // The first three entries get medals and the rest get numbers. For
                        // example, index 3 shows "4.".
                        val madalya = when(i) { 0 -> "🥇"; 1 -> "🥈"; 2 -> "🥉"; else -> "${i + 1}." }
                        sBuilder.append("$madalya $ad - $skor\n\n")
                    }
                    // An empty data array shows the placeholder text instead of a blank message.
                    val gosterilecekMetin = if (sBuilder.isEmpty()) "Henüz skor yok!" else sBuilder.toString()
                    runOnUiThread {
                        beklemeDialog.dismiss()
                        // The dismiss listener unpauses the game however this dialog closes. The
                        // two error dialogs unpause only from their button.
                        AlertDialog.Builder(this).setTitle("🏆 Dünya Top 10 Listesi").setMessage(gosterilecekMetin).setPositiveButton("Kapat", null)
                            .setOnDismissListener { gameView?.unpause() }.show()
                    }
                } else {
                    runOnUiThread {
                        beklemeDialog.dismiss()
                        AlertDialog.Builder(this).setTitle("Bağlantı Hatası").setMessage("Sunucudan liste alınamadı. PHP dosyanızın güncel olduğundan emin olun!").setPositiveButton("Kapat") { _, _ -> gameView?.unpause() }.show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    beklemeDialog.dismiss()
                    AlertDialog.Builder(this).setTitle("İnternet Hatası").setMessage("İnternet bağlantısı kurulamadı.").setPositiveButton("Kapat") { _, _ -> gameView?.unpause() }.show()
                }
            }
        }.start()
    }

    /**
     * The help text is fixed. Pressing the button also dismisses the dialog, so unpause runs from
     * both handlers.
     */
    private fun yardimMenusuGoster() {
        val sb = StringBuilder()
        sb.append("🎈 TEMEL BİLGİLER:\n")
        sb.append("Aynı renkteki en az 3 balonu yan yana getirerek patlatın. Ekranı temizlerseniz ekstra bonus kazanırsınız!\n\n")

        sb.append("🔥 COMBO SİSTEMİ:\n")
        sb.append("Karavana atmadan üst üste balon patlatırsanız puanınız katlanır. Hata yaparsanız sıfırlanır.\n\n")

        sb.append("🎁 ÖZEL BALONLAR:\n")
        sb.append("💣 Bomba: Çevresindeki her şeyi yok eder.\n")
        sb.append("🌈 Gökkuşağı: Çarptığı renkteki tüm balonları patlatır.\n")
        sb.append("⚡ Şimşek: Çarptığı yatay sırayı tamamen siler.\n")
        sb.append("❄️ Buz: Tavanın inme süresini 10 saniyeliğine dondurur.\n")
        sb.append("🏹 Ok: Yoluna çıkan her şeyi (taşlar dahil) delip geçer!\n\n")

        sb.append("🪨 TAŞ BALON (ZIRH):\n")
        sb.append("Doğrudan patlatılamaz! Sadece yanındaki normal balonları patlatırsanız zırhı kırılır ve içinden renkli balon çıkar.\n\n")

        sb.append("⚠️ DİKKAT:\n")
        sb.append("Boşa atış yaparsanız veya üstteki sarı çubuk erirse tavan aşağı iner. Tavan çizgiyi geçerse oyun biter!")

        AlertDialog.Builder(this)
            .setTitle("❓ Nasıl Oynanır?")
            .setMessage(sb.toString())
            .setPositiveButton("Anladım, Devam Et!") { _, _ -> gameView?.unpause() }
            .setOnDismissListener { gameView?.unpause() }
            .show()
    }

    /**
     * Returns the DownloadManager id, which the update flow stores for the receiver to match. If
     * queueing throws, it opens the URL in a viewer instead and returns -1. The file goes to the
     * public Downloads folder as the given name plus .apk.
     */
    private fun apkIndir(url: String, dosyaAdi: String): Long {
        return try {
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(dosyaAdi); request.setDescription("Arka planda indiriliyor...")
            request.setMimeType("application/vnd.android.package-archive")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$dosyaAdi.apk")
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val dId = manager.enqueue(request)
            Toast.makeText(this, "$dosyaAdi indiriliyor...", Toast.LENGTH_LONG).show()
            dId
        } catch (e: Exception) { e.printStackTrace(); startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))); -1L }
    }

    /**
     * The three arrays are parallel, so the tapped index picks the matching label, URL and file
     * name. The returned id is discarded, so no install follows these downloads.
     */
    private fun digerUygulamalariGoster() {
        val uygulamalar = arrayOf("🧩 Blok Kontrol", "🧮 Hesap Kontrol", "🎬 Medya Kontrol", "🎵 Müzik Kontrol", "🔑 Şifre Kontrol", "🔄 Transfer Kontrol")
        val linkler = arrayOf(
            "https://oyun-sunucusu.example/Oyunlar/BlokKontrol.apk",
            "https://oyun-sunucusu.example/programlar/HesapKontrol.apk",
            "https://oyun-sunucusu.example/programlar/MedyaKontrol.apk",
            "https://oyun-sunucusu.example/programlar/MuzikKontrol.apk",
            "https://oyun-sunucusu.example/programlar/SifreKontrol.apk",
            "https://oyun-sunucusu.example/programlar/TransferKontrol.apk"
        )
        val dosyaAdlari = arrayOf("BlokKontrol", "HesapKontrol", "MedyaKontrol", "MuzikKontrol", "SifreKontrol", "TransferKontrol")
        AlertDialog.Builder(this).setTitle("📱 Diğer Uygulamalarımız")
            .setItems(uygulamalar) { _, which -> apkIndir(linkler[which], dosyaAdlari[which]) }
            .setPositiveButton("Kapat", null)
            .setOnDismissListener { gameView?.unpause() }
            .show()
    }

    /**
     * The build's own version is the literal 7, and only a server version_code above it shows the
     * dialog. Network or JSON failures are only logged.
     */
    private fun guncellemeKontrolEt() {
        Thread {
            try {
                val url = URL("$BASE_URL?islem=check_update")
                val response = url.readText(Charsets.UTF_8)
                val json = JSONObject(response)
                val serverVersion = json.getInt("version_code")
                val myVersion = 7

                if (serverVersion > myVersion) {
                    val apkUrl = json.getString("apk_url")
                    val notes = json.getString("release_notes")
                    runOnUiThread {
                        // The dialog can't be cancelled, and its only button starts the download.
                        AlertDialog.Builder(this).setTitle("🚀 Yeni Güncelleme Var!").setMessage(notes).setCancelable(false)
                            .setPositiveButton("Hemen İndir") { _, _ ->
                                guncellemeDownloadId = apkIndir(apkUrl, "BalonKontrol_Guncel")
                                // When the download can't be queued, apkIndir has opened the link
                                // instead, and no install follows to close this dialog.
                                if (guncellemeDownloadId != -1L) guncellemeDialog = AlertDialog.Builder(this)
                                    .setTitle("⏳ Yeni Sürüm İndiriliyor...")
                                    .setMessage("Lütfen bekleyin, oyununuz güncelleniyor.\n\nİndirme %100 olduğunda kurulum ekranı OTOMATİK olarak açılacaktır.")
                                    .setCancelable(false).show()
                            }.show()
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }

    /**
     * Pause and resume are forwarded to the game view. Before a level is chosen, the view is null
     * and these calls do nothing.
     */
    override fun onPause() { super.onPause(); gameView?.pause() }
    override fun onResume() { super.onResume(); gameView?.resume() }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering is wrapped in try because it throws if the registration in onCreate
        // failed. Removing the callbacks stops any further polls.
        try { unregisterReceiver(indirilenKurulumuBaslat) } catch (e: Exception) {}
        canliVeriMotoru.removeCallbacks(veriGuncelleyici)
    }
}
