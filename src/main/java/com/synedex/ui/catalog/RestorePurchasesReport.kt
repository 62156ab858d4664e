package com.synedex.ui.catalog

import androidx.compose.runtime.MutableState
import com.synedex.OxeApplication
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.restorePurchasesReport(app: OxeApplication, restoreMsg: MutableState<String?>, restoring: MutableState<Boolean>) {
    val r = runCatching { app.restorePurchases(true) }
    // A thrown failure becomes the shown message, so the flag below is still cleared.
    restoreMsg.value = r.fold({ it }, { "Nao restaurou: ${it.message}" })
    restoring.value = false
}
