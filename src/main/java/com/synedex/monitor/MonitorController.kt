package com.synedex.monitor

import android.content.Context
import android.content.SharedPreferences
import com.synedex.audio.AudioOutputDevices
import com.synedex.audio.OutputDevice
import com.synedex.audio.OxeAudioEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Config editável do monitoramento. Este controlador persiste a config, aplica os
 * params de monitoramento na engine e ajusta os canais de saída conforme o modo e
 * o dispositivo (4 saídas no modo 4-saídas quando a interface as tiver; senão 2).
 */
class MonitorController(
    context: Context,
    private val engine: OxeAudioEngine,
    private val outputs: AudioOutputDevices,
    private val scope: CoroutineScope,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("monitor", Context.MODE_PRIVATE)

    /**
     * Mode is restored by its enum name, and a missing or unknown name falls back to Off. Stored
     * values are clamped by sanitized().
     */
    private val _settings = MutableStateFlow(
        MonitorSettings(
            mode = MonitorMode.entries.firstOrNull { it.name == prefs.getString(KEY_MODE, null) }
                ?: MonitorMode.Off,
            level = prefs.getFloat(KEY_LEVEL, 1f),
            mixSend = prefs.getFloat(KEY_MIX, 0f),
            trackToMonitor = prefs.getBoolean(KEY_TRACK, false),
        ).sanitized(),
    )
    val settings: StateFlow<MonitorSettings> = _settings.asStateFlow()

    init {
        // Aplica tudo na engine e (re)ajusta os canais conforme modo x dispositivo.
        apply(_settings.value)
        // Re-evaluates the channel count whenever the settings, the device list or the engine
        // settings change.
        scope.launch {
            combine(_settings, outputs.devices, engine.settings) { s, devs, es -> Triple(s, devs, es) }
                .collect { (s, devs, es) ->
                    val device = outputDevice(devs, es.deviceId)
                    // FourOut gets 4 channels only if the device has them. Otherwise it gets 2.
                    val want = MonitorSettings.channelsFor(s.mode, device)
                    // Writes only when the count differs, so an emission that already matches
                    // causes no applySettings.
                    if (es.outputChannels != want) {
                        engine.applySettings(es.copy(outputChannels = want))
                    }
                }
        }
    }

    /**
     * Clamps first, so state, engine and prefs all get the same values. Prefs are written last
     * with the async apply().
     */
    fun set(value: MonitorSettings) {
        val v = value.sanitized()
        _settings.value = v
        apply(v)
        prefs.edit()
            .putString(KEY_MODE, v.mode.name)
            .putFloat(KEY_LEVEL, v.level)
            .putFloat(KEY_MIX, v.mixSend)
            .putBoolean(KEY_TRACK, v.trackToMonitor)
            .apply()
    }

    /** Interface de áudio atual. */
    fun currentDevice(): OutputDevice? =
        outputDevice(outputs.devices.value, engine.settings.value.deviceId)

    // Dispositivo escolhido pelo id; com id 0, a primeira interface USB.
    private fun outputDevice(devs: List<OutputDevice>, deviceId: Int): OutputDevice? =
        if (deviceId != 0) devs.firstOrNull { it.id == deviceId }
        else devs.firstOrNull { it.isUsb }

    /**
     * Every value is sent as a float. Mode goes as its id and trackToMonitor as 1 or 0.
     */
    private fun apply(s: MonitorSettings) {
        engine.setMonitorParam(PARAM_MODE, s.mode.id.toFloat())
        engine.setMonitorParam(PARAM_LEVEL, s.level)
        engine.setMonitorParam(PARAM_MIX, s.mixSend)
        engine.setMonitorParam(PARAM_TRACK, if (s.trackToMonitor) 1f else 0f)
    }

    companion object {
        // Índices de parâmetro de monitoramento da engine.
        const val PARAM_MODE = 0
        const val PARAM_LEVEL = 1
        const val PARAM_MIX = 2
        const val PARAM_TRACK = 3
        const val PARAM_CUE_OUTPUT = 4

        /**
         * These keys name the stored values, so renaming one drops the saved config back to its
         * default.
         */
        private const val KEY_MODE = "mode"
        private const val KEY_LEVEL = "level"
        private const val KEY_MIX = "mix_send"
        private const val KEY_TRACK = "track_to_monitor"
    }
}
