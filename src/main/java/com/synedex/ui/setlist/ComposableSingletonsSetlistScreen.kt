package com.synedex.ui.setlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.synedex.ui.theme.OxeColors

/**
 * Values are created once, on first access, and capture no state, so screens can share them across
 * recompositions.
 */
internal object ComposableSingletonsSetlistScreen {
    val lambda_1: @Composable () -> Unit = {
        Text(text = "Nova setlist")
    }

    val lambda_2: @Composable () -> Unit = {
        Text(text = "Importar arquivo...")
    }

    val lambda_3: @Composable () -> Unit = {
        Text(text = "Renomear")
    }

    val lambda_4: @Composable () -> Unit = {
        Text(text = "Duplicar")
    }

    val lambda_5: @Composable () -> Unit = {
        Text(text = "Exportar arquivo...")
    }

    /**
     * The danger colour marks the destructive entry; the APAGAR and REMOVER buttons below use the
     * same colour.
     */
    val lambda_6: @Composable () -> Unit = {
        Text(
            text = "Apagar",
            color = OxeColors.danger,
        )
    }

    val lambda_9: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u25B6  AO VIVO",
            fontWeight = FontWeight.Companion.Bold,
        )
    }

    val lambda_10: @Composable RowScope.() -> Unit = {
        Text(text = "NOVA SETLIST")
    }

    val lambda_11: @Composable RowScope.() -> Unit = {
        Text(text = "+ MUSICA")
    }

    /**
     * This pair and the ones at lambda_20/21 and lambda_33/34 are separate values with identical
     * text; renaming one button leaves the others as they are.
     */
    val lambda_13: @Composable RowScope.() -> Unit = {
        Text(
            text = "APAGAR",
            color = OxeColors.danger,
        )
    }

    val lambda_14: @Composable RowScope.() -> Unit = {
        Text(text = "CANCELAR")
    }

    /**
     * This text says the songs are deleted while banks and pads stay; it must match what the
     * delete action really removes.
     */
    val lambda_15: @Composable () -> Unit = {
        Text(text = "As musicas desta setlist sao apagadas. Os bancos e pads continuam.")
    }

    val lambda_17: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    val lambda_18: @Composable RowScope.() -> Unit = {
        Text(text = "\u25B2")
    }

    val lambda_19: @Composable RowScope.() -> Unit = {
        Text(text = "\u25BC")
    }

    val lambda_20: @Composable RowScope.() -> Unit = {
        Text(
            text = "APAGAR",
            color = OxeColors.danger,
        )
    }

    val lambda_21: @Composable RowScope.() -> Unit = {
        Text(text = "CANCELAR")
    }

    val lambda_22: @Composable RowScope.() -> Unit = {
        Text(text = "SALVAR")
    }

    val lambda_23: @Composable () -> Unit = {
        Text(text = "Nome da musica")
    }

    val lambda_24: @Composable RowScope.() -> Unit = {
        Text(text = "-OIT")
    }

    val lambda_25: @Composable RowScope.() -> Unit = {
        Text(text = "-1")
    }

    val lambda_26: @Composable RowScope.() -> Unit = {
        Text(text = "+1")
    }

    val lambda_27: @Composable RowScope.() -> Unit = {
        Text(text = "+OIT")
    }

    val lambda_28: @Composable RowScope.() -> Unit = {
        Text(text = "ZERAR")
    }

    val lambda_29: @Composable () -> Unit = {
        Text(text = "BPM (ajusta o delay)")
    }

    val lambda_30: @Composable () -> Unit = {
        Text(text = "Tom (ex.: G, Bbm)")
    }

    val lambda_31: @Composable RowScope.() -> Unit = {
        Text(
            text = "REMOVER",
            color = OxeColors.danger,
        )
    }

    val lambda_32: @Composable () -> Unit = {
        Text(text = "Anotacoes (aparecem no palco)")
    }

    val lambda_33: @Composable RowScope.() -> Unit = {
        Text(
            text = "APAGAR",
            color = OxeColors.danger,
        )
    }

    val lambda_34: @Composable RowScope.() -> Unit = {
        Text(text = "CANCELAR")
    }
}
