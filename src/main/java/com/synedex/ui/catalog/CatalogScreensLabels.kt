/*
 * Holds fixed Portuguese captions as singleton composable lambdas, created once and shared by
 * every caller. The RowScope ones match Material3 button content slots, and the receiver-less ones
 * match slots such as a text field label.
 */
package com.synedex.ui.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static text contents for the buttons and text fields of the catalog screens.
@Suppress("ktlint")
object CatalogScreensLabels {
  /**
   * Because the receiver is RowScope, this can be passed directly as a button's trailing content
   * lambda, and the Text inside lays out as a single row child.
   */
  internal val `lambda$75554307`: @Composable RowScope.() -> Unit = {
    Text("CANCELAR")
  }

  internal val `lambda$_2134784415`: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val `lambda$_1058231006`: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val `lambda$_1435837187`: @Composable RowScope.() -> Unit = {
    Text("TENHO UM CODIGO")
  }

  internal val `lambda$445951732`: @Composable RowScope.() -> Unit = {
    Text("FECHAR")
  }

  internal val `lambda$2092555828`: @Composable RowScope.() -> Unit = {
    Text("RESTAURAR COMPRAS")
  }

  internal val `lambda$1265878937`: @Composable RowScope.() -> Unit = {
    Text("BAIXAR KIT E CRIAR O BANCO")
  }

  internal val `lambda$64428097`: @Composable RowScope.() -> Unit = {
    Text("BAIXAR")
  }

  /**
   * The visible wording lives only in the literal. Renaming the property changes no text, while
   * editing the literal changes every screen that passes it.
   */
  internal val pixButtonLabel: @Composable RowScope.() -> Unit = {
    Text("COMPRAR COM PIX")
  }

  internal val otherWayLabel: @Composable RowScope.() -> Unit = {
    Text("OUTRA FORMA")
  }

  internal val fallbackLabel: @Composable RowScope.() -> Unit = {
    Text("COMPRAR")
  }

  internal val codeLabel: @Composable RowScope.() -> Unit = {
    Text("TENHO O CODIGO")
  }

  internal val `lambda$1733941979`: @Composable RowScope.() -> Unit = {
    Text("JA TENHO MEUS TIMBRES (IMPORTAR)")
  }

  internal val `lambda$1703005606`: @Composable RowScope.() -> Unit = {
    Text("PULAR")
  }

  internal val `lambda$18065602`: @Composable RowScope.() -> Unit = {
    Text("PROXIMO")
  }

  internal val `lambda$769213410`: @Composable RowScope.() -> Unit = {
    Text("COMECAR")
  }

  internal val `lambda$_1726040802`: @Composable RowScope.() -> Unit = {
    Text("LIBERAR")
  }

  internal val `lambda$_620370707`: @Composable RowScope.() -> Unit = {
    Text("CANCELAR")
  }

  /**
   * Without a RowScope receiver, this type cannot go into a button content slot. It fits
   * parameters typed as a plain composable, such as a text field label.
   */
  internal val `lambda$_306514894`: @Composable () -> Unit = {
    Text("Codigo do pacote")
  }

  internal val `lambda$1298768842`: @Composable RowScope.() -> Unit = {
    Text("COPIAR")
  }

  internal val `lambda$_364877181`: @Composable () -> Unit = {
    Text("Codigo recebido")
  }
}
