package com.synedex.sampler

/**
 * Derives note, velocity layer and round-robin counter from a sample file name.
 *
 * Recognized conventions:
 *  - note: C2, D#3, Bb-1 → MIDI (C4 = 60); otherwise the first standalone integer
 *    of 12..120 (at least two digits) is treated as a MIDI note number
 *  - layer designators: v1.., vel1.., velocity1.., vl1.., layer1.., lyr1.. (glued after a number
 *    as well: snare_35v1), dynamics ppp..fff (ppp→1 .. fff→8)
 *  - round-robin r1.., rr1.., roundrobin1, seq1
 *  - release words (rel, release, rls, relt, releasetrigger, noteoff) mark a release-trigger sample
 */
object SampleNameParser {
    // Note token: scientific pitch octave C4=60, flat as b.
    // Left boundary: the note letter must not stand directly after a letter.
    private val noteRegex =
        Regex("""(?<![A-Za-z])([A-G])(#|b|s|♯|♭)?(-1|[0-9])(?![0-9])""")
    private val noteRegexLower = Regex("""^([a-g])(#|s)?(-1|[0-9])$""")
    private val velRegex =
        Regex("""^(?:v|vel|velocity|vl|layer|lyr)(\d{1,3})$""", RegexOption.IGNORE_CASE)
    // Layer glued after a number (snare_35v1): "v"/"vel" + max 3 digits, lookbehind = digit,
    // finds the first such glue.
    private val gluedVelRegex =
        Regex("""(?<=[0-9])(?:v|vel)(\d{1,3})(?![0-9])""", RegexOption.IGNORE_CASE)
    private val rrRegex =
        Regex("""^(?:rr|roundrobin|seq|r)(\d{1,2})$""", RegexOption.IGNORE_CASE)
    private val dynamics = listOf("ppp", "pp", "p", "mp", "mf", "f", "ff", "fff")
    private val releaseWords =
        setOf("rel", "release", "rls", "relt", "releasetrigger", "noteoff")
    private val separators = Regex("""[\s_\-.()\[\]/]+""")

    private val semitone = mapOf(
        'C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11
    )

    fun noteOf(letter: Char, accidental: String?, octave: Int): Int? {
        val base = semitone[letter.uppercaseChar()] ?: return null
        // C4 = (4+1)*12 = 60; Bb-1 = 0 + 11 - 1 = 10.
        val midi = (octave + 1) * 12 + base + when (accidental) {
            "#", "s", "♯" -> 1
            "b", "♭" -> -1
            else -> 0
        }
        // Cb-1 (−1) and G#9 (128) fall outside the range and give null.
        return midi.takeIf { it in 0..127 }
    }

    fun parse(fileName: String): SampleNameInfo {
        // Only the last extension is dropped.
        val stem = fileName.substringBeforeLast('.')
        // Dynamics and designators must match a whole token.
        val tokens = stem.split(separators).filter { it.isNotEmpty() }

        var note: Int? = null
        var vel: Int? = null
        var velIsMidi = false
        var rr: Int? = null
        var release = false

        for (tok in tokens) {
            val t = tok.lowercase()
            val velMatch = velRegex.matchEntire(tok)
            val rrMatch = rrRegex.matchEntire(tok)
            // Lowercase notes with # or s only; other spellings are found later by noteRegex on
            // the whole stem.
            val noteMatch = noteRegexLower.matchEntire(tok)
            // Order matters: release word, layer, round-robin, dynamic, then note; the first hit
            // takes the token.
            if (t in releaseWords) { release = true; continue }
            if (velMatch != null) {
                val v = velMatch.groupValues[1].toInt()
                // A later designator overwrites an earlier layer or dynamic; a value above 16 is
                // read as MIDI velocity.
                vel = v; velIsMidi = v > 16; continue
            }
            if (rrMatch != null) {
                rr = rrMatch.groupValues[1].toInt(); continue
            }
            // ppp→1, mf→5, fff→8.
            if (vel == null) {
                val dyn = dynamics.indexOf(t)
                if (dyn >= 0) { vel = dyn + 1; continue }
            }
            // An out-of-range note stays null, so a later token may still set it.
            if (noteMatch != null && note == null) {
                note = noteOf(
                    noteMatch.groupValues[1][0],
                    noteMatch.groupValues[2].ifEmpty { null },
                    noteMatch.groupValues[3].toInt()
                )
            }
        }
        // kick_40v12 → layer 12.
        if (vel == null) {
            // Layer glued after a number (snare_35v1 → layer 1).
            gluedVelRegex.find(stem)?.let {
                val v = it.groupValues[1].toInt()
                vel = v; velIsMidi = v > 16
            }
        }
        if (note == null) {
            // Piano_C#3 → 49; C10 does not match.
            noteRegex.find(stem)?.let {
                note = noteOf(it.groupValues[1][0],
                    it.groupValues[2].ifEmpty { null }, it.groupValues[3].toInt())
            }
        }
        // snare_35 → 35; a one-digit 7 is rejected.
        if (note == null) {
            // First standalone number of 12..120 (at least two digits) = MIDI note number.
            note = tokens.firstNotNullOfOrNull { t ->
                t.toIntOrNull()?.takeIf { t.length >= 2 && it in 12..120 }
            }
        }

        return SampleNameInfo(note, vel, velIsMidi, rr, release)
    }
}
