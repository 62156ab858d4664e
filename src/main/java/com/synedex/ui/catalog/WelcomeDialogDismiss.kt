/*
 * Shows the welcome prompt while the collected store state is WelcomeNeeded. The dialog hands the
 * user's choice to store.dismiss, store.cancel or the supplied pickNew.
 */
package com.synedex.ui.catalog

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

@androidx.compose.runtime.Composable
private fun WelcomeDialog(store: com.synedex.catalog.TimbreStore, pickNew: () -> Unit) {
    // The safe cast yields null for every other status, which hides the dialog.
    val st: com.synedex.catalog.TimbreStatus.WelcomeNeeded? = store.state.collectAsState().value as? com.synedex.catalog.TimbreStatus.WelcomeNeeded
    if ((st == null)) return
    // Both callbacks are bound once per store instance, so they stay stable across recompositions.
    val toDismiss: () -> Unit = remember(store) {
        store::dismiss
    }
    val toCancel: () -> Unit = remember(store) {
        store::cancel
    }
    // An outside tap or back press runs cancel, the confirm button runs dismiss, and "Elegir otra"
    // runs pickNew.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = toCancel,
        title = { androidx.compose.material3.Text("Bienvenido al sonido de Oxe") },
        text = { androidx.compose.material3.Text("¿Qué timbre quieres ponerle a tu aparato la primera vez que habla contigo?") },
        confirmButton = { androidx.compose.material3.TextButton(onClick = { toDismiss.invoke() }) { androidx.compose.material3.Text("Carga la sugerida (Meow)") } },
        dismissButton = { androidx.compose.material3.TextButton(onClick = pickNew) { androidx.compose.material3.Text("Elegir otra") } }
    ) // end of AlertDialog
}
