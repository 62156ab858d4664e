package com.synedex.ui.recording

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.synedex.ui.theme.OxeColors

/** Textos fixos dos botões e diálogos da barra de gravação. */
public object ComposableSingletonsRecordBarKt {
  /**
   * Takes no RowScope receiver, unlike the button labels below.
   */
  internal val lambda_1017504721: @Composable () -> Unit = @Composable {
    Text("Gravacoes")
  }

  internal val lambda_1718971133: @Composable RowScope.() -> Unit = @Composable {
    Text("OK")
  }

  internal val lambda_2087944970: @Composable () -> Unit = @Composable {
    // Shown before deleting: the file leaves the device, so exporting first keeps a copy.
    Text("O arquivo sai do aparelho. Exporte antes se quiser guardar.")
  }

  /**
   * The danger color sets the irreversible action apart from CANCELAR.
   */
  internal val lambda_1472885993: @Composable RowScope.() -> Unit = @Composable {
    Text("APAGAR", color = OxeColors.danger)
  }

  internal val lambda_710874300: @Composable RowScope.() -> Unit = @Composable {
    Text("CANCELAR")
  }

  internal val lambda_1178132534: @Composable RowScope.() -> Unit = @Composable {
    Text("EXPORTAR")
  }

  internal val lambda_832468394: @Composable RowScope.() -> Unit = @Composable {
    Text("FECHAR")
  }

  internal val lambda_1549644771: @Composable RowScope.() -> Unit = @Composable {
    Text("GRAVACOES")
  }

  internal val lambda_1618106242: @Composable RowScope.() -> Unit = @Composable {
    Text("APAGAR", color = OxeColors.danger)
  }
}
