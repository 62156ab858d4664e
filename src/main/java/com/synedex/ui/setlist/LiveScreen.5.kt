package com.synedex.ui.setlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synedex.ui.theme.OxeColors

/**
 * Full-screen lock layer: it eats taps meant for the screen underneath, and it leaves only the
 * panic button and a long-press unlock active.
 */
@Composable
private fun LockOverlay(onPanic: () -> Unit, onUnlock: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
            .pointerInput(Unit) { detectTapGestures { /* consome toques: impede a tela de baixo */ } }
    ) {
        // Panico sempre disponivel, mesmo travado.
        Row(Modifier.align(Alignment.TopEnd).padding(8.dp)) {
            // This is a child of the overlay, so it sits above the tap-eating background and still
            // gets its own touches.
            PanicButton(onPanic)
        }
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("TELA TRAVADA", fontWeight = FontWeight.Bold, fontSize = 22.sp)
            // The overlay blocks only touch. The text tells the player that MIDI control keeps
            // working.
            Text("O teclado continua funcionando (pads, musicas, volume pelo MIDI).",
                color = OxeColors.textDim)
            Spacer(Modifier.height(12.dp))
            // destrava somente por hold deliberado
            Box(
                Modifier.size(240.dp, 72.dp).clip(RoundedCornerShape(12.dp))
                    .background(OxeColors.surfaceHigh)
                    .border(1.dp, OxeColors.accent, RoundedCornerShape(12.dp))
                    .pointerInput(Unit) {
                        // Only onLongPress is set, so a quick tap here does nothing and cannot
                        // unlock by accident.
                        detectTapGestures(
                            onLongPress = { onUnlock() }
                        )
                    },
                contentAlignment = Alignment.Center
            ) { Text("SEGURE PARA DESTRAVAR", fontWeight = FontWeight.Bold, color = OxeColors.accent) }
        }
    }
}
