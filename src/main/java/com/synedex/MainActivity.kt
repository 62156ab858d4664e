package com.synedex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synedex.ui.MainScreen
import com.synedex.ui.theme.OxeTheme

/** The app's only activity: the five sections of MainScreen, edge to edge. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Starts the engine when it was on last time (once per process).
        (application as OxeApplication).autoStartEngine()
        // The surface gives text without its own colour the theme's colour on the dark background.
        setContent { OxeTheme { Surface(color = MaterialTheme.colorScheme.background) { MainScreen() } } }
    }
}
