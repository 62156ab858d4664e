package com.synedex.ui.stage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.synedex.ui.theme.OxeColors

/**
 * Each entry captures no state, so it is built once and every caller gets the same instance; a
 * slot receiving it sees an unchanged reference on each recomposition.
 */
internal object ComposableSingletonsPartEditorKt {
  /**
   * The destructive action is the only label in this file drawn in the danger color.
   */
  internal val `lambda$-1349316061`: @Composable() (RowScope.() -> Unit) = {
    Text("REMOVER", color = OxeColors.danger)
  }

  internal val `lambda$787014331`: @Composable() (RowScope.() -> Unit) = {
    Text("PRONTO")
  }

  internal val `lambda$-1262129422`: @Composable() (ColumnScope.() -> Unit) = {
    Text("SOM")
  }

  internal val `lambda$1230504681`: @Composable() (ColumnScope.() -> Unit) = {
    Text("MIX / EQ")
  }

  internal val `lambda$-574998614`: @Composable() (ColumnScope.() -> Unit) = {
    Text("EFEITOS")
  }

  internal val `lambda$1914465387`: @Composable() (ColumnScope.() -> Unit) = {
    Text("TECLADO")
  }

  internal val `lambda$7926827`: @Composable() () -> Unit = {
    Text("Buscar preset")
  }

  internal val `lambda$-4306837`: @Composable() (RowScope.() -> Unit) = {
    Text("ZERAR EQ")
  }

  internal val `lambda$-711473987`: @Composable() (RowScope.() -> Unit) = {
    Text("ZERAR AFINACAO")
  }

  /**
   * This "-" and "+" pair is separate from the pair below, though both render the same text.
   */
  internal val `lambda$1878272355`: @Composable() (RowScope.() -> Unit) = {
    Text("-")
  }

  internal val `lambda$339042700`: @Composable() (RowScope.() -> Unit) = {
    Text("+")
  }

  internal val `lambda$508186475`: @Composable() (RowScope.() -> Unit) = {
    Text("ULTIMA NOTA")
  }

  internal val `lambda$62091250`: @Composable() (RowScope.() -> Unit) = {
    Text("-")
  }

  internal val `lambda$-1668857381`: @Composable() (RowScope.() -> Unit) = {
    Text("+")
  }
}
