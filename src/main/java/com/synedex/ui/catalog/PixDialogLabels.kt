package com.synedex.ui.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static text contents for the buttons and text fields of the Pix dialog.
@Suppress("ktlint")
object PixDialogLabels {
  internal val `lambda$1602006054`: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val `lambda$1146782978`: @Composable RowScope.() -> Unit = {
    Text("COPIAR PIX COPIA E COLA")
  }

  /**
   * Typed without RowScope, so it fits a text field's label slot rather than a button's content.
   */
  internal val `lambda$_1268732424`: @Composable () -> Unit = {
    Text("Seu e-mail (para o recibo do Mercado Pago)")
  }
}
