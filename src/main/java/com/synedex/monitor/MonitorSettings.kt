package com.synedex.monitor

import com.synedex.audio.OutputDevice
import kotlin.ranges.coerceIn

/**
 * Estado do monitoramento.
 */
data class MonitorSettings(
    val mode: MonitorMode = MonitorMode.Off,
    val level: Float = 1f,
    val mixSend: Float = 0f,
    val trackToMonitor: Boolean = false,
) {
    /**
     * Level is kept in 0..2 and mixSend in 0..1. For example, level 3.5 becomes 2 and mixSend -0.2
     * becomes 0.
     */
    fun sanitized(): MonitorSettings = copy(
        level = level.coerceIn(0f, 2f),
        mixSend = mixSend.coerceIn(0f, 1f),
    )

    companion object {
        /**
         * Canais de saída que a engine deve abrir para este modo/dispositivo.
         * Retornos separados exigem 4 saídas físicas; sem elas, tudo sai em estéreo
         * pela caixa.
         */
        fun channelsFor(mode: MonitorMode, device: OutputDevice?): Int {
            val routing4 = mode == MonitorMode.FourOut
            // With no device, 2 channels are assumed, so FourOut then yields 2.
            val hasFour = (device?.maxChannels ?: 2) >= 4
            return if (routing4 && hasFour) 4 else 2
        }
    }
}
