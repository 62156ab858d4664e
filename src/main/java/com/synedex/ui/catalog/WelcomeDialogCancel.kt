/*
 * Shows a first-run prompt only while the store's state is WelcomeNeeded. Its buttons route to
 * store.dismiss, the caller's pickNew, or store.cancel.
 */
package com.synedex.ui.catalog

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

@androidx.compose.runtime.Composable
private fun WelcomeDialog(store: com.synedex.catalog.TimbreStore, pickNew: () -> Unit) {
    // The dialog disappears as soon as the collected state becomes any other status.
    val st: com.synedex.catalog.TimbreStatus.WelcomeNeeded? = store.state.collectAsState().value as? com.synedex.catalog.TimbreStatus.WelcomeNeeded
    if ((st == null)) return
    // Remembering the callback per store keeps the same function reference across recompositions.
    val toDismiss: () -> Unit = remember(store) {
        store::dismiss
    }
    val toCancel: () -> Unit = remember(store) {
        store::cancel
    }
    // Pressing back or tapping outside runs cancel, while the suggested-timbre button runs
    // dismiss.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = toCancel,
        title = { androidx.compose.material3.Text("Bienvenido al sonido de Oxe") },
        text = { androidx.compose.material3.Text("¿Qué timbre quieres ponerle a tu aparato la primera vez que habla contigo?") },
        confirmButton = { androidx.compose.material3.TextButton(onClick = { toDismiss.invoke() }) { androidx.compose.material3.Text("Carga la sugerida (Meow)") } },
        dismissButton = { androidx.compose.material3.TextButton(onClick = pickNew) { androidx.compose.material3.Text("Elegir otra") } }
    ) // end of AlertDialog
}
