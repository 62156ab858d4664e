package com.synedex.diag

import com.synedex.audio.OxeAudioEngine
import com.synedex.stage.StageController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Soak: estressa a engine por [durationMs] injetando MIDI sintetico via
 * midiInject, MAIS trocas de pad por Program Change de 30 em 30 s. Um
 * relatorio a cada 5 minutos vai para o SessionRecorder, e um resumo com os
 * xruns da sessao sai no fim.
 *
 * Com [muted]=true a saida fica muda durante o teste e e restaurada no
 * finally. Cancelar (stop()) tambem restaura a saida.
 *
 * A carga MIDI ciclica por beat: acorde de 4 notas + CC64 sustain
 * ligando/desligando + rajada de 16 notas curtas a cada 16 beats + pitch bend
 * em arco a cada 32 beats.
 */
class SoakTest(
    private val engine: OxeAudioEngine,
    private val stage: StageController,
    private val log: SessionRecorder,
    private val scope: CoroutineScope,
) {
    data class Progress(
        val running: Boolean = false,
        val elapsedMs: Long = 0,
        val durationMs: Long = 0,
        val notes: Long = 0,
        val padChanges: Int = 0,
        val xrunsAtStart: Long = 0,
        val xruns: Long = 0,
        val muted: Boolean = false,
    )

    private var job: Job? = null
    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress.asStateFlow()

    fun start(durationMs: Long, muted: Boolean) {
        // A second start while a run is active is ignored.
        if (job?.isActive == true) return
        // A stopped run may still be in its cleanup (unmute, notes off): the new one waits for it.
        val previous = job
        job = scope.launch(Dispatchers.Default) {
            withContext(NonCancellable) { previous?.join() }
            run(durationMs, muted)
        }
    }

    fun stop() { job?.cancel() }

    suspend fun run(durationMs: Long, muted: Boolean) {
        val xrunsStart = engine.snapshot().sessionXruns
        val startMs = System.currentTimeMillis()
        var nextPadAt = startMs + PAD_CHANGE_MS
        var nextReportAt = startMs + REPORT_MS
        var notes = 0L
        var padChanges = 0
        // Kept outside the loop so the finally block can release notes still sounding when the
        // loop stops.
        val open = ArrayList<Int>() // notas abertas neste beat (note-off no proximo)
        var beat = 0
        _progress.value = Progress(
            running = true, durationMs = durationMs, xrunsAtStart = xrunsStart, xruns = xrunsStart, muted = muted,
        )
        log.info("SOAK", "inicio: ${durationMs / 60_000} min, mudo=$muted")

        if (muted) stage.setOutputMuted(true)
        try {
            while (System.currentTimeMillis() - startMs < durationMs && currentCoroutineContext().isActive) {
                // notas do beat anterior off
                for (n in open) send(0x80, n, 0)
                open.clear()
                // sustain on/off alternado a cada 4 beats
                if (beat % 8 == 0) send(0xB0, 64, 127)
                if (beat % 8 == 4) send(0xB0, 64, 0)
                // acorde: tonica + terca + quinta + oitava
                val root = 48 + (beat * 5) % 24
                val vel = 40 + (beat * 23) % 88
                for (interval in intArrayOf(0, 4, 7, 12)) {
                    val n = root + interval
                    send(0x90, n, vel)
                    open.add(n); notes++
                }
                // rajada: a cada 16 beats, 16 notas curtas
                if (beat % 16 == 8) {
                    // A burst beat lasts 400 ms more than BEAT_MS, and a bend beat lasts 200 ms
                    // more, so beats are not evenly spaced.
                    for (i in 0 until 16) {
                        val n = 60 + (i * 2) % 36
                        send(0x90, n, 70 + i * 3)
                        send(0x80, n, 0)
                        notes++
                        delay(25)
                    }
                }
                // pitch bend em arco a cada 32 beats
                if (beat % 32 == 16) {
                    for (b in intArrayOf(8192 + 1808, 8192 + 3808, 8192 + 5808, 8192 + 3808, 8192)) {
                        // Pitch bend carries a 14-bit value with 8192 as centre, sent LSB first,
                        // then MSB. For example, 10000 gives LSB 16 and MSB 78.
                        send(0xE0, b and 0x7F, (b shr 7) and 0x7F)
                        delay(40)
                    }
                }

                val now = System.currentTimeMillis()
                // troca de pad por PC para o proximo filled do banco
                if (now >= nextPadAt) {
                    // The next change is scheduled from now, so a late beat shifts later changes
                    // rather than firing several in a row.
                    nextPadAt = now + PAD_CHANGE_MS
                    val bank = stage.bank.value
                    val filled = bank?.pads?.mapIndexedNotNull { i, p -> i.takeIf { !p.isEmpty } }.orEmpty()
                    // With a single filled pad there is nowhere else to switch, so no Program
                    // Change is sent.
                    if (filled.size > 1) {
                        // If the active pad is not in filled, indexOf gives -1, so the change goes
                        // to the first filled pad. mod wraps from the last filled pad back to the
                        // first.
                        val next = filled[(filled.indexOf(stage.activePad.value) + 1).mod(filled.size)]
                        send(0xC0, next, null)
                        padChanges++
                    }
                }

                val snap = engine.snapshot()
                val elapsed = now - startMs
                _progress.value = Progress(
                    running = true, elapsedMs = elapsed, durationMs = durationMs,
                    notes = notes, padChanges = padChanges,
                    xrunsAtStart = xrunsStart, xruns = snap.sessionXruns, muted = muted,
                )
                if (now >= nextReportAt) {
                    nextReportAt = now + REPORT_MS
                    log.info("SOAK", "min=${elapsed / 60_000} notes=$notes pads=$padChanges " +
                        "xruns=${snap.sessionXruns - xrunsStart}")
                }
                beat++
                delay(BEAT_MS)
            }
        } finally {
            // NonCancellable lets the cleanup finish after stop(). Otherwise the delay would throw
            // at once and the output could stay muted with notes hanging.
            withContext(NonCancellable) {
                for (n in open) send(0x80, n, 0)
                send(0xB0, 64, 0)
                send(0xB0, 123, 0) // allNotesOff
                delay(200) // espera a cauda de release
                if (muted) stage.setOutputMuted(false)
                val fim = _progress.value
                val dur = System.currentTimeMillis() - startMs
                val xr = engine.snapshot().sessionXruns - xrunsStart
                if (xr == 0L) {
                    log.info("SOAK", "fim: min=${dur / 60_000} notes=${fim.notes} pads=${fim.padChanges} xruns=$xr")
                } else {
                    log.warn("SOAK", "fim: min=${dur / 60_000} notes=${fim.notes} pads=${fim.padChanges} xruns=$xr")
                }
                // xruns is rebuilt as the start count plus the session delta, matching the
                // snapshot-based values set during the loop.
                _progress.value = fim.copy(running = false, elapsedMs = dur,
                    xruns = fim.xrunsAtStart + xr)
            }
        }
    }

    private fun send(b1: Int, b2: Int, b3: Int?) {
        // A null b3 builds a two-byte message, as Program Change needs. Data bytes are cut to 7
        // bits, but the status byte is not.
        val b = if (b3 == null) byteArrayOf(b1.toByte(), (b2 and 0x7F).toByte())
        else byteArrayOf(b1.toByte(), (b2 and 0x7F).toByte(), (b3 and 0x7F).toByte())
        engine.midiInject(b)
    }

    companion object {
        /** Duracao de um beat: ~133 BPM. */
        const val BEAT_MS = 450L
        const val PAD_CHANGE_MS = 30_000L
        const val REPORT_MS = 300_000L
    }
}
