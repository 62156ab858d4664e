package com.synedex.catalog

import com.synedex.stage.PadScene
import com.synedex.stage.PartConfig
import com.synedex.stage.StageLayout

/**
 * Traduit un kit en pads prêts à charger.
 */
object KitPlanner {
    /**
     * Pad i du kit → pad i (16 pads) ; au plus 4 parties par pad, valeurs bornées. Un pad absent
     * ou sans partie résolue par [key] reste vide.
     */
    fun pads(kit: TimbreKit, key: (String) -> String?): List<PadScene> {
        fun scene(kp: KitPad?): PadScene {
            if (kp == null) return PadScene()
            val parts = kp.parts.take(StageLayout.PARTS).mapNotNull { p ->
                val fn = key(p.item) ?: return@mapNotNull null
                PartConfig(enabled = true, soundFont = fn,
                    bank = p.bank.coerceIn(0, 16383),
                    program = p.program.coerceIn(0, 127), presetName = p.preset,
                    volume = p.volume.coerceIn(0f, 1f), lowKey = p.lowKey.coerceIn(0, 127),
                    highKey = p.highKey.coerceIn(0, 127))
            }
            if (parts.isEmpty()) return PadScene()
            var s = PadScene(kp.name.take(40), kp.color)
            parts.forEachIndexed { i, cfg -> s = s.withPart(i, cfg) }
            return s
        }
        return List(StageLayout.PADS) { i -> scene(kit.pads.getOrNull(i)) }
    }
}
