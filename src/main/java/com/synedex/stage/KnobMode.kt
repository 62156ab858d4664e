package com.synedex.stage

/**
 * How MIDI knobs/faders drive a pad's volume. `nativeId` is the id passed to
 * the engine.
 */
enum class KnobMode(val nativeId: Int, val label: String, val hint: String) {
    /**
     * nativeId is sent to the engine; label and hint are display text only.
     */
    Jump(
        0, "Pular",
        "O volume vai na hora para a posicao do knob/fader.",
    ),
    Pickup(
        1, "Captura suave",
        "So assume quando passa pelo volume atual (sem saltos ao trocar de pad).",
    ),
    Incremental(
        2, "Knob sem fim",
        "Girar soma ou tira a partir do volume atual: sempre comeca de onde o fader do app esta (knobs que giram sem parar).",
    );

    /**
     * fromId falls back to Pickup, so an unknown id never throws.
     */
    companion object {
        /** Maps an id to a mode; an unknown id falls back to [Pickup]. */
        fun fromId(id: Int): KnobMode = entries.firstOrNull { it.nativeId == id } ?: Pickup
    }
}
