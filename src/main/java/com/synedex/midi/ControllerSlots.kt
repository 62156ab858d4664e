package com.synedex.midi

/**
 * One MIDI controller fills one position.
 *
 * A controller is remembered by its name and, when reported, its serial, so two
 * identical units each keep their own position.
 *
 * A position is never given to two controllers.
 */
class ControllerSlots(
    private val load: () -> Map<String, Int>,
    private val save: (Map<String, Int>) -> Unit,
) {
    /** Key (name plus serial) to position (1..[MAX]); absent means no position. */
    private var slots: Map<String, Int> = load().filterValues { it in 1..MAX }

    /** 0 when this controller has not been attributed a position. */
    fun slotOf(key: String): Int = slots[key] ?: 0

    /**
     * Attributes [key] to a position, moving it if needed. An existing holder of
     * that position loses it, so the 1:1 mapping holds. 0 releases the position.
     */
    fun assign(key: String, slot: Int) {
        // Out-of-range input is clamped: 7 becomes 4, and -1 becomes 0, which releases the
        // position.
        val s = slot.coerceIn(0, MAX)
        // Removes key's old position and whoever holds s, then adds key at s.
        slots = slots.filterKeys { it != key }.filterValues { it != s } +
                if (s > 0) mapOf(key to s) else emptyMap()
        save(slots)
    }

    /**
     * Maps each connected controller (id to key) to its position.
     *
     * A controller without a position is left out.
     */
    fun resolve(connected: Map<Int, String>): Map<Int, Int> =
        connected.mapValues { (_, key) -> slotOf(key) }
            .filterValues { it > 0 }

    companion object {
        /** Highest position. */
        const val MAX = 4

        /**
         * The persistence key: the name, plus the serial when one is reported,
         * because two identical controllers share their name.
         */
        fun key(name: String, serial: String?): String =
            if (serial.isNullOrBlank()) name.trim() else "${name.trim()}#${serial.trim()}"
    }
}
