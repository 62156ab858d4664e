package com.synedex.ui.stage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.synedex.stage.PartConfig
import kotlin.math.max

private const val Q_MIN = 0.30f
private const val Q_MAX = 4.0f
private const val MID_MIN = 200f
private const val MID_MAX = 5000f
private const val DEFAULT_Q = 0.9f
private const val CHORUS_DEFAULT_MIX = 0.5f

@Composable
fun PartEditorDialog(
    vm: StageViewModel, padName: String, part: Int,
    config: PartConfig, onDismiss: () -> Unit,
) {
    // Seeded from config only on first composition, as 1 or 0.
    val soundState = remember { mutableIntStateOf(if (config.hasSound) 1 else 0) }
    val snapState = vm.snapshot.collectAsStateWithLifecycle()
    val redState = remember { mutableFloatStateOf(0f) }
    val currentSnap = snapState.value
    // Reruns once per new snapshot, so decay follows snapshot rate, not time.
    LaunchedEffect(currentSnap) {
        val snap = snapState.value
        // part must index partReductionDb, or this throws.
        val live = snap.partReductionDb[part].toFloat()
        // peak hold: the shown reduction decays by 15% per snapshot unless the live value is higher
        val kept = redState.value * 0.85f
        // Shown 10 dB with live 2 dB gives 8.5 dB; live 12 dB replaces it at once.
        redState.value = max(live, kept)
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        PartEditorDialogContent(
            model = vm, padName = padName, part = part, config = config,
            onDismiss = onDismiss, soundState = soundState, redState = redState,
        )
    }
}
