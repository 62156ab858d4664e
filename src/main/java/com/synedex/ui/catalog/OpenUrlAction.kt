package com.synedex.ui.catalog

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.FlowRowScope

/** Abre a URL fora do app; uma falha ao abrir volta no Result. */
private fun FlowRowScope.openUrl(context: Context, url: String): Result<Unit> = runCatching {
    // No matching activity throws here, which runCatching returns as a failure.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
