package com.synedex.audio

/** Canal de sortie du signal de test ; nativeValue est la valeur transmise au moteur. */
enum class ToneChannelMode(val nativeValue: Int) {
    BOTH(0),
    LEFT(1),
    RIGHT(2)
}
