package com.synedex.ui.setlist

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consomme la totalité des événements de pointeur.
private val LockOverlayPointerHandler =
    PointerInputEventHandler {
        awaitPointerEventScope {
            // Never exits by itself; it ends only when the pointer input coroutine is cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
