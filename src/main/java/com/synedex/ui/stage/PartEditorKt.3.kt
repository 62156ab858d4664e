package com.synedex.ui.stage

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.synedex.instrument.SoundFontPreset
import com.synedex.stage.PartConfig
import com.synedex.stage.StageController
import com.synedex.stage.StageSnapshot
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

private fun applyChorusPreset(update: ((PartConfig) -> PartConfig) -> Unit, preset: ChorusPreset) =
    update { preset.apply(it) }

// ---------------------------------------------------------------------------
// Filtros — escala visual do Q
// ---------------------------------------------------------------------------

private fun posToQ(pos: Float): Float {
    // mapeia [0,1] -> [0.3 .. ~4.0] logaritmicamente, com tick em 0.9
    val q = 0.3f * kotlin.math.exp(pos * kotlin.math.ln(13.333333f))
    // snaps to 0.9 when within 0.06 so the tick can be hit exactly; otherwise rounds to one
    // decimal, e.g. 1.234 -> 1.2
    return if (kotlin.math.abs(q - 0.9f) < 0.06f) 0.9f else (q * 10).roundToInt() / 10f
}

private fun qToPos(q: Float): Float {
    // the clamp keeps the result in [0,1], e.g. 0.3 -> 0 and 4.0 -> 1; any Q outside that range
    // pins the slider to an end
    val c = q.coerceIn(0.3f, 4.0f)
    return kotlin.math.ln(c / 0.3f) / kotlin.math.ln(13.333333f)
}

private fun qLabel(q: Float): String = when {
    // Locale.US keeps a dot as the decimal separator whatever the device locale is
    q < 0.7f -> String.format(Locale.US, "%.1f (largo)", q)
    q > 2.0f -> String.format(Locale.US, "%.1f (estreito)", q)
    else -> String.format(Locale.US, "%.1f", q)
}

private fun setIntState(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun readSnapshot(state: State<StageSnapshot>): StageSnapshot =
    state.value

private fun setFloatState(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

private fun readInstrumentList(state: State<List<InstrumentSource>>): List<InstrumentSource> {
    return state.value
}

private fun readPresetMap(state: State<Map<String, List<SoundFontPreset>>>): Map<String, List<SoundFontPreset>> {
    return state.value
}

private fun readStatusMap(state: State<Map<String, StageController.FileStatus>>): Map<String, StageController.FileStatus> {
    return state.value
}

private fun setTextState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSelectedState(state: MutableState<String>, s: String) {
    state.value = s
}
