package com.synedex.ui.stage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.synedex.ui.recording.RecordBar
import com.synedex.ui.theme.OxeColors

/**
 * These labels read no state, so each lambda is built once and reused; the text can only change by
 * editing the entry itself.
 */
internal object ComposableSingletonsStageScreenKt {
  internal val `lambda$-356223134`: @Composable() (RowScope.() -> Unit) = {
    Text("INICIAR MOTOR")
  }

  internal val `lambda$665196404`: @Composable() (RowScope.() -> Unit) = {
    Text("OK")
  }

  internal val `lambda$1588247703`: @Composable() (RowScope.() -> Unit) = {
    Text("APAGAR", color = OxeColors.danger)
  }

  internal val `lambda$-1549187303`: @Composable() (RowScope.() -> Unit) = {
    Text("CANCELAR")
  }

  internal val `lambda$-644484321`: @Composable() () -> Unit = {
    Text("Os 16 pads deste banco serao apagados. Os SoundFonts continuam na biblioteca.")
  }

  internal val `lambda$-1866062748`: @Composable() () -> Unit = {
    Text("Novo banco")
  }

  internal val `lambda$-1000523429`: @Composable() () -> Unit = {
    Text("Renomear")
  }

  internal val `lambda$-366224420`: @Composable() () -> Unit = {
    Text("Duplicar")
  }

  /**
   * Shares the danger color with "APAGAR" so both delete actions look alike.
   */
  internal val `lambda$268074589`: @Composable() () -> Unit = {
    Text("Apagar", color = OxeColors.danger)
  }

  /**
   * With wrapping off and one line at 11 sp, the label stays on a single row and clips when space
   * is short instead of growing taller.
   */
  internal val `lambda$20841381`: @Composable() (RowScope.() -> Unit) = {
    Text("EFEITOS", fontSize = 11.sp, softWrap = false, maxLines = 1)
  }

  internal val `lambda$1791645608`: @Composable() (RowScope.() -> Unit) = {
    Text("FECHAR")
  }

  internal val `lambda$-1129213248`: @Composable() (RowScope.() -> Unit) = {
    Text("OK")
  }

  internal val `lambda$-267379646`: @Composable() (RowScope.() -> Unit) = {
    Text("CANCELAR")
  }

  internal val `lambda$271630362`: @Composable() (RowScope.() -> Unit) = {
    Text("FECHAR")
  }

  internal val `lambda$936583585`: @Composable() () -> Unit = {
    Text("Cor do pad")
  }

  internal val `lambda$-437898341`: @Composable() (RowScope.() -> Unit) = {
    Text("FECHAR")
  }

  internal val `lambda$1181967988`: @Composable() () -> Unit = {
    Text("Efeitos master")
  }

  internal val `lambda$639810313`: @Composable() (RowScope.() -> Unit) = {
    Text("TAP")
  }

  internal val `lambda$1189973959`: @Composable() (RowScope.() -> Unit) = {
    Text("/2")
  }

  internal val `lambda$58904688`: @Composable() (RowScope.() -> Unit) = {
    Text("x3/4")
  }

  internal val `lambda$772102607`: @Composable() (RowScope.() -> Unit) = {
    Text("x2")
  }

  internal val `lambda$225449892`: @Composable() (RowScope.() -> Unit) = {
    Text("ZERAR")
  }

  /**
   * Passes the slot's modifier through unchanged; the second RecordBar argument is always false
   * here.
   */
  internal val `lambda$-2143314090`: @Composable() (Modifier) -> Unit = { modifier: Modifier ->
    RecordBar(modifier, false)
  }

  // Slot content that draws nothing.
  internal val `lambda$-981797523`: @Composable() (Modifier) -> Unit = { _: Modifier ->
  }
}
