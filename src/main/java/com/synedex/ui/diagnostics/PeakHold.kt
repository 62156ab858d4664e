package com.synedex.ui.diagnostics

/**
 * Segura o pico por 1,5 s; depois cai no maximo 3 dB a cada chamada.
 */
private class PeakHold {
    private var valueDb = -96f
    private var sinceNanos = 0L

    fun update(db: Float, nowNanos: Long): Float {
        if (db >= valueDb) {
            valueDb = db
            sinceNanos = nowNanos
        } else if (nowNanos - sinceNanos > 1_500_000_000L) {
            valueDb = maxOf(db, valueDb - 3f)
        }
        return valueDb
    }
}
