/*
 * Pins how SampleNameParser reads file names. Note names with sharps, flats and negative octaves
 * map with C4 as 60, and suffixes give the velocity layer and round robin. Glued numbers, dynamics
 * words and release words are covered too.
 */
package com.synedex.sampler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SampleNameParserTest {
    @Test
    fun notesLayersAndRoundRobinComeFromTheName() {
        val info = SampleNameParser.parse("Piano_C#3_v2_rr1.wav")
        assertEquals(49, info.note)
        assertEquals(2, info.velocity)
        assertEquals(1, info.rr)
        assertEquals(60, SampleNameParser.parse("Piano C4.wav").note)
        // Counting down from C4 = 60, C-1 is 0 and Bb-1 is 10.
        assertEquals(10, SampleNameParser.parse("bass_Bb-1.wav").note)
    }

    @Test
    fun gluedLayersDynamicsAndMidiNumbers() {
        assertEquals(1, SampleNameParser.parse("snare_35v1.wav").velocity)
        assertEquals(35, SampleNameParser.parse("snare_35.wav").note)
        assertEquals(5, SampleNameParser.parse("str_mf_C4.wav").velocity)
        val kick = SampleNameParser.parse("kick_40v100.wav")
        assertEquals(100, kick.velocity)
        assertTrue(kick.velocityIsMidi)
        // A bare 7 is not taken as a note while 35 is. noteOf rejects G#9, which would be 128.
        assertNull(SampleNameParser.parse("hit_7.wav").note)
        assertNull(SampleNameParser.noteOf('G', "#", 9))
    }

    @Test
    fun releaseWordsMarkReleaseSamples() {
        assertTrue(SampleNameParser.parse("Piano_C4_rel.wav").release)
    }
}
