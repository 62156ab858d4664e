/*
 * Feeds raw MIDI bytes into the app's audio engine and checks how the stage maps controls to
 * targets, learns them, applies them and keeps the mapping across a restart. In the injected bytes
 * 0xBn is a Control Change and 0x9n a Note On on zero-based channel n, so MidiControl(CC, 2, 7) is
 * controller 7 on channel 2, and channel -1 stands for any channel. The bytes are handled
 * asynchronously, so each check waits on a stage flow.
 */
package com.synedex.stage

import com.synedex.AppTestRunner
import com.synedex.midi.MidiControl
import com.synedex.midi.MidiTarget
import com.synedex.stage.AppTestKit.app
import com.synedex.stage.AppTestKit.createPad
import com.synedex.stage.AppTestKit.soundFont
import com.synedex.restart
import com.synedex.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.abs

@RunWith(AppTestRunner::class)
class MidiLearnTest {
    @Test
    fun aControlMovedWhileLearningIsMappedKeptAndMovesOffItsOldTarget() {
        val app = app()
        val stage = app.stage
        stage.assign(MidiTarget.ReverbLevel, MidiControl(MidiControl.CC, 2, 7))
        stage.learn(MidiTarget.MasterVolume)
        // The triple is re-sent on every poll until learning maps it, so the wait does not depend
        // on when learning starts listening.
        waitFor("the learned control") {
            app.audioEngine.midiInject(byteArrayOf(0xB2.toByte(), 7, 100))
            stage.midiMap.value[MidiTarget.MasterVolume] != null
        }
        assertNull(stage.learning.value)
        // Learning the control already assigned to ReverbLevel moves it to MasterVolume and leaves
        // ReverbLevel unmapped.
        assertEquals(mapOf(MidiTarget.MasterVolume to MidiControl(MidiControl.CC, 2, 7)), stage.midiMap.value)
        stage.setAnyChannel(MidiTarget.MasterVolume, true)
        stage.setKnobMode(KnobMode.Incremental)

        val next = restart(app).stage
        // After the restart the any-channel setting reads back as channel -1.
        assertEquals(MidiControl(MidiControl.CC, -1, 7), next.midiMap.value[MidiTarget.MasterVolume])
        assertNull(next.midiMap.value[MidiTarget.ReverbLevel])
        assertEquals(KnobMode.Incremental, next.knobMode.value)
    }

    @Test
    fun bankNextAndPreviousControlsOpenTheNeighbouringBanks() {
        val app = app()
        val stage = app.stage
        val first = stage.bank.value!!.id
        stage.createBank("Show")
        waitFor("the second bank") { stage.banks.value.size == 2 && stage.bank.value?.id != first }
        stage.openBank(first)
        waitFor("the first bank open") { stage.bank.value?.id == first }
        stage.assign(MidiTarget.BankNext, MidiControl(MidiControl.CC, -1, 20))
        stage.assign(MidiTarget.BankPrevious, MidiControl(MidiControl.CC, 0, 21))
        // Controller 20 at 127 on channel 5 matches BankNext on any channel; the running-status
        // pair 20, 0 repeats it at value 0; controller 21 on channel 3 does not match
        // BankPrevious, which listens on channel 0 only.
        app.audioEngine.midiInject(byteArrayOf(0xB5.toByte(), 20, 127, 20, 0, 0xB3.toByte(), 21, 127))
        waitFor("the next bank") { stage.bank.value?.id == stage.banks.value[1].id }
        // Channel 0 now matches BankPrevious, which reopens the first bank.
        app.audioEngine.midiInject(byteArrayOf(0xB0.toByte(), 21, 127))
        waitFor("the previous bank") { stage.bank.value?.id == first }
    }

    @Test
    fun aPickupFaderTakesOverOnceItPassesTheFaderAndAPadNoteSelectsItsPad() {
        val app = app()
        val stage = app.stage
        soundFont(app, "A.sf2", "Piano")
        createPad(app, 0)
        createPad(app, 1)
        assertTrue(stage.selectPad(0))
        stage.setKnobMode(KnobMode.Pickup)
        stage.assign(MidiTarget.MasterVolume, MidiControl(MidiControl.CC, -1, 7))
        stage.assign(MidiTarget.Pad2, MidiControl(MidiControl.NOTE, 0, 62))

        // Below the fader (0.8) and not passing it: the master stays where it is.
        val seen = stage.snapshot.value.lastControlSeq
        // With running status both values go to controller 7: 40/127 ≈ 0.31 and 60/127 ≈ 0.47.
        app.audioEngine.midiInject(byteArrayOf(0xB4.toByte(), 7, 40, 7, 60))
        // Waits for the sequence to advance by two, one per control message, before the unchanged
        // master is asserted.
        waitFor("the controls") { stage.snapshot.value.lastControlSeq >= seen + 2 }
        assertEquals(1f, stage.snapshot.value.masterGain)
        assertEquals(0.8f, stage.master.value)
        // 110/127 ≈ 0.866 passes the fader at 0.8, so in pickup mode the fader now takes the
        // control's value.
        app.audioEngine.midiInject(byteArrayOf(0xB4.toByte(), 7, 110))
        waitFor("the master fader") { abs(stage.master.value - 110 / 127f) < 1e-4f }
        // Note 62 on channel 0 matches Pad2, which is pad index 1.
        app.audioEngine.midiInject(byteArrayOf(0x90.toByte(), 62, 100))
        waitFor("pad 2 active") { stage.activePad.value == 1 }
        // The fader value the control set is kept across a restart.
        assertEquals(stage.master.value, restart(app).stage.master.value)
    }
}
