/*
 * Keeps the diagnostics screen's fixed button labels and dialog texts as composables created once
 * and shared through this object. RowScope values serve as row-laid content such as button labels.
 * Receiverless values fill plain slots such as a dialog title or body. The texts cover confirming
 * a backup restore or import, starting and stopping a test, exporting, checking again and closing.
 */
package com.synedex.ui.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.synedex.ui.theme.OxeColors

object ComposableSingletonsShowDiagnostics {
    /**
     * This value and lambda_1874156510 show the same CANCELAR text but are separate instances, so
     * either can be edited without affecting the other.
     */
    internal val lambda1920125955: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "CANCELAR"
                )
            }
    /**
     * The warn color sets this restore label apart from lambda_834588083, which shows the same
     * word in the default color.
     */
    internal val lambda1772218016: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "RESTAURAR",
                    color = OxeColors.warn
                )
            }
    internal val lambda_1874156510: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "CANCELAR"
                )
            }
    internal val lambda1404062311: @Composable () -> Unit =
            {
                Text(
                    text = "Restaurar este backup?"
                )
            }
    /**
     * Body of the restore confirmation: banks, pads and setlists go back to the backup's state,
     * the current state is saved first, and the app restarts. The leading space of the second
     * literal keeps the joined sentences apart.
     */
    internal val lambda_419124952: @Composable () -> Unit =
            {
                Text(
                    text = "Bancos, pads e setlists voltam a como estavam nesse dia." +
                        " O estado atual e guardado antes. O app reinicia."
                )
            }
    internal val lambda16485873: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "PARAR TESTE"
                )
            }
    internal val lambda_2119174930: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "EXPORTAR"
                )
            }
    /**
     * This label is drawn in the warn color like the restore confirmation, and its text states
     * that the import also restarts the app.
     */
    internal val lambda_408854587: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "IMPORTAR E REINICIAR",
                    color = OxeColors.warn
                )
            }
    internal val lambda104300062: @Composable () -> Unit =
            {
                Text(
                    text = "Importar este backup?"
                )
            }
    internal val lambda337971467: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "IMPORTAR"
                )
            }
    internal val lambda_754462342: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "INICIAR TESTE"
                )
            }
    internal val lambda_834588083: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "RESTAURAR"
                )
            }
    internal val lambda_215622391: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "EXPORTAR TUDO"
                )
            }
    internal val lambda267732002: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "VERIFICAR DE NOVO"
                )
            }
    internal val lambda_1377502484: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "FECHAR"
                )
            }
}
