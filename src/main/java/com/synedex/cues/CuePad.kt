package com.synedex.cues

import com.synedex.sampler.SamplerEnvelope
import com.synedex.sampler.SamplerMapping
import com.synedex.sampler.SamplerZone

// Um pad do disparador de audio.
data class CuePad(
    val name: String = "",
    // Arquivo do som; null deixa o pad vazio.
    val file: String? = null,
    val mode: CueMode = CueMode.OneShot,
    val levelDb: Float = 0f,
    val output: CueOutput = CueOutput.Main,
) {
    val isEmpty: Boolean get() = file == null

    companion object {
        const val NATIVE_SLOT = 100
        const val COUNT = 8
        const val BASE_KEY = 60

        const val MIN_DB = -30f
        const val MAX_DB = 6f

        // Nome seguro para arquivo, com "audio" quando nada sobra.
        fun safeName(name: String): String =
            name
                .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
                .trim()
                .ifBlank { "audio" }
                .take(60)

        // Cada pad com arquivo vira uma zona de uma tecla a partir de
        // BASE_KEY; pads vazios ficam de fora.
        fun mapping(pads: List<CuePad>): SamplerMapping = SamplerMapping(
            name = "Pads de audio",
            zones = pads.mapIndexedNotNull { index, pad ->
                val file = pad.file ?: return@mapIndexedNotNull null
                val key = BASE_KEY + index
                SamplerZone(
                    file = file,
                    lowKey = key,
                    highKey = key,
                    rootKey = key,
                    gainDb = pad.levelDb.coerceIn(MIN_DB, MAX_DB),
                    // So o modo Repetir toca em loop.
                    loopMode = if (pad.mode == CueMode.Loop) 1 else -1,
                    keytrack = false,
                    oneShot = pad.mode != CueMode.Loop,
                )
            },
            envelope = SamplerEnvelope(
                attackMs = 1f,
                decayMs = 400f,
                sustain = 1f,
                releaseMs = 40f,
                velocitySens = 0f,
            ),
        )
    }
}
