package com.synedex.sampler

/**
 * Construction zones keytrack + vélocité + round-robin depuis les samples d'un
 * dossier d'instrument. Logique pure :
 *
 * - clé = `name.note ?: wavRoot` ; sans clé → ignoré.
 * - `lowKey`/`highKey` = partition code midi (mitoyen entre notes voisines).
 * - vélocité : les valeurs distinctes se partagent 1..127.
 * - un groupe de zones par (vélocité, RR, release).
 */
object SamplerMappingBuilder {

    /** Un sample : fichier, infos parsées de son nom, note racine du WAV (facultative). */
    data class Input(val file: String, val name: SampleNameInfo, val wavRoot: Int?)

    const val MULTI_LAYER_VELOCITY_SENS = 0.3f

    fun build(instrumentName: String, inputs: List<Input>): SamplerMapping {
        val keyOf = { i: Input -> i.name.note ?: i.wavRoot }
        val mappable = inputs.filter { keyOf(it) != null }
        val ignored = inputs.filter { keyOf(it) == null }.map { it.file }

        val velList = mappable.mapNotNull { it.name.velocity }.distinct().sorted()
        val velIsMidi = mappable.any { it.name.velocityIsMidi }
        // Partage l'espace vélocité 1..127 entre couches ; 127 pour la dernière.
        fun velRange(v: Int?): IntRange = when {
            // A missing velocity or a single layer covers the full range.
            v == null || velList.size <= 1 -> 1..127
            velIsMidi -> {
                val i = velList.indexOf(v)
                // Each MIDI value is its layer's top, e.g. [64, 100] gives 1..64 and 65..127.
                val lo = if (i == 0) 1 else velList[i - 1] + 1
                val hi = if (i == velList.lastIndex) 127 else v
                lo..hi
            }
            else -> {
                val i = velList.indexOf(v)
                val n = velList.size
                // Non-MIDI values only rank the layers: 126 steps split evenly, e.g. n=3 gives
                // 1..43, 44..85, 86..127.
                val lo = 1 + i * 126 / n + (if (i == 0) 0 else 1)
                val hi = if (i == n - 1) 127 else 1 + (i + 1) * 126 / n
                lo..hi
            }
        }

        // Un groupe par (vélocité, RR, release). Zones keytrack partitionnées.
        val groups = mappable.groupBy { Triple(it.name.velocity, it.name.rr, it.name.release) }
        val zones = ArrayList<SamplerZone>()
        for ((gk, members) in groups) {
            val (v, rr, rel) = gk
            // Inputs sharing a root key in one group keep only the first; the others are dropped
            // without being listed as ignored.
            val sorted = members.map { it to keyOf(it)!! }.sortedBy { it.second }.distinctBy { it.second }
            val vr = velRange(v)
            for (i in sorted.indices) {
                val (inp, rt) = sorted[i]
                // Zones split halfway between neighbouring roots, e.g. roots 60 and 64 give ..62
                // and 63...; the outer zones reach 0 and 127.
                val lowKey = if (i == 0) 0 else (sorted[i - 1].second + rt) / 2 + 1
                val highKey = if (i == sorted.lastIndex) 127 else (rt + sorted[i + 1].second) / 2
                zones.add(
                    SamplerZone(
                        file = inp.file, lowKey = lowKey, highKey = highKey,
                        lowVel = vr.first, highVel = vr.last,
                        rootKey = rt, rrIndex = rr ?: 0, release = rel,
                    )
                )
            }
        }

        // Compacte rrIndex (1,3 → 1,2). Ordre canonique : release, vélocité, RR, code midi.
        val distinctRR = zones.map { it.rrIndex }.filter { it > 0 }.distinct().sorted()
        // Renumbering is global across groups; zero stays zero, meaning no round-robin.
        val reindexed = zones.map { z ->
            if (z.rrIndex > 0) z.copy(rrIndex = distinctRR.indexOf(z.rrIndex) + 1) else z
        }
        val sortedZ = reindexed.sortedWith(
            compareBy<SamplerZone>({ it.release }, { it.lowVel }, { it.rrIndex }, { it.lowKey })
        )

        // Sensitivity is set only when several velocity layers exist.
        val envelope = SamplerEnvelope(
            velocitySens = if (velList.size > 1) MULTI_LAYER_VELOCITY_SENS else SamplerEnvelope().velocitySens
        )
        return SamplerMapping(
            instrumentName,
            sortedZ,
            envelope,
            ignored,
        )
    }
}
