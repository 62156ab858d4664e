package com.synedex.stage

import com.synedex.midi.MidiControl
import com.synedex.midi.MidiTarget
import com.synedex.stage.AppTestKit.app
import com.synedex.stage.AppTestKit.restart
import com.synedex.stage.AppTestKit.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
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
}
