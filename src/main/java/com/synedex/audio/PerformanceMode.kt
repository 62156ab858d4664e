/*
 * Three stream performance modes; StreamInfo defaults to NONE.
 */
package com.synedex.audio

enum class PerformanceMode {
    NONE,
    POWER_SAVING,
    LOW_LATENCY;

}
