/*
 * Loads seven raw sound resources into one SoundPool when constructed, and plays each one on
 * demand at full volume, once, at normal rate. Each play method passes the sample ID that init
 * stored for it. release frees the pool, so it belongs after the last play call.
 */
package com.zenvalor.balonkontrol

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

class SoundManager(context: Context) {

    private var soundPool: SoundPool
    /**
     * These are sample IDs returned by SoundPool.load. Each stays 0 if the try block throws before
     * reaching its load call.
     */
    private var firlatmaSesi = 0
    private var patlamaSesi = 0
    private var koptuSesi = 0
    private var oyunBittiSesi = 0
    private var bombaGeldiSesi = 0
    private var yayGerilmeSesi = 0
    private var okFirlamaSesi = 0

    init {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        try {
            firlatmaSesi = soundPool.load(context, R.raw.firlatma, 1)
            patlamaSesi = soundPool.load(context, R.raw.patlama, 1)
            koptuSesi = soundPool.load(context, R.raw.koptu, 1)
            oyunBittiSesi = soundPool.load(context, R.raw.oyun_bitti, 1)
            bombaGeldiSesi = soundPool.load(context, R.raw.bomba_geldi, 1)
            yayGerilmeSesi = soundPool.load(context, R.raw.yay_gerilme, 1)
            okFirlamaSesi = soundPool.load(context, R.raw.ok_firlama, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The arguments are left and right volume 1, priority 0, loop 0 (play once) and rate 1.
     */
    fun playFirlatma() { soundPool.play(firlatmaSesi, 1f, 1f, 0, 0, 1f) }

    fun playPatlama() {
        soundPool.play(patlamaSesi, 1f, 1f, 0, 0, 1f)
    }

    fun playKoptu() {
        soundPool.play(koptuSesi, 1f, 1f, 0, 0, 1f)
    }

    fun playOyunBitti() {
        soundPool.play(oyunBittiSesi, 1f, 1f, 0, 0, 1f)
    }

    fun playOkGeldi() {
        // This plays yayGerilmeSesi, since okGeldi has no sample of its own.
        soundPool.play(yayGerilmeSesi, 1f, 1f, 0, 0, 1f)
    }

    fun playOkFirlatildi() {
        soundPool.play(okFirlamaSesi, 1f, 1f, 0, 0, 1f)
    }

    fun playBombaGeldi() {
        soundPool.play(bombaGeldiSesi, 1f, 1f, 0, 0, 1f)
    }

    fun release() { soundPool.release() }
}
