/*
 * Keeps the demo card's fixed texts as composables created once and shared through this object.
 * They are button labels for copying, activating, restoring purchases and checking for updates,
 * plus one heading. Each value only emits a Text, so changing the wording here changes every place
 * that passes it.
 */
package com.synedex.ui.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDemoCard {
    internal val lambda_332964098: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "COPIAR"
                )
            }
    /**
     * Unlike its neighbours, this value has no RowScope receiver, so it fits a plain composable
     * slot such as a field label.
     */
    internal val lambda_702673222: @Composable () -> Unit =
            {
                Text(
                    text = "Codigo de ativacao"
                )
            }
    internal val lambda_450767580: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "ATIVAR"
                )
            }
    internal val lambda2024096354: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "JA COMPREI: RESTAURAR COMPRAS"
                )
            }
    internal val lambda1452289429: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "VERIFICAR ATUALIZACAO"
                )
            }
}
