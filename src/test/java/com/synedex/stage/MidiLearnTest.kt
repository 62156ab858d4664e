package com.synedex.stage

import com.synedex.AppTestRunner
import com.synedex.midi.MidiControl
import com.synedex.midi.MidiTarget
import com.synedex.stage.AppTestKit.app
import com.synedex.restart
import com.synedex.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MidiLearnTest {
    @Test
    fun aControlMovedWhileLearningIsMappedKeptAndMovesOffItsOldTarget() {
        val app = app()
        val stage = app.stage
        stage.assign(MidiTarget.ReverbLevel, MidiControl(MidiControl.CC, 2, 7))
        stage.learn(MidiTarget.MasterVolume)
        waitFor("the learned control") {
            app.audioEngine.midiInject(byteArrayOf(0xB2.toByte(), 7, 100))
            stage.midiMap.value[MidiTarget.MasterVolume] != null
        }
        assertNull(stage.learning.value)
        assertEquals(mapOf(MidiTarget.MasterVolume to MidiControl(MidiControl.CC, 2, 7)), stage.midiMap.value)
        stage.setAnyChannel(MidiTarget.MasterVolume, true)
        stage.setKnobMode(KnobMode.Incremental)

        val next = restart(app).stage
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
        app.audioEngine.midiInject(byteArrayOf(0xB5.toByte(), 20, 127, 20, 0, 0xB3.toByte(), 21, 127))
        waitFor("the next bank") { stage.bank.value?.id == stage.banks.value[1].id }
        app.audioEngine.midiInject(byteArrayOf(0xB0.toByte(), 21, 127))
        waitFor("the previous bank") { stage.bank.value?.id == first }
    }
}
