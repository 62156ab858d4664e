package com.synedex.ui.stage

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synedex.stage.NoteNames
import com.synedex.ui.theme.OxeColors
import com.synedex.ui.theme.monoValue
import java.util.Locale
import kotlin.math.exp
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

@Composable
private fun NoteStepper(label: String, note: Int, onLast: () -> Unit, onChange: (Int) -> Unit) {
     Row(
         modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
         verticalAlignment = Alignment.CenterVertically,
     ) {
         Text(label, color = OxeColors.textDim, modifier = Modifier.weight(1f))
         // Kept within the MIDI note range 0..127.
         OutlinedButton(onClick = { onChange((note - 1).coerceIn(0, 127)) }, content = { Text("−") })
         Text(
             NoteNames.of(note),
             modifier = Modifier.width(64.dp).padding(horizontal = 8.dp),
             style = monoValue,
         )
         OutlinedButton(onClick = { onChange((note + 1).coerceIn(0, 127)) }, content = { Text("+") })
         Spacer(Modifier.width(8.dp))
         OutlinedButton(onClick = onLast, content = { Text("lire") })
     }
}

@Composable
private fun StepperRow(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = OxeColors.textDim, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = onMinus, content = { Text("−") })
        Text(value, modifier = Modifier.width(56.dp).padding(horizontal = 8.dp), style = monoValue)
        OutlinedButton(onClick = onPlus, content = { Text("+") })
    }
}

/**
 * Locale.US keeps a dot as the decimal separator. Exact 0 omits the sign.
 */
private fun dbLabel(db: Float): String =
    if (db == 0f) "0 dB" else String.format(Locale.US, "%+.1f dB", db)

/**
 * Negative is E, positive D, as whole percent: -0.25 gives "E 25".
 */
private fun panLabel(p: Float): String = when {
    p == 0f -> "C"
    p < 0f -> "E ${(-p * 100).roundToInt()}"
    else -> "D ${(p * 100).roundToInt()}"
}

/**
 * 2500 gives "2.5 kHz", but 999.6 stays below the threshold and gives "1000 Hz".
 */
private fun hzLabel(hz: Float): String =
    if (hz >= 1000f) String.format(Locale.US, "%.1f kHz", hz / 1000f) else "${hz.roundToInt()} Hz"

// ── Logique de snap ──
private fun snapZero(db: Float): Float = if (abs(db) < 0.4f) 0f else (db * 2f).roundToInt() / 2f
/**
 * Values within ±0.04 snap to exactly 0, so panLabel shows "C". Other values pass unchanged.
 */
private fun snapCenter(p: Float): Float = if (abs(p) < 0.04f) 0f else p

// Mapping log position ↔ fréquence (200 Hz → 5 kHz), arrondi à 10 Hz.
private const val CUT_MIN = 200f
private const val CUT_MAX = 5000f
/**
 * Maps pos 0..1 logarithmically, so pos 0.5 gives 200 × √25 = 1000 Hz. The result is rounded to 10
 * Hz, and pos outside 0..1 is not clamped.
 */
private fun posToFreq(pos: Float): Float {
    val f = CUT_MIN * exp(pos * ln(CUT_MAX / CUT_MIN))
    return (f / 10f).roundToInt() * 10f
}

/**
 * Clamps first, so anything below 200 Hz maps to 0 and anything above 5 kHz to 1. Because of the
 * 10 Hz rounding, this only approximately inverts posToFreq.
 */
private fun freqToPos(hz: Float): Float =
    (ln(hz.coerceIn(CUT_MIN, CUT_MAX) / CUT_MIN) / ln(CUT_MAX / CUT_MIN)).toFloat()
