/*
 * Edits a pad's parts and the master mix through the stage, then checks what the stage holds, what
 * reaches the engine through its snapshot readback, and what a restarted app loads from the stage
 * database. Several setters adjust out-of-range input, and the assertions pin the adjusted values,
 * both before and after the restart.
 */
package com.synedex.stage

import com.synedex.AppTestRunner
import com.synedex.instrument.SoundFontPreset
import com.synedex.stage.AppTestKit.app
import com.synedex.stage.AppTestKit.createPad
import com.synedex.restart
import com.synedex.stage.AppTestKit.soundFont
import com.synedex.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class PartsAndMixTest {
    @Test
    fun partSoundMixEffectsSplitAndTransposeAreKeptInStageDb() {
        val app = app()
        val stage = app.stage
        val a = soundFont(app, "A.sf2", "Piano")
        val b = soundFont(app, "B.sf2", "Choir", "Strings")
        createPad(app, 0)
        waitFor("the pad active") { stage.activePad.value == 0 }
        // Part 1 gets preset 1 of B.sf2, and the stage records the preset's name with it.
        stage.setPartSound(1, b, SoundFontPreset(0, 1, "Strings"))
        waitFor("the second part") { stage.bank.value!!.pads[0].parts[1].presetName == "Strings" }
        // updatePart takes the whole part config through a copy lambda: mix, EQ, compressor,
        // sends, a key split of 48..72 and a transpose of an octave down.
        stage.updatePart(0) {
            it.copy(soundFont = b, volume = 0.5f, pan = -0.3f, eqLow = 3f, eqMid = -2f, eqMidFreq = 800f, eqHigh = 1f,
                compOn = true, compThreshold = -24f, compRatio = 6f, reverbSend = 0.4f, delaySend = 0.2f,
                chorusMix = 0.5f, chorusRate = 2f, lowKey = 48, highKey = 72, transpose = -12)
        }
        val edited = stage.bank.value!!.pads[0]
        assertEquals(a, edited.parts[0].soundFont)   // the sound changes only through setPartSound
        assertEquals(PartConfig(true, b, 0, 1, "Strings"), edited.parts[1])
        // slotFiles lists the files loaded for the parts; with part 0 still on a and part 1 on b,
        // it holds both.
        assertEquals(setOf(a, b), stage.slotFiles.value.filterNotNull().toSet())
        waitFor("the pad saved") { stage.database.loadBank(stage.bank.value!!.id)!!.pads[0] == edited }

        val next = restart(app)
        assertEquals(edited, next.stage.bank.value!!.pads[0])
        // The active pad is restored along with the pad contents.
        assertEquals(0, next.stage.activePad.value)
        assertEquals(setOf(a, b), next.stage.slotFiles.value.filterNotNull().toSet())
    }

    @Test
    fun masterReverbDelayEqAndMetronomeReachTheEngineAndAreKept() {
        val app = app()
        val stage = app.stage
        stage.setMaster(0.5f)
        stage.setReverb(ReverbSettings(level = 0.6f, size = 0.8f, tone = 0.2f))
        // The taps give gaps of 3000, 500, 500 and 500 ms; the result is 500, so the single long
        // gap does not shift it.
        val tapped = DelaySettings.tapInterval(listOf(1_000L, 4_000L, 4_500L, 5_000L, 5_500L))!!
        assertEquals(500f, tapped)
        // Feedback 2f is out of range and is stored as 0.9f, as asserted below.
        stage.setDelay(stage.delay.value.copy(timeMs = tapped, feedback = 2f, pingPong = true))
        // lowDb 20 comes back as 12, while midFreq and highDb keep their values.
        stage.setMasterEq(MasterEqSettings(lowDb = 20f, midFreq = 2000f, highDb = -3f))
        // The 96.3 bpm comes back from the engine and from the reloaded settings as 96.5.
        stage.setMetronome(MetronomeSettings(bpm = 96.3f, meter = Meter.SixEight, level = 0.4f, countInBars = 2))
        // Both calls return true here, the metronome having been started before the count-in.
        assertTrue(stage.setMetronomeRunning(true))
        assertTrue(stage.countIn())
        waitFor("the engine's readback") {
            stage.snapshot.value.let {
                it.masterGain == Fader.toGain(0.5f) && it.reverbLevel == 0.6f && it.delayTimeMs == 500f &&
                    it.metronomeBpm == 96.5f && it.metronomeRunning
            }
        }
        assertEquals(0.9f, stage.delay.value.feedback)
        assertEquals(MasterEqSettings(lowDb = 12f, midFreq = 2000f, highDb = -3f), stage.masterEq.value)

        val next = restart(app).stage
        assertEquals(0.5f, next.master.value)
        assertEquals(ReverbSettings(level = 0.6f, size = 0.8f, tone = 0.2f), next.reverb.value)
        assertEquals(stage.delay.value, next.delay.value)
        assertEquals(stage.masterEq.value, next.masterEq.value)
        assertEquals(MetronomeSettings(96.5f, Meter.SixEight, 0.4f, 2), next.metronome.value)
        // The restarted app pushes its reloaded mix into its new engine, which the snapshot shows
        // after a while.
        waitFor("the mix pushed into the new engine") {
            next.snapshot.value.let { it.masterGain == Fader.toGain(0.5f) && it.delayTimeMs == 500f }
        }
    }
}
