package com.synedex.cues

// Como cada pad responde ao toque e ao soltar.
enum class CueMode(val nativeId: Int, val label: String) {
    OneShot(0, ""),
    Toggle(1, "Liga / desliga"),
    Loop(2, "Repetir"),
}
