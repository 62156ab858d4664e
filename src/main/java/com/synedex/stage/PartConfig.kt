package com.synedex.stage

/**
 * Configuration of a part (a SoundFont preset with its mixer settings).
 */
data class PartConfig(
    val enabled: Boolean = false,
    val soundFont: String? = null,
    val bank: Int = 0,
    val program: Int = 0,
    val presetName: String = "",

    val volume: Float = 0.8f,        // fader position
    val pan: Float = 0f,

    val mute: Boolean = false,
    val solo: Boolean = false,

    val eqLow: Float = 0f,           // dB  (low band)
    val eqMid: Float = 0f,           // dB  (mid band)
    val eqMidFreq: Float = 1000f,    // Hz  (mid band frequency)
    val eqHigh: Float = 0f,          // dB  (high band)

    val reverbSend: Float = 0.15f,

    val lowKey: Int = 0,             // 0..127
    val highKey: Int = 127,
    val transpose: Int = 0,          // semitones

    val compOn: Boolean = false,
    val compThreshold: Float = -18f, // dBFS
    val compRatio: Float = 4f,       // x:1
    val compAttack: Float = 10f,     // ms
    val compRelease: Float = 150f,   // ms
    val compMakeup: Float = 0f,      // dB

    val eqMidQ: Float = 0.9f,

    val chorusMix: Float = 0f,
    val chorusRate: Float = 0.8f,
    val chorusDepth: Float = 0.5f,

    val delaySend: Float = 0f,

    val trim: Float = 0f,            // input gain
    val inputSlot: Int = 0,          // 0 = none
    val inputChannel: Int = 0,       // 0 = none
) {
    /**
     * A part is audible only when enabled and a SoundFont is assigned; enabled without a font
     * gives false.
     */
    val hasSound: Boolean get() = enabled && soundFont != null

    /** True if all three EQ bands are flat. */
    val eqFlat: Boolean
        get() = eqLow == 0f && eqMid == 0f && eqHigh == 0f

    /** Full keyboard range (no split). */
    val fullKeyboard: Boolean get() = lowKey == 0 && highKey == 127

    val summary: String
        get() = buildString {
            // Without a preset name, shows bank and program zero-padded, e.g. bank 0 program 5
            // gives "000:005".
            append(presetName.ifBlank { "%03d:%03d".format(bank, program) })
            // The key range is appended only when the part is split.
            if (!fullKeyboard) append(" (${NoteNames.of(lowKey)}-${NoteNames.of(highKey)})")
            // %+d keeps the sign, so -12 shows as " -12" and 7 as " +7".
            if (transpose != 0) append(" %+d".format(transpose))
            // E.g. slot 1 with channel 2 appends " [T1 ch 2]".
            inputLabel?.let { append(" [${it}]") }
        }

    /** Input routing label such as "T1", "ch 2" or "T3 ch 4"; null when neither is set. */
    val inputLabel: String?
        get() = listOfNotNull(
            if (inputSlot > 0) "T$inputSlot" else null,
            if (inputChannel > 0) "ch $inputChannel" else null,
        ).joinToString(" ").ifEmpty { null }

    /** Value of [p] in the form sent to the native side. */
    fun nativeValue(p: PartParam): Float = when (p) {
        // Booleans go as 1f/0f and ints as floats. SoundFont, bank, program and preset name have
        // no parameter, so changedParams never reports them; check sameSource for those.
        PartParam.Enabled -> if (enabled) 1f else 0f
        // Only volume is converted: the fader position is mapped to gain, so changedParams
        // compares gains, not positions.
        PartParam.Volume -> Fader.toGain(volume)
        PartParam.Pan -> pan
        PartParam.Mute -> if (mute) 1f else 0f
        PartParam.Solo -> if (solo) 1f else 0f
        PartParam.EqLow -> eqLow
        PartParam.EqMid -> eqMid
        PartParam.EqMidFreq -> eqMidFreq
        PartParam.EqHigh -> eqHigh
        PartParam.ReverbSend -> reverbSend
        PartParam.LowKey -> lowKey.toFloat()
        PartParam.HighKey -> highKey.toFloat()
        PartParam.Transpose -> transpose.toFloat()
        PartParam.CompOn -> if (compOn) 1f else 0f
        PartParam.CompThreshold -> compThreshold
        PartParam.CompRatio -> compRatio
        PartParam.CompAttack -> compAttack
        PartParam.CompRelease -> compRelease
        PartParam.CompMakeup -> compMakeup
        PartParam.EqMidQ -> eqMidQ
        PartParam.ChorusMix -> chorusMix
        PartParam.ChorusRate -> chorusRate
        PartParam.ChorusDepth -> chorusDepth
        PartParam.DelaySend -> delaySend
        PartParam.Trim -> trim
        PartParam.InputSlot -> inputSlot.toFloat()
        PartParam.InputChannel -> inputChannel.toFloat()
    }

    /** Parameters whose native value differs from [other]. */
    fun changedParams(other: PartConfig): List<PartParam> =
        PartParam.entries.filter { nativeValue(it) != other.nativeValue(it) }

    /** True if both parts use the same SoundFont, bank and program. */
    fun sameSource(other: PartConfig): Boolean =
        soundFont == other.soundFont && bank == other.bank && program == other.program
}
