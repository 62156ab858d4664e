package com.synedex.stage

/**
 * Packs a scene into its engine block. The part's SoundFont travels as a bound
 * slot index; an unbound part lands as disabled.
 */
object ScenePacker {
    fun pack(
        scene: PadScene,
        slotOf: (String) -> Int?,
    ): FloatArray {
        // Slots for parts the scene lacks stay all zero.
        val out = FloatArray(StageLayout.SCENE_FLOATS)
        // Each part fills its own 30-float run, so part 2 starts at index 60.
        scene.parts.forEachIndexed { i, part ->
            val base = i * StageLayout.PART_FLOATS
            // A part with no SoundFont, or one slotOf cannot bind, gets slot -1.
            val slot = part.soundFont?.let(slotOf) ?: -1
            out[base + 0] = slot.toFloat()
            out[base + 1] = part.bank.toFloat()
            out[base + 2] = part.program.toFloat()
            PartParam.entries.forEach { p ->
                out[base + StageLayout.PART_HEADER + p.nativeId] = part.nativeValue(p)
            }
            // This runs after the param loop so it overrides the part's own Enabled value.
            if (slot < 0) out[base + StageLayout.PART_HEADER + PartParam.Enabled.nativeId] = 0f
        }
        return out
    }
}
