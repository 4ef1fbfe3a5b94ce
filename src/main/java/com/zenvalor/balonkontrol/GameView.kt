/*
 * Runs a balloon-shooting game on a SurfaceView with its own loop thread: resume() starts a thread
 * whose run() calls update() and then draw() about 60 times a second, and pause() stops that
 * thread and waits for it. Board balloons hang below a ceiling line; the player drags to aim and
 * releases to fire. update() moves the shot, applies its type's effect or matches same-colored
 * groups, drops balloons no longer linked to the ceiling, and lowers the ceiling after too many
 * misses or when a timer runs out. Screen size is unknown until the first valid draw, which sizes
 * the text, makes the first shot and fills the board. onTouchEvent on the UI thread writes the
 * touch, pause and mute fields that the loop thread reads, and the host learns of game over and
 * button presses through OyunDinleyicisi.
 */
package com.zenvalor.balonkontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// Balon tipleri: 0 normal, 1 bomba, 2 gökkuşağı, 3 şimşek, 4 buz, 5 taş, 6 ok
class GameView(
    context: Context,
    private val soundManager: SoundManager,
    private val zorlukCarpani: Int,
    private val seviyeAdi: String,
    private val dinleyici: OyunDinleyicisi
) : SurfaceView(context), Runnable {

    /**
     * Callbacks to the host. onGameOver is called from update() on the loop thread; the others are
     * called from onTouchEvent. Help, top-10 and apps set isPaused before calling, so the host
     * must call unpause() to continue. Restart does not pause.
     */
    interface OyunDinleyicisi {
        fun onRestartRequested()
        fun onGameOver(skor: Int)
        fun onHelpRequested()
        fun onTop10Requested()
        fun onAppsRequested()
    }

    /**
     * Created by resume() and joined by pause().
     */
    private var gameThread: Thread? = null
    /**
     * Condition of the run() loop. Clearing it lets the current frame finish and then ends the
     * thread.
     */
    private var isPlaying = false
    /**
     * Stops update() only; draw() keeps running so the pause overlay and the buttons stay visible.
     */
    private var isPaused = false
    private var isMuted = false
    /**
     * Once true, update() returns at its top and touches are ignored. Nothing in this class clears
     * it, so a new game goes through the listener.
     */
    private var oyunBitti = false

    /**
     * Holds a value only between lockCanvas and unlockCanvasAndPost in draw().
     */
    private var canvas: Canvas? = null
    private var surfaceHolder: SurfaceHolder = holder
    private val paint: Paint = Paint().apply { isAntiAlias = true }
    /**
     * Also draws the ceiling line in draw(), not only the aim line.
     */
    private val aimPaint: Paint = Paint().apply { isAntiAlias = true; color = Color.WHITE; strokeWidth = 10f; style = Paint.Style.STROKE }
    /**
     * draw() and drawBalloon change this paint's size, alignment and color, so each drawText call
     * sets what it needs before it draws.
     */
    private val textPaint: Paint = Paint().apply { isAntiAlias = true; color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD }
    private val emojiPaint: Paint = Paint().apply { isAntiAlias = true; textAlign = Paint.Align.CENTER }

    /**
     * Balloons attached to the board. Collision, group matching, falling and the game-over check
     * all read this list.
     */
    private val hedefBalonlar = ArrayList<Balon>()
    /**
     * Balloons that have come loose. They fall under gravity until they pass the bottom edge and
     * never collide with anything.
     */
    private val dusenBalonlar = ArrayList<Balon>()
    private val particles = ArrayList<Particle>()
    /**
     * Colors for normal balloons. Matching compares exact color ints, so only balloons with the
     * same entry can pop together.
     */
    private val renkHavuzu = arrayOf(Color.parseColor("#e74c3c"), Color.parseColor("#27ae60"), Color.parseColor("#2980b9"), Color.parseColor("#f39c12"), Color.parseColor("#8e44ad"))

    /**
     * -1 marks that no upcoming color has been picked yet. yeniMermiHazirla fills it on its first
     * call.
     */
    private var siradakiRenk = -1
    private var siradakiTip = 0
    private var oyuncuBalonu: Balon? = null
    /**
     * Angle in radians from atan2. Screen y grows downward, so aiming upward gives a negative
     * angle.
     */
    private var firlatmaAcisi = 0.0
    private var isTouching = false
    private var touchX = 0f
    private var touchY = 0f

    /**
     * Both stay 0 until the first draw. Balloon radius throughout the class is screenWidth / 15.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Number of frames left in which draw() jitters the canvas.
     */
    private var shakeTimer = 0

    /**
     * Top margin for the HUD. The ceiling line sits at 120 + 340 = 460 px.
     */
    private val ustBosluk = 120f
    private val tavanHizasi = ustBosluk + 340f
    /**
     * Frames of freeze left. While it is above 0 the automatic ceiling countdown does not advance.
     * 600 frames is about 10 s at 60 fps.
     */
    private var buzlanmaSayaci = 0
    private var skor = 0

    /**
     * Misses allowed before the ceiling drops: 7 minus the multiplier, but at least 1. For
     * example, multiplier 2 gives 5, and 7 or more gives 1.
     */
    private var guncelMaxIskaHakki = if (7 - zorlukCarpani > 0) 7 - zorlukCarpani else 1
    private var iskaSayaci = 0
    /**
     * Counts ceiling drops since the last refill. Its parity decides whether the next new row is
     * the offset row of 6 or the full row of 7.
     */
    private var satirKaymaSayaci = 0
    /**
     * Pixels the board still has to slide down. update() uses up to 8 of them per frame.
     */
    private var tavanKaymaAnimasyonu = 0f

    private var comboSayaci = 0
    /**
     * Frames left to show the combo banner.
     */
    private var comboGosterimSuresi = 0

    /**
     * Frames between automatic ceiling drops. 720 is about 12 s at 60 fps, and seviyeKontrolEt
     * shortens it.
     */
    private var otomatikInmeSuresi = 720
    private var otomatikInmeSayaci = 0
    private var kacinciSeviye = 1

    /**
     * Set from outside and read by draw() on the loop thread. The record text is cut short when
     * drawn.
     */
    var rekorMetni: String = "Yükleniyor..."
    var onlineMetni: String = "..."

    /**
     * Only freezes update(). The loop keeps drawing.
     */
    fun forcePause() { isPaused = true }
    fun unpause() { isPaused = false }

    /**
     * Fixed-step loop. The frame budget is 1000 / 60 = 16 ms in integer math, and each pass sleeps
     * for whatever is left. Game speed is counted in frames, so frames that overrun slow the whole
     * game down.
     */
    override fun run() {
        val hedefFPS = 60
        val kareBasinaDusenZaman = 1000 / hedefFPS.toLong()
        while (isPlaying) {
            val baslangicZamani = System.currentTimeMillis()
            update()
            draw()
            val islemSuresi = System.currentTimeMillis() - baslangicZamani
            val beklemeSuresi = kareBasinaDusenZaman - islemSuresi
            if (beklemeSuresi > 0) {
                // An interrupt only cuts the sleep short. The loop ends only when isPlaying is
                // false.
                try { Thread.sleep(beklemeSuresi) } catch (_: Exception) { }
            }
        }
    }

    /**
     * Maps a key to a SoundManager call. An unknown key plays nothing, and muting skips every key.
     */
    private fun playSound(tip: String) {
        if (isMuted) return
        when (tip) {
            "firlatma" -> soundManager.playFirlatma()
            "patlama" -> soundManager.playPatlama()
            "koptu" -> soundManager.playKoptu()
            "bomba_geldi" -> soundManager.playBombaGeldi()
            "oyun_bitti" -> soundManager.playOyunBitti()
            "ok_geldi" -> soundManager.playOkGeldi()
            "ok_firlatildi" -> soundManager.playOkFirlatildi()
        }
    }

    private fun mesafe(x1: Float, y1: Float, x2: Float, y2: Float): Float = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))

    /**
     * One simulation step, in this order: timers, ceiling countdown, slide animation, aim, shot
     * motion and hit, game-over check, falling balloons, particles, then the bonus for a cleared
     * board.
     */
    private fun update() {
        // While paused or after game over nothing moves, particles included.
        if (isPaused || oyunBitti) return

        if (shakeTimer > 0) shakeTimer--
        if (comboGosterimSuresi > 0) comboGosterimSuresi--

        if (buzlanmaSayaci > 0) {
            // Freezing does not reset otomatikInmeSayaci, so the countdown resumes from where it
            // stopped.
            buzlanmaSayaci--
        } else {
            otomatikInmeSayaci++
            if (otomatikInmeSayaci >= otomatikInmeSuresi) {
                // An automatic drop also clears the miss count and the combo.
                otomatikInmeSayaci = 0
                iskaSayaci = 0
                comboSayaci = 0
                tavanIndir()
            }
        }

        // Spreads one row drop over several frames. For example, at width 1080 the radius is 72
        // and a drop is 144 × 0.85 = 122.4 px, which takes 15 steps of 8 and one of 2.4.
        if (tavanKaymaAnimasyonu > 0f) {
            val inisHizi = 8f
            val gercekInis = if (tavanKaymaAnimasyonu > inisHizi) inisHizi else tavanKaymaAnimasyonu
            // Moves every board balloon, including the new row that tavanIndir placed above the
            // ceiling, so that row slides into view.
            for (balon in hedefBalonlar) balon.y += gercekInis
            tavanKaymaAnimasyonu -= gercekInis
        }

        // While the shot rests, the aim follows the last touch point every frame.
        if (isTouching && oyuncuBalonu != null && !oyuncuBalonu!!.isMoving) {
            firlatmaAcisi = atan2((touchY - oyuncuBalonu!!.y).toDouble(), (touchX - oyuncuBalonu!!.x).toDouble())
        }

        if (oyuncuBalonu != null && oyuncuBalonu!!.isMoving) {
            val ob = oyuncuBalonu!!
            ob.x += ob.speedX
            ob.y += ob.speedY

            // Side walls clamp the shot inside the screen and reverse speedX. There is no bounce
            // at the top.
            if (ob.x - ob.radius < 0) {
                ob.x = ob.radius
                ob.speedX = -ob.speedX
            } else if (ob.x + ob.radius > screenWidth) {
                ob.x = screenWidth - ob.radius
                ob.speedX = -ob.speedX
            }

            // Ok balonu yolundaki balonları delip tavana kadar gider
            if (ob.tip == 6) {
                // Hits are collected first and removed afterwards, so hedefBalonlar is not changed
                // while it is being iterated. This runs every frame, so the arrow keeps clearing
                // along its whole path.
                val yokEdilecekler = ArrayList<Balon>()
                for (balon in hedefBalonlar) {
                    // The threshold 2r × 0.9 = 1.8r means two balloons must overlap a little
                    // before they count as touching.
                    if (mesafe(ob.x, ob.y, balon.x, balon.y) <= ob.radius * 2 * 0.9f) {
                        yokEdilecekler.add(balon)
                    }
                }
                if (yokEdilecekler.isNotEmpty()) {
                    hedefBalonlar.removeAll(yokEdilecekler.toSet())
                    // Arrow score: 20 per balloon × multiplier × (combo + 1). For example, 3
                    // balloons with multiplier 2 and combo 0 give 120. The arrow does not raise
                    // the combo.
                    skor += (yokEdilecekler.size * 20 * zorlukCarpani) * (comboSayaci + 1)
                    playSound("patlama")
                    for (b in yokEdilecekler) patlamaEfektiOlustur(b.x, b.y, b.color)
                }

                // The arrow stops only at the ceiling. It is never added to the board, and the
                // miss count stays the same.
                if (ob.y <= tavanHizasi) {
                    ob.isMoving = false
                    havadaKalanlariDusur()
                    seviyeKontrolEt()
                    yeniMermiHazirla()
                }
            } else {
                // Every other shot stops at the first touch with the ceiling or with any board
                // balloon.
                var carpmaVarMi = false
                if (ob.y - ob.radius <= tavanHizasi) {
                    // Pinned just under the ceiling at its own x. Shots are not snapped to a grid,
                    // so they stay where they stop.
                    ob.y = tavanHizasi + ob.radius
                    carpmaVarMi = true
                } else {
                    for (hedef in hedefBalonlar) {
                        if (mesafe(ob.x, ob.y, hedef.x, hedef.y) <= ob.radius * 2 * 0.9f) {
                            carpmaVarMi = true
                            break
                        }
                    }
                }

                // Types 1–4 use up the shot: they are never added to the board, and they clear the
                // misses and raise the combo even when they removed nothing.
                if (carpmaVarMi) {
                    ob.isMoving = false
                    when (ob.tip) {
                        1 -> { bombaPatlat(ob); havadaKalanlariDusur(); iskaSayaci = 0; comboArttir() }
                        2 -> { gokkusagiPatlat(ob); havadaKalanlariDusur(); iskaSayaci = 0; comboArttir() }
                        3 -> { simsekPatlat(ob); havadaKalanlariDusur(); iskaSayaci = 0; comboArttir() }
                        4 -> { buzDondur(ob); havadaKalanlariDusur(); iskaSayaci = 0; comboArttir() }
                        else -> {
                            // Normal shots join the board at the spot where they stopped, before
                            // matching, so the flood fill can start from them.
                            hedefBalonlar.add(ob)
                            val patladiMi = patlatmaKontrolu(ob)
                            if (patladiMi) {
                                havadaKalanlariDusur()
                            } else {
                                // No group of 3 counts as a miss. For example, with 5 allowed, the
                                // fifth miss in a row drops the ceiling and starts the count
                                // again.
                                iskaSayaci++
                                comboSayaci = 0
                                if (iskaSayaci >= guncelMaxIskaHakki) { tavanIndir(); iskaSayaci = 0 }
                            }
                        }
                    }
                    // Every shot that stops runs the level check on the new score and then loads
                    // the next shot.
                    seviyeKontrolEt(); yeniMermiHazirla()
                }
            }
        }

        if (!oyunBitti) {
            // The finish line is 4 radii above the bottom. For example, width 1080 and height 2340
            // give 2340 − 288 = 2052, while the resting shot sits at 2340 − 216 = 2124.
            val bitisCizgisi = screenHeight - (screenWidth / 15f) * 4
            for (balon in hedefBalonlar) {
                if (balon.y + balon.radius >= bitisCizgisi) {
                    // Fires only once, because the flag makes later update() calls return at once.
                    oyunBitti = true
                    playSound("oyun_bitti")
                    dinleyici.onGameOver(skor)
                    break
                }
            }
        }

        val iteratorDusen = dusenBalonlar.iterator()
        while(iteratorDusen.hasNext()) {
            val db = iteratorDusen.next()
            // Gravity adds 0.8 px per frame to each falling balloon's vertical speed.
            db.speedY += 0.8f; db.x += db.speedX; db.y += db.speedY
            if (db.y > screenHeight + db.radius) iteratorDusen.remove()
        }

        val iteratorParticle = particles.iterator()
        while(iteratorParticle.hasNext()) {
            val p = iteratorParticle.next()
            // Particles gain 0.5 px per frame of downward speed and lose 8 alpha per frame. They
            // are removed once invisible or below the screen.
            p.speedY += 0.5f; p.x += p.speedX; p.y += p.speedY; p.alpha -= 8
            if (p.alpha <= 0 || p.y > screenHeight) iteratorParticle.remove()
        }

        // Bonus for a cleared board: 1000 × multiplier × the combo, or × 1 when the combo is 0.
        // The width check skips the time before the first draw, when the board is still empty.
        if (hedefBalonlar.isEmpty() && screenWidth > 0 && !oyunBitti) {
            skor += 1000 * zorlukCarpani * (if (comboSayaci > 0) comboSayaci else 1)
            // After the refill the top row is a full row of 7. Resetting the parity makes the next
            // dropped row the offset row of 6, so the stagger stays consistent.
            satirKaymaSayaci = 0
            tahtayiDoldur()
            playSound("patlama")
            shakeTimer = 15
        }
    }

    /**
     * Also restarts the 90-frame combo banner.
     */
    private fun comboArttir() { comboSayaci++; comboGosterimSuresi = 90 }

    /**
     * The level rises every 1500 points: 0–1499 is level 1 and 1500 is level 2. Each level gained
     * removes one allowed miss, with a minimum of 1. The drop interval becomes 720 − 60 × (level −
     * 1), with a minimum of 240. For example, level 5 gives 480 frames.
     */
    private fun seviyeKontrolEt() {
        val yeniKademe = (skor / 1500) + 1
        if (yeniKademe > kacinciSeviye) {
            guncelMaxIskaHakki = max(1, guncelMaxIskaHakki - (yeniKademe - kacinciSeviye))
            kacinciSeviye = yeniKademe
            otomatikInmeSuresi = max(240, 720 - ((kacinciSeviye - 1) * 60))
            shakeTimer = 10
        }
    }

    /**
     * Removes every board balloon whose center is within 4.5 radii, whatever its color, stones
     * included. It scores 15 each × multiplier × (combo + 1). update() raises the combo only after
     * this call, so the bonus uses the combo from before the hit.
     */
    private fun bombaPatlat(merkez: Balon) {
        val etrafindakiler = hedefBalonlar.filter { mesafe(merkez.x, merkez.y, it.x, it.y) <= merkez.radius * 4.5f }
        hedefBalonlar.removeAll(etrafindakiler.toSet())
        skor += (etrafindakiler.size * 15 * zorlukCarpani) * (comboSayaci + 1)
        playSound("patlama"); shakeTimer = 20
        for (b in etrafindakiler) patlamaEfektiOlustur(b.x, b.y, b.color)
        patlamaEfektiOlustur(merkez.x, merkez.y, Color.WHITE)
    }

    /**
     * Takes the color of the nearest non-stone balloon within 2.5 radii and removes every balloon
     * of that color on the whole board. If none is in range, only the white burst is shown.
     */
    private fun gokkusagiPatlat(merkez: Balon) {
        var carpilanRenk = -1
        var minMesafe = Float.MAX_VALUE
        for (hedef in hedefBalonlar) {
            val d = mesafe(merkez.x, merkez.y, hedef.x, hedef.y)
            if (d < minMesafe && d <= merkez.radius * 2.5f && hedef.tip != 5) {
                minMesafe = d; carpilanRenk = hedef.color
            }
        }
        // The -1 check needs no guard against white balloons: type 2 shots are white, but they
        // never join the board.
        if (carpilanRenk != -1) {
            val ayniRenk = hedefBalonlar.filter { it.color == carpilanRenk }
            hedefBalonlar.removeAll(ayniRenk.toSet())
            skor += (ayniRenk.size * 10 * zorlukCarpani) * (comboSayaci + 1)
            playSound("patlama"); shakeTimer = 15
            for (b in ayniRenk) patlamaEfektiOlustur(b.x, b.y, b.color)
        }
        patlamaEfektiOlustur(merkez.x, merkez.y, Color.WHITE)
    }

    /**
     * Removes a whole horizontal band: every balloon whose center is within 1.5 radii of the
     * shot's y, stones included.
     */
    private fun simsekPatlat(merkez: Balon) {
        val hizaGelenler = hedefBalonlar.filter { Math.abs(it.y - merkez.y) < merkez.radius * 1.5f }
        hedefBalonlar.removeAll(hizaGelenler.toSet())
        skor += (hizaGelenler.size * 15 * zorlukCarpani) * (comboSayaci + 1)
        playSound("patlama"); shakeTimer = 15
        for (b in hizaGelenler) patlamaEfektiOlustur(b.x, b.y, b.color)
        patlamaEfektiOlustur(merkez.x, merkez.y, Color.CYAN)
    }

    /**
     * Removes nothing. It only sets 600 frames of freeze, which also hides the countdown bar.
     */
    private fun buzDondur(merkez: Balon) {
        buzlanmaSayaci = 600
        playSound("patlama"); shakeTimer = 10
        patlamaEfektiOlustur(merkez.x, merkez.y, Color.parseColor("#00cec9"))
    }

    /**
     * Adds one row just above the ceiling and schedules the slide that pushes the whole board down
     * by the row spacing, 0.85 of a diameter, the same as tahtayiDoldur uses. At width 1080 a full
     * row has x = 82, 226, …, 946, and an offset row starts at 154.
     */
    private fun tavanIndir() {
        val balonYaricap = screenWidth / 15f
        val cap = 2 * balonYaricap
        val kaymaMiktari = cap * 0.85f
        tavanKaymaAnimasyonu += kaymaMiktari
        satirKaymaSayaci++
        val kayma = if (satirKaymaSayaci % 2 == 0) 0f else balonYaricap
        val sutunSayisi = 7 - (satirKaymaSayaci % 2)
        for (sutun in 0 until sutunSayisi) {
            val bX = (sutun * cap) + balonYaricap + kayma + 10f
            val bY = (tavanHizasi + balonYaricap) - kaymaMiktari
            // Each new balloon has a 10% chance to be a stone.
            val bTip = if (Math.random() < 0.1) 5 else 0
            val bColor = if (bTip == 5) Color.parseColor("#7f8c8d") else renkHavuzu.random()
            hedefBalonlar.add(Balon(bX, bY, balonYaricap, bColor, 0f, 0f, false, bTip))
        }
        playSound("koptu"); shakeTimer = 15
    }

    /**
     * Makes 12 particles at random angles with speed 5–20 and radius 4–12.
     */
    private fun patlamaEfektiOlustur(x: Float, y: Float, color: Int) {
        for (i in 0 until 12) {
            val angle = Math.random() * 2 * Math.PI; val speed = Math.random() * 15 + 5
            particles.add(Particle(x, y, (Math.random() * 8 + 4).toFloat(), color, (Math.cos(angle) * speed).toFloat(), (Math.sin(angle) * speed).toFloat()))
        }
    }

    /**
     * Breadth-first flood fill from the new balloon over non-stone balloons of the same color. The
     * start balloon is already in hedefBalonlar, and the contains check keeps it from being
     * counted twice.
     */
    private fun patlatmaKontrolu(baslangicBalonu: Balon): Boolean {
        // A stone start never matches.
        if (baslangicBalonu.tip == 5) return false
        val eslesenler = ArrayList<Balon>()
        val kontrolEdilecekler = ArrayList<Balon>()
        eslesenler.add(baslangicBalonu); kontrolEdilecekler.add(baslangicBalonu)
        // Neighbors in the staggered grid are 2r apart side by side and about 1.97r apart
        // diagonally (√(1² + 1.7²) × r). The 2.4r limit covers both and leaves room for shots that
        // stopped slightly off the grid.
        val toleransMesafesi = baslangicBalonu.radius * 2 * 1.2f

        while (kontrolEdilecekler.isNotEmpty()) {
            // removeAt(0) makes the list a FIFO queue.
            val mevcut = kontrolEdilecekler.removeAt(0)
            for (hedef in hedefBalonlar) {
                if (!eslesenler.contains(hedef) && hedef.color == mevcut.color && hedef.tip != 5) {
                    if (mesafe(mevcut.x, mevcut.y, hedef.x, hedef.y) <= toleransMesafesi) {
                        eslesenler.add(hedef); kontrolEdilecekler.add(hedef)
                    }
                }
            }
        }

        // The group needs 3 or more balloons, the shot included.
        if (eslesenler.size >= 3) {
            hedefBalonlar.removeAll(eslesenler.toSet())
            playSound("patlama"); comboArttir()
            // The combo is raised before scoring, so the first clear counts ×1. For example, 4
            // balloons with multiplier 2 score 80.
            skor += (eslesenler.size * 10 * zorlukCarpani) * comboSayaci
            for (b in eslesenler) patlamaEfektiOlustur(b.x, b.y, b.color)

            // Patlayanların yanındaki taş balonlar normal balona döner
            for (eslesen in eslesenler) {
                for (hedef in hedefBalonlar) {
                    // After a stone is turned, its tip is 0, so other matched balloons next to it
                    // do not turn it again.
                    if (hedef.tip == 5 && mesafe(eslesen.x, eslesen.y, hedef.x, hedef.y) <= toleransMesafesi) {
                        hedef.tip = 0; hedef.color = renkHavuzu.random()
                        patlamaEfektiOlustur(hedef.x, hedef.y, Color.GRAY)
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Finds every balloon linked to the ceiling and drops the rest. Seeds are balloons within r +
     * 10 of the ceiling line, which covers the top row at ceiling + r and any new row still above
     * the line. Links spread over 2.4r regardless of color.
     */
    private fun havadaKalanlariDusur() {
        val tavanaBaglilar = LinkedHashSet<Balon>()
        val kontrolEdilecekler = ArrayList<Balon>()
        val balonYaricap = screenWidth / 15f

        for (balon in hedefBalonlar) {
            if (balon.y <= tavanHizasi + balonYaricap + 10f) {
                tavanaBaglilar.add(balon); kontrolEdilecekler.add(balon)
            }
        }

        val toleransMesafesi = 2 * balonYaricap * 1.2f
        while (kontrolEdilecekler.isNotEmpty()) {
            val mevcut = kontrolEdilecekler.removeAt(0)
            for (hedef in hedefBalonlar) {
                if (!tavanaBaglilar.contains(hedef) && mesafe(mevcut.x, mevcut.y, hedef.x, hedef.y) <= toleransMesafesi) {
                    tavanaBaglilar.add(hedef); kontrolEdilecekler.add(hedef)
                }
            }
        }

        val dusenler = hedefBalonlar.filter { !tavanaBaglilar.contains(it) }
        if (dusenler.isNotEmpty()) {
            playSound("koptu")
            // Falling balloons score 20 each × multiplier × the combo, or × 1 when the combo is 0.
            skor += (dusenler.size * 20 * zorlukCarpani) * (if (comboSayaci > 0) comboSayaci else 1)
        }

        hedefBalonlar.removeAll(dusenler.toSet())
        for (balon in dusenler) {
            // Each gets a random sideways speed from −4 to 4 and starts with no vertical speed, so
            // gravity in update() pulls it down.
            balon.speedX = (Math.random() * 8 - 4).toFloat(); balon.speedY = 0f
            dusenBalonlar.add(balon); patlamaEfektiOlustur(balon.x, balon.y, balon.color)
        }
    }

    /**
     * Turns the upcoming balloon into the current shot, placed at the center 3 radii above the
     * bottom, and then rolls the next one. Types 1, 2, 3, 4 and 6 have 4% each and normal has 80%.
     * Stones are never rolled.
     */
    private fun yeniMermiHazirla() {
        val balonYaricap = screenWidth / 15f
        // The tip check matters because Color.WHITE, the rainbow color, is also -1 as an int.
        if (siradakiRenk == -1 && siradakiTip == 0) siradakiRenk = renkHavuzu.random()
        oyuncuBalonu = Balon(screenWidth / 2f, screenHeight - (balonYaricap * 3), balonYaricap, siradakiRenk, 0f, 0f, false, siradakiTip)

        if (oyuncuBalonu?.tip == 6) playSound("ok_geldi")
        else if (oyuncuBalonu?.tip != 0) playSound("bomba_geldi")

        val zar = Math.random()
        when {
            zar < 0.04 -> { siradakiTip = 1; siradakiRenk = Color.parseColor("#1a1a1a") }
            zar < 0.08 -> { siradakiTip = 2; siradakiRenk = Color.WHITE }
            zar < 0.12 -> { siradakiTip = 3; siradakiRenk = Color.CYAN }
            zar < 0.16 -> { siradakiTip = 4; siradakiRenk = Color.parseColor("#00cec9") }
            zar < 0.20 -> { siradakiTip = 6; siradakiRenk = Color.parseColor("#e67e22") }
            else -> { siradakiTip = 0; siradakiRenk = renkHavuzu.random() }
        }
        // Hides the aim line until the next touch.
        isTouching = false
    }

    /**
     * Draws one frame and is skipped while the surface is invalid. The first valid frame reads the
     * canvas size and builds the board on the loop thread.
     */
    private fun draw() {
        if (surfaceHolder.surface.isValid) {
            canvas = surfaceHolder.lockCanvas()
            canvas?.let { cv ->
                if (screenWidth == 0) {
                    screenWidth = cv.width; screenHeight = cv.height
                    textPaint.textSize = screenWidth / 25f
                    emojiPaint.textSize = screenWidth / 11f
                    // The shot is made first and then the board. Both depend on the screen size
                    // that was just set.
                    yeniMermiHazirla(); tahtayiDoldur()
                }

                // save/restore around the random shake translate, so the offset does not build up
                // from frame to frame.
                cv.save()
                if (shakeTimer > 0) {
                    val sarsintiX = ((Math.random() * 20) - 10).toFloat(); val sarsintiY = ((Math.random() * 20) - 10).toFloat()
                    cv.translate(sarsintiX, sarsintiY)
                }

                cv.drawColor(Color.parseColor("#2c3e50"))

                val ortaX = screenWidth / 2f
                textPaint.textSize = screenWidth / 26f
                textPaint.textAlign = Paint.Align.LEFT
                cv.drawText("Puan: $skor", 30f, ustBosluk + 50f, textPaint)

                textPaint.textAlign = Paint.Align.RIGHT
                textPaint.color = Color.GREEN
                cv.drawText("Online: $onlineMetni", screenWidth - 30f, ustBosluk + 50f, textPaint)

                textPaint.color = Color.WHITE
                textPaint.textSize = screenWidth / 25f
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.color = Color.parseColor("#f1c40f")
                var rMetni = rekorMetni
                // Texts longer than 25 characters are cut to 22 followed by "...".
                if (rMetni.length > 25) rMetni = rMetni.substring(0, 22) + "..."
                cv.drawText("🏆 Rekor: $rMetni", ortaX, ustBosluk + 110f, textPaint)
                textPaint.color = Color.WHITE

                // Emoji baseline at y 360. onTouchEvent tests the buttons around y 340, 20 px
                // above it.
                val ustSatirY = ustBosluk + 240f

                textPaint.textSize = screenWidth / 36f
                textPaint.textAlign = Paint.Align.LEFT
                cv.drawText("$seviyeAdi (Lvl $kacinciSeviye)", 15f, ustSatirY - 15f, textPaint)

                // Fixed pixel offsets, not scaled to the width. onTouchEvent keeps matching
                // copies, and both must change together.
                val yardimOfset = -300f
                val top10Ofset = -180f
                val uygulamalarOfset = -60f
                val sesOfset = 60f
                val duraklatOfset = 180f
                val yenileOfset = 300f

                cv.drawText("❓", ortaX + yardimOfset, ustSatirY, emojiPaint)
                cv.drawText("🏆", ortaX + top10Ofset, ustSatirY, emojiPaint)
                cv.drawText("📱", ortaX + uygulamalarOfset, ustSatirY, emojiPaint)
                cv.drawText(if (isMuted) "🔇" else "🔊", ortaX + sesOfset, ustSatirY, emojiPaint)
                cv.drawText(if (isPaused) "▶️" else "⏸️", ortaX + duraklatOfset, ustSatirY, emojiPaint)
                cv.drawText("🔄", ortaX + yenileOfset, ustSatirY, emojiPaint)

                if (buzlanmaSayaci > 0) {
                    paint.color = Color.parseColor("#00cec9")
                    cv.drawRect(0f, tavanHizasi - 25f, screenWidth.toFloat(), tavanHizasi - 10f, paint)
                    textPaint.textAlign = Paint.Align.CENTER; textPaint.color = Color.CYAN; textPaint.textSize = screenWidth / 28f
                    cv.drawText("❄️ ZAMAN DONDURULDU ❄️", ortaX, tavanHizasi - 35f, textPaint)
                    textPaint.color = Color.WHITE; textPaint.textSize = screenWidth / 25f
                } else {
                    // Fraction of the countdown left. For example, 540 of 720 frames gone leaves
                    // 0.25, shown as a red bar a quarter of the screen wide. The bar turns red
                    // below 30%.
                    val oran = 1f - (otomatikInmeSayaci.toFloat() / otomatikInmeSuresi)
                    paint.color = if (oran > 0.3f) Color.parseColor("#f1c40f") else Color.RED
                    cv.drawRect(0f, tavanHizasi - 20f, screenWidth * oran, tavanHizasi - 10f, paint)
                }

                cv.drawLine(0f, tavanHizasi - 10f, screenWidth.toFloat(), tavanHizasi - 10f, aimPaint)

                for (balon in hedefBalonlar) drawBalloon(cv, balon)
                for (balon in dusenBalonlar) drawBalloon(cv, balon)
                for (p in particles) { paint.color = p.color; paint.alpha = p.alpha; cv.drawCircle(p.x, p.y, p.radius, paint) }
                // Sets the paint back to opaque after the per-particle alpha.
                paint.alpha = 255

                if (isTouching && oyuncuBalonu != null && !oyuncuBalonu!!.isMoving && !isPaused) {
                    // The aim line is width / 2.5 px long in the aim direction.
                    val nisanMesafesi = screenWidth / 2.5f
                    val hedefX = oyuncuBalonu!!.x + (cos(firlatmaAcisi) * nisanMesafesi).toFloat()
                    val hedefY = oyuncuBalonu!!.y + (sin(firlatmaAcisi) * nisanMesafesi).toFloat()
                    cv.drawLine(oyuncuBalonu!!.x, oyuncuBalonu!!.y, hedefX, hedefY, aimPaint)
                }

                if (oyuncuBalonu != null) drawBalloon(cv, oyuncuBalonu!!)

                // Preview of the next shot in the bottom-right corner, with radius width / 25.
                val siradakiYaricap = screenWidth / 25f
                val siradakiX = screenWidth - siradakiYaricap - 40f
                val siradakiY = (screenHeight - siradakiYaricap - 40f)
                textPaint.textAlign = Paint.Align.RIGHT; textPaint.textSize = screenWidth / 30f
                cv.drawText("Sıradaki", siradakiX - siradakiYaricap - 15f, siradakiY + 10f, textPaint)
                paint.color = siradakiRenk; cv.drawCircle(siradakiX, siradakiY, siradakiYaricap, paint)

                textPaint.textSize = siradakiYaricap * 1.5f; textPaint.textAlign = Paint.Align.CENTER
                when (siradakiTip) {
                    1 -> cv.drawText("💣", siradakiX, siradakiY + siradakiYaricap / 2, textPaint)
                    2 -> cv.drawText("🌈", siradakiX, siradakiY + siradakiYaricap / 2, textPaint)
                    3 -> cv.drawText("⚡", siradakiX, siradakiY + siradakiYaricap / 2, textPaint)
                    4 -> cv.drawText("❄️", siradakiX, siradakiY + siradakiYaricap / 2, textPaint)
                    5 -> cv.drawText("🪨", siradakiX, siradakiY + siradakiYaricap / 2, textPaint)
                    6 -> cv.drawText("🏹", siradakiX, siradakiY + siradakiYaricap / 2, textPaint)
                }

                // The combo banner shows only from 2x upward.
                if (comboGosterimSuresi > 0 && comboSayaci > 1) {
                    textPaint.textSize = screenWidth / 8f; textPaint.color = Color.parseColor("#f1c40f")
                    cv.drawText("${comboSayaci}x COMBO!", ortaX, (screenHeight / 2f) + 150f, textPaint)
                    textPaint.color = Color.WHITE; textPaint.textSize = screenWidth / 25f
                }

                if (isPaused && !oyunBitti) {
                    // The dim layer covers only the play area below the ceiling, so the buttons
                    // stay clear.
                    paint.color = Color.argb(150, 0, 0, 0); cv.drawRect(0f, tavanHizasi, screenWidth.toFloat(), screenHeight.toFloat(), paint)
                    textPaint.textAlign = Paint.Align.CENTER; textPaint.textSize = 80f
                    cv.drawText("DURAKLATILDI", ortaX, (screenHeight / 2f), textPaint)
                    textPaint.textSize = screenWidth / 25f
                }

                cv.restore()
                surfaceHolder.unlockCanvasAndPost(cv)
            }
        }
    }

    /**
     * Runs on the UI thread. A press above the ceiling is first tested against the buttons.
     * Otherwise the touch is clamped and aims the shot, and release fires it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null || oyunBitti) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchX = event.x; touchY = event.y
                // A press above the ceiling that misses every button still falls through, and its
                // y is clamped up to minY.
                if (touchY < tavanHizasi) {
                    val centerX = screenWidth / 2f
                    val bY = ustBosluk + 220f

                    // Buton ofsetleri, çizilen simgelerle aynı
                    val yardimOfset = -300f
                    val top10Ofset = -180f
                    val uygulamalarOfset = -60f
                    val sesOfset = 60f
                    val duraklatOfset = 180f
                    val yenileOfset = 300f

                    // Butonların dokunma yarıçapı 50f
                    if (mesafe(touchX, touchY, centerX + yardimOfset, bY) < 50f) {
                        // Only help, top-10 and apps pause before calling the host.
                        isPaused = true
                        dinleyici.onHelpRequested()
                        return true
                    }
                    if (mesafe(touchX, touchY, centerX + top10Ofset, bY) < 50f) {
                        isPaused = true
                        dinleyici.onTop10Requested()
                        return true
                    }
                    if (mesafe(touchX, touchY, centerX + uygulamalarOfset, bY) < 50f) {
                        isPaused = true
                        dinleyici.onAppsRequested()
                        return true
                    }
                    if (mesafe(touchX, touchY, centerX + sesOfset, bY) < 50f) { isMuted = !isMuted; return true }
                    if (mesafe(touchX, touchY, centerX + duraklatOfset, bY) < 50f) { isPaused = !isPaused; return true }
                    if (mesafe(touchX, touchY, centerX + yenileOfset, bY) < 50f) {
                        dinleyici.onRestartRequested()
                        return true
                    }
                }

                // While paused, only the buttons respond.
                if (isPaused) return true
                if (oyuncuBalonu != null) {
                    // Clamps the aim point between half the screen height and the top of the shot.
                    // For example, height 2340 and width 1080 give 1170 to 2052.
                    val minY = screenHeight * 0.5f
                    val maxY = oyuncuBalonu!!.y - oyuncuBalonu!!.radius
                    if (touchY < minY) touchY = minY
                    if (touchY > maxY) touchY = maxY
                }
                isTouching = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (isPaused) return true
                touchX = event.x; touchY = event.y
                if (oyuncuBalonu != null) {
                    val minY = screenHeight * 0.5f
                    val maxY = oyuncuBalonu!!.y - oyuncuBalonu!!.radius
                    if (touchY < minY) touchY = minY
                    if (touchY > maxY) touchY = maxY
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isPaused) return true
                isTouching = false
                // Fires only if the raw release point is below the ceiling line.
                if (oyuncuBalonu != null && !oyuncuBalonu!!.isMoving && event.y > tavanHizasi) {
                    firlatmaAcisi = atan2((touchY - oyuncuBalonu!!.y).toDouble(), (touchX - oyuncuBalonu!!.x).toDouble())

                    if (oyuncuBalonu!!.tip == 6) playSound("ok_firlatildi") else playSound("firlatma")

                    // Shot speed is width / 22 × (1 + 0.1 × multiplier). For example, width 1080
                    // with multiplier 2 gives about 49.1 × 1.2 ≈ 58.9 px per frame.
                    val baseHiz = screenWidth / 22f
                    val guncelHiz = baseHiz * (1f + (zorlukCarpani * 0.1f))

                    oyuncuBalonu!!.speedX = (cos(firlatmaAcisi) * guncelHiz).toFloat()
                    oyuncuBalonu!!.speedY = (sin(firlatmaAcisi) * guncelHiz).toFloat()
                    // Balon her zaman yukarı doğru gitsin
                    if (oyuncuBalonu!!.speedY >= -1f) oyuncuBalonu!!.speedY = -guncelHiz
                    oyuncuBalonu!!.isMoving = true
                    // Firing restarts the automatic drop countdown.
                    otomatikInmeSayaci = 0
                }
            }
            MotionEvent.ACTION_CANCEL -> { isTouching = false }
        }
        return true
    }

    /**
     * Draws an oval body slightly taller than wide (1.15r above the center, 1.05r below), filled
     * and then outlined. Balloons of any type other than 0 get an emoji and no tail. Normal
     * balloons get a tail and a highlight. It changes paint and textPaint and sets paint back to
     * FILL before returning.
     */
    private fun drawBalloon(canvas: Canvas, balon: Balon) {
        paint.color = balon.color
        val rectF = RectF(balon.x - balon.radius, balon.y - balon.radius * 1.15f, balon.x + balon.radius, balon.y + balon.radius * 1.05f)
        canvas.drawOval(rectF, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = screenWidth / 200f; paint.color = Color.parseColor("#1a252f")
        canvas.drawOval(rectF, paint)
        paint.style = Paint.Style.FILL
        if (balon.tip != 0) {
            textPaint.textSize = balon.radius * 1.5f; textPaint.textAlign = Paint.Align.CENTER
            when (balon.tip) {
                1 -> canvas.drawText("💣", balon.x, balon.y + balon.radius / 2, textPaint)
                2 -> canvas.drawText("🌈", balon.x, balon.y + balon.radius / 2, textPaint)
                3 -> canvas.drawText("⚡", balon.x, balon.y + balon.radius / 2, textPaint)
                4 -> canvas.drawText("❄️", balon.x, balon.y + balon.radius / 2, textPaint)
                5 -> canvas.drawText("🪨", balon.x, balon.y + balon.radius / 2, textPaint)
                6 -> canvas.drawText("🏹", balon.x, balon.y + balon.radius / 2, textPaint)
            }
            return
        }
        // The tail is a small triangle below the body, filled in the balloon color and then
        // outlined.
        val path = Path()
        path.moveTo(balon.x, balon.y + balon.radius * 1.05f)
        path.lineTo(balon.x - balon.radius * 0.25f, balon.y + balon.radius * 1.35f)
        path.lineTo(balon.x + balon.radius * 0.25f, balon.y + balon.radius * 1.35f)
        path.close()
        paint.color = balon.color; canvas.drawPath(path, paint)
        paint.style = Paint.Style.STROKE; paint.color = Color.parseColor("#1a252f"); canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL; paint.color = Color.argb(100, 255, 255, 255)
        val highlightRect = RectF(balon.x - balon.radius * 0.6f, balon.y - balon.radius * 0.8f, balon.x - balon.radius * 0.2f, balon.y - balon.radius * 0.3f)
        // Turns the highlight −20° around its own center. save/restore keeps the rotation from
        // affecting later drawing.
        canvas.save(); canvas.rotate(-20f, balon.x - balon.radius * 0.4f, balon.y - balon.radius * 0.55f)
        canvas.drawOval(highlightRect, paint); canvas.restore()
    }

    /**
     * Starts a new loop thread only when none is running.
     */
    fun resume() {
        if (!isPlaying) {
            isPlaying = true
            gameThread = Thread(this)
            gameThread?.start()
        }
    }

    /**
     * Ends the loop and blocks the caller until run() returns. An interrupt ends the wait early.
     */
    fun pause() {
        isPlaying = false
        try { gameThread?.join() } catch (_: InterruptedException) { }
    }

    /**
     * Adds 5 staggered rows of 7, 6, 7, 6 and 7 balloons under the ceiling, 10% of them stones. At
     * width 1080 the row centers are at y 532, 654.4, 776.8, 899.2 and 1021.6.
     */
    private fun tahtayiDoldur() {
        val balonYaricap = screenWidth / 15f
        val cap = 2 * balonYaricap
        for (satir in 0 until 5) {
            val kayma = if (satir % 2 == 0) 0f else balonYaricap
            val sutunSayisi = 7 - (satir % 2)
            for (sutun in 0 until sutunSayisi) {
                val bX = (sutun * cap) + balonYaricap + kayma + 10f
                val bY = (satir * (cap * 0.85f)) + tavanHizasi + balonYaricap
                val bTip = if (Math.random() < 0.1) 5 else 0
                val bColor = if (bTip == 5) Color.parseColor("#7f8c8d") else renkHavuzu.random()
                hedefBalonlar.add(Balon(bX, bY, balonYaricap, bColor, 0f, 0f, false, bTip))
            }
        }
    }
}
