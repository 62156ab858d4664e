package com.synedex.ui.midi

private const val HOLD_NS = 300_000_000L

/**
 * Segura a cor do LED por [HOLD_NS] após a última vez que o bit foi visto no bitmask.
 *
 * Não exposto publicamente.
 */
private class LedHold {

    private val lastSeen = LongArray(16)

    /** Recebe o [mask] atual e retorna o bitmask estendido com o hold. */
    fun update(mask: Int, nowNs: Long): Int {
        var out = 0
        for (slot in 0 until 16) {
            val bit = 1 shl slot
            if ((mask and bit) != 0) lastSeen[slot] = nowNs
            val seen = lastSeen[slot]
            // A zero timestamp means never seen. A bit last seen at 1.0 s stays set until just
            // before 1.3 s.
            if (seen != 0L && nowNs - seen < HOLD_NS) out = out or bit
        }
        return out
    }
}
