// Stand-in for the game's score server (balon_skor.php), which can't be reached here; not the real
// server. An HTTP server on 127.0.0.1 that keeps what is posted in memory and answers each islem
// with what MainActivity reads: get, top10, post and check_update.
package com.zenvalor.balonkontrol

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class SkorSunucusu(private val surumKodu: Int = 7) {

    private class Skor(val ad: String, val skor: Int)

    private val skorlar = ArrayList<Skor>()
    private val oyuncular = HashSet<String>()
    private val sunucu = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val adres: String get() = "http://127.0.0.1:${sunucu.address.port}/Oyunlar/balon_skor.php"

    init {
        sunucu.createContext("/Oyunlar/balon_skor.php") { istek -> synchronized(this) { cevapla(istek) } }
    }

    fun baslat(): SkorSunucusu { sunucu.start(); return this }

    fun durdur() = sunucu.stop(0)

    private fun alanlar(metin: String?): Map<String, String> =
        (metin ?: "").split('&').filter { '=' in it }.associate {
            val (ad, deger) = it.split('=', limit = 2)
            URLDecoder.decode(ad, "UTF-8") to URLDecoder.decode(deger, "UTF-8")
        }

    private fun cevapla(istek: HttpExchange) {
        val alan = alanlar(istek.requestURI.rawQuery) + alanlar(String(istek.requestBody.readBytes(), Charsets.UTF_8))
        val sirali = skorlar.sortedByDescending { it.skor }
        val cevap = when (alan["islem"]) {
            "get" -> {
                alan["uid"]?.let { oyuncular.add(it) }
                val enIyi = sirali.firstOrNull()
                JSONObject().put("status", "success").put("oyuncu_adi", enIyi?.ad ?: "").put("skor", enIyi?.skor ?: 0)
                    .put("online", oyuncular.size)
            }
            "top10" -> JSONObject().put("status", "success").put("data", JSONArray(sirali.take(10).map {
                JSONObject().put("oyuncu_adi", it.ad).put("skor", it.skor)
            }))
            "post" -> {
                val uid = alan["uid"] ?: ""
                skorlar.add(Skor(alan["oyuncu_adi"] ?: "", alan["skor"]?.toIntOrNull() ?: 0))
                oyuncular.add(uid)
                JSONObject().put("status", "success")
            }
            "check_update" -> JSONObject().put("version_code", surumKodu)
                .put("apk_url", adres.replace("balon_skor.php", "BalonKontrol.apk"))
                .put("release_notes", "Sürüm $surumKodu")
            else -> JSONObject().put("status", "error")
        }
        val govde = cevap.toString().toByteArray(Charsets.UTF_8)
        istek.sendResponseHeaders(200, govde.size.toLong())
        istek.responseBody.use { it.write(govde) }
    }
}
