/*
 * Holds fixed Compose content lambdas for the library screen's labels, as vals so each caller
 * reuses the same lambda instance on every recomposition. Those with a RowScope receiver match
 * row-scoped content slots such as button bodies, and the rest are plain composable functions.
 * Nothing here keeps state, so they can be used in any order.
 */
package com.synedex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.synedex.ui.theme.OxeColors

// Shared composable content (button labels, placeholders, menu items) used by the library screen.
object LibraryScreenLabels {

    /**
     * maxLines = 1 keeps these three longer labels on one line in narrow buttons, so extra text is
     * cut off instead of wrapping.
     */
    internal val `lambda$301809975`: @Composable RowScope.() -> Unit = {
        Text("+ PASTA", maxLines = 1)
    }

    internal val `lambda$1235158272`: @Composable RowScope.() -> Unit = {
        Text("+ ARQUIVO", maxLines = 1)
    }

    internal val `lambda$1064942494`: @Composable RowScope.() -> Unit = {
        Text("BAIXAR TIMBRES GRATIS", maxLines = 1)
    }

    internal val `lambda$1234028333`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    /**
     * Having no RowScope receiver, this placeholder and the three menu entries below fit slots
     * typed as plain composable functions.
     */
    internal val `lambda$172349025`: @Composable () -> Unit = {
        Text("Buscar instrumento")
    }

    internal val `lambda$1961972219`: @Composable RowScope.() -> Unit = {
        Text("FECHAR")
    }

    /**
     * Destructive actions, here and in the "Remover" menu item, use OxeColors.danger to stand
     * apart from neutral ones.
     */
    internal val `lambda$1786876531`: @Composable RowScope.() -> Unit = {
        Text("REMOVER", color = OxeColors.danger)
    }

    internal val `lambda$1097045041`: @Composable RowScope.() -> Unit = {
        Text("CANCELAR")
    }

    /**
     * The single ellipsis glyph is set to 22 sp so the icon-only label stays large enough to see
     * and tap.
     */
    internal val `lambda$1439735379`: @Composable RowScope.() -> Unit = {
        Text("⋮", fontSize = 22.sp)
    }

    internal val `lambda$1367978219`: @Composable () -> Unit = {
        Text("Categoria...")
    }

    internal val `lambda$_107256912`: @Composable () -> Unit = {
        Text("Envelope...")
    }

    internal val `lambda$_28048269`: @Composable () -> Unit = {
        Text("Remover", color = OxeColors.danger)
    }

    internal val `lambda$_570246576`: @Composable RowScope.() -> Unit = {
        Text("PRONTO")
    }

    internal val `lambda$876334290`: @Composable RowScope.() -> Unit = {
        Text("PADRAO")
    }
}
