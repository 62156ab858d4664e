/*
 * Holds three fixed Spanish labels as composable lambdas whose RowScope receiver matches the
 * content slot of Material 3 buttons.
 */
package com.synedex.ui.midi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MidiSetupScreenLabels {
    /**
     * Each lambda is built once, when the object initializes, and the same instance is returned on
     * every read.
     */
    val startEngineLabel: @Composable RowScope.() -> Unit = {
        Text("INICIAR MOTOR")
    }

    val disconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Desconectar")
    }

    val connectLabel: @Composable RowScope.() -> Unit = {
        Text("Conectar")
    }
}
