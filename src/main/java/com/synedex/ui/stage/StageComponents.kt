/*
 * Reusable Compose controls for a stage or mixer screen: a canvas-drawn vertical fader, a peak
 * level meter, a labelled slider, a square toggle, a bordered status label and a one-line text
 * dialog. Values come in as parameters and changes leave only through callbacks. None of the
 * controls stores the value it shows, so the caller must feed each callback's result back in as
 * the next value. The only local state is the text typed into the dialog.
 */
package com.synedex.ui.stage

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import com.synedex.stage.Fader
import com.synedex.ui.theme.OxeColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.synedex.ui.theme.monoValue
import kotlin.math.log10

/** Vertical volume fader: drag the knob to the desired level; double-tap jumps to 0.8. */
@Composable
fun VerticalFader(
    value: Float, // 0f..1f
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = OxeColors.accent,
    enabled: Boolean = true,
    label: String = "Volume",
) {
    // Both gesture blocks below are keyed only on enabled, so they are not restarted when value or
    // the callback changes; these wrappers let the running gesture code read the latest ones
    // instead of those captured when it started.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    Canvas(
        modifier = modifier
            .width(44.dp)
            .fillMaxHeight()
            .semantics {
                contentDescription = label
                // Reports the current level to accessibility services on a fixed 0 to 1 scale.
                progressBarRangeInfo = ProgressBarRangeInfo(currentValue, 0f..1f)
                // Lets accessibility services set a level directly; the value is clamped before it
                // reaches the caller, and true reports the action as handled.
                setProgress { newValue ->
                    currentOnValueChange(newValue.coerceIn(0f, 1f))
                    true
                }
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                // Each drag event moves the level by the drag distance over the full canvas
                // height, starting from the latest value, so a 40 px downward drag on a 400 px
                // fader lowers it by 0.1.
                detectVerticalDragGestures { change, dragAmount ->
                    change.consume()
                    // dragAmount > 0 = moving down = lower, so subtract
                    val newValue = (currentValue - dragAmount / size.height).coerceIn(0f, 1f)
                    currentOnValueChange(newValue)
                }
            }
            .pointerInput(enabled) {
                // A second pointerInput block handles taps on its own, so double-tap detection
                // runs alongside drag detection; while disabled, both blocks exit and the fader
                // ignores touch.
                if (!enabled) return@pointerInput
                detectTapGestures(
                    onDoubleTap = { currentOnValueChange(Fader.UNITY) },
                )
            }
    ) {
        val trackWidth = 6.dp.toPx()
        val knobHeight = 22.dp.toPx()
        // The track is inset by half a knob at each end, so the knob's centre can reach value 1 at
        // the top and value 0 at the bottom without being clipped.
        val usable = size.height - knobHeight
        val cx = size.width / 2f

        drawRoundRect(
            color = OxeColors.outline,
            topLeft = Offset(cx - trackWidth / 2, knobHeight / 2),
            size = Size(trackWidth, usable),
            cornerRadius = CornerRadius(trackWidth / 2)
        )
        // value from the bottom
        val knobY = knobHeight / 2 + (1f - currentValue) * usable
        // Fills the track from the knob down to its bottom end; for a 300 px canvas with a 66 px
        // knob, usable is 234, and value 0.5 gives knobY = 33 + 117 = 150.
        drawRoundRect(
            color = if (enabled) color.copy(alpha = 0.55f) else OxeColors.outline,
            topLeft = Offset(cx - trackWidth / 2, knobY),
            size = Size(trackWidth, size.height - knobHeight / 2 - knobY),
            cornerRadius = CornerRadius(trackWidth / 2)
        )
        // "unity" mark at about 80% of the travel
        val unityY = knobHeight / 2 + usable * (1f - Fader.UNITY)
        drawLine(
            color = OxeColors.textDim,
            start = Offset(cx - 14.dp.toPx(), unityY),
            end = Offset(cx - 8.dp.toPx(), unityY),
            strokeWidth = 2f
        )
        drawRoundRect(
            color = if (enabled) OxeColors.text else OxeColors.textDim,
            topLeft = Offset(cx - 16.dp.toPx(), knobY - knobHeight / 2),
            size = Size(32.dp.toPx(), knobHeight),
            cornerRadius = CornerRadius(4.dp.toPx())
        )
        // A dark line across the knob marks its exact centre on the level.
        drawLine(
            color = OxeColors.background,
            start = Offset(cx - 12.dp.toPx(), knobY),
            end = Offset(cx + 12.dp.toPx(), knobY),
            strokeWidth = 3f
        )
    }
}

/** Level meter: real level (linear peak) drawn in dB from −48 dBFS to 0. */
@Composable
fun LevelMeter(peak: Float, modifier: Modifier = Modifier) {
    Box(modifier = modifier.width(8.dp).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.width(8.dp).fillMaxHeight()) {
            drawRect(color = OxeColors.surfaceHigh)
            // A peak of zero or below is given a floor of −96 dB, so the meter does not take log10
            // of a non-positive value.
            val db = if (peak <= 0f) -96f else 20f * log10(peak)
            // Maps −48 dB to empty and 0 dB to full; a peak of 0.5 gives about −6 dB and fills
            // 87.5%, and peaks above 1 give positive dB and are clamped to full.
            val level = ((db + 48f) / 48f).coerceIn(0f, 1f)
            val h = size.height * level
            // Thresholds are in dB, so 0.5 (about −6 dB) shows the warning colour, while 0.1 (−20
            // dB) shows the normal colour.
            val color = when {
                db > -1.5f -> OxeColors.danger
                db > -9f -> OxeColors.warn
                else -> OxeColors.ok
            }
            // The bar is anchored to the bottom, so it grows upward.
            drawRect(color = color, topLeft = Offset(0f, size.height - h), size = Size(size.width, h))
        }
    }
}

/** A slider with its label and the value as text. */
@Composable
fun LabeledSlider(
    label: String,
    value: Float,
    valueText: String,
    range: ClosedFloatingPointRange<Float> = 0f..1f,
    onChange: (Float) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted label takes the spare width and pushes the value text to the right
            // edge.
            Text(label, color = OxeColors.textDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(valueText, color = OxeColors.text, style = monoValue)
        }
        // Only the displayed value is clamped, so an out-of-range value still puts the thumb at an
        // end; onChange receives only values inside the range.
        Slider(value = value.coerceIn(range), onValueChange = onChange, valueRange = range)
    }
}

/** A small square switch (mute, solo): filled with its colour when on. */
@Composable
fun ToggleBox(label: String, on: Boolean, color: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(4.dp)
    // The border is always drawn in the given colour, so the box stays outlined when it is off.
    Box(
        Modifier.size(32.dp).background(if (on) color else OxeColors.surfaceHigh, shape)
            .border(1.dp, color, shape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (on) OxeColors.onAccent else color, fontWeight = FontWeight.Bold)
    }
}

/** A status label in its colour. */
@Composable
fun StatusChip(text: String, color: Color) {
    Text(
        text,
        color = color,
        style = monoValue,
        modifier = Modifier.border(1.dp, color, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** A dialog that asks for one line of text. */
@Composable
fun TextInputDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The remembered state has no key, so a later change to initial does not reset text that is
    // already being edited.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.trim()); onDismiss() }, enabled = text.isNotBlank()) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("CANCELAR") } },
    )
}
