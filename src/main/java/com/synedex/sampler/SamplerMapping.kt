/*
 * Holds a sample pack's zones, its envelopes and metadata, and works out summary values such as
 * the number of velocity layers and the key ranges. Every derived property is recomputed from
 * `zones` on each access. `nativeZones` flattens the zones into a file table plus parallel int and
 * float arrays for the engine. `serialize` writes tab-separated lines that `parse` reads back into
 * an equal mapping.
 */
package com.synedex.sampler

/**
 * Classement des samples d'un pack en zones : plage de touches × couches de
 * vélocité, avec round robin (plusieurs samples sur une même cellule).
 * Pur : pas d'E/S.
 */
data class SamplerMapping(
    val name: String,
    val zones: List<SamplerZone>,
    val envelope: SamplerEnvelope = SamplerEnvelope(),
    val unmapped: List<String> = emptyList(),
    val format: String = "WAV",
    val fingerprint: String = "",
    /** Réglage par défaut de l'instrument. Absent → dérivé du format
     *  ([factoryEnvelope]). */
    val defaultEnvelope: SamplerEnvelope? = null
) {
    /** Réglage par défaut : [defaultEnvelope] s'il existe, sinon dérivé du format. */
    val factoryEnvelope: SamplerEnvelope
        get() = defaultEnvelope ?: SamplerEnvelope(
            // WAV multi-vélocité : sensibilité à la vélocité fixée à 0.3.
            velocitySens = if (format == "WAV" && velocityLayers > 1) SamplerMappingBuilder.MULTI_LAYER_VELOCITY_SENS else SamplerEnvelope().velocitySens
        )

    /** Fichiers distincts, ordre de premier usage. */
    val files: List<String> get() = zones.map { it.file }.distinct()

    /**
     * Counts distinct `lowVel` values among non-release zones; for example, zones with `lowVel` 0,
     * 64 and 0 give 2 layers.
     */
    val velocityLayers: Int get() = zones.filter { !it.release }.map { it.lowVel }.distinct().size
    /**
     * This is the highest `rrIndex` present, or 0 when there are no zones, not a count of distinct
     * indices.
     */
    val roundRobin: Int get() = zones.maxOfOrNull { it.rrIndex } ?: 0
    val releaseSamples: Int get() = zones.count { it.release }
    /** Plage de rootKey des marteaux (pour la ligne « samplé de X à Y »). */
    val sampledRange: IntRange?
        get() = zones.filter { !it.release && it.rootKey >= 0 }
            .let { if (it.isEmpty()) null else it.minOf { z -> z.rootKey }..it.maxOf { z -> z.rootKey } }
    /** Plage de touches couvertes par les marteaux. */
    val keyRange: IntRange?
        get() = zones.filter { !it.release }
            .let { if (it.isEmpty()) null else it.minOf { z -> z.lowKey }..it.maxOf { z -> z.highKey } }

    /**
     * Vue plate pour le moteur : table de fichiers + zones encodées (13 entiers par
     * zone : fileIdx, lowKey, highKey, lowVel, highVel, rootKey, rrIndex, flags,
     * loopMode, loopStart, loopEnd, keytrack, offset) + 2 flottants par zone
     * (tuneCents, gainDb).
     */
    fun nativeZones(): Triple<List<String>, IntArray, FloatArray> {
        // The file table is in order of first use, and `fileIdx` maps each name to its position in
        // it. `getValue` below cannot miss, because the table is built from these same zones.
        val files = files
        val fileIdx = files.withIndex().associate { it.value to it.index }
        // Zone i occupies `ZONE_INTS` slots starting at i × 13, so zone 2 starts at index 26.
        val ints = IntArray(zones.size * ZONE_INTS)
        val floats = FloatArray(zones.size * 2)
        zones.forEachIndexed { i, z ->
            val o = i * ZONE_INTS
            ints[o] = fileIdx.getValue(z.file)
            ints[o + 1] = z.lowKey
            ints[o + 2] = z.highKey
            ints[o + 3] = z.lowVel
            ints[o + 4] = z.highVel
            ints[o + 5] = z.rootKey
            ints[o + 6] = z.rrIndex
            // Release takes precedence over `oneShot`, so a zone that is both is encoded as 1.
            ints[o + 7] = if (z.release) 1 else if (z.oneShot) 2 else 0
            ints[o + 8] = z.loopMode
            ints[o + 9] = z.loopStart
            ints[o + 10] = z.loopEnd
            ints[o + 11] = if (z.keytrack) 1 else 0
            ints[o + 12] = z.offset
            // There are two floats per zone, with `tuneCents` at 2i and `gainDb` at 2i + 1.
            floats[i * 2] = z.tuneCents
            floats[i * 2 + 1] = z.gainDb
        }
        return Triple(files, ints, floats)
    }

    /** Sérialisation TSV (relue par [parse]). */
    fun serialize(): String = buildString {
        // `parse` checks only the first field of this header; the "1" after it is not read back.
        append("oxe-sampler\t1\n")
        append("name\t").append(name).append('\n')
        // These seven values are in the positional order that `parse` passes to the
        // `SamplerEnvelope` constructor.
        append("env\t${envelope.attackMs}\t${envelope.decayMs}\t${envelope.sustain}\t" +
            "${envelope.releaseMs}\t${envelope.velocitySens}\t${envelope.releaseGain}\t${envelope.startMs}\n")
        // This line is written only when a default exists. Without it `parse` leaves `defaultEnv`
        // null, so `factoryEnvelope` keeps deriving its value from the format.
        defaultEnvelope?.let {
            append("envdefault\t${it.attackMs}\t${it.decayMs}\t${it.sustain}\t${it.releaseMs}\t${it.velocitySens}\t${it.releaseGain}\t${it.startMs}\n")
        }
        // Column order is file, keys, velocities, root, `rrIndex`, release flag, tune, gain, loop
        // triple, keytrack, `oneShot`, offset. `parse` reads the same indices 1 to 16.
        for (z in zones) append(
            "zone\t${z.file}\t${z.lowKey}\t${z.highKey}\t${z.lowVel}\t${z.highVel}\t" +
                "${z.rootKey}\t${z.rrIndex}\t${if (z.release) 1 else 0}\t${z.tuneCents}\t${z.gainDb}" +
                "\t${z.loopMode}\t${z.loopStart}\t${z.loopEnd}\t${if (z.keytrack) 1 else 0}\t" +
                "${if (z.oneShot) 1 else 0}\t${z.offset}\n"
        )
        for (u in unmapped) append("unmapped\t").append(u).append('\n')
        append("format\t").append(format).append('\n')
        // An empty fingerprint is omitted; `parse` defaults to "" anyway, so the round trip still
        // matches.
        if (fingerprint.isNotEmpty()) append("fingerprint\t").append(fingerprint).append('\n')
    }

    companion object {
        const val FILE_NAME = "oxe-sampler.txt"
        const val ZONE_INTS = 13 // fileIdx,lowKey,highKey,lowVel,highVel,rootKey,rrIndex,flags,loopMode,loopStart,loopEnd,keytrack,offset

        /** null si l'en-tête manque ou si une valeur numérique obligatoire est illisible. */
        fun parse(text: String): SamplerMapping? {
            // Every line is split on tabs. A blank line becomes a single empty field, which
            // matches no tag and is ignored, as are unknown tags.
            val lines = text.lines().map { it.split('\t') }
            if (lines.firstOrNull()?.firstOrNull() != "oxe-sampler") return null
            var name = ""
            var env = SamplerEnvelope()
            var defaultEnv: SamplerEnvelope? = null
            val zones = mutableListOf<SamplerZone>()
            val unmapped = mutableListOf<String>()
            var format = "WAV"
            var fingerprint = ""
            // When a tag repeats, the last `name`, `env`, `envdefault`, `format` or `fingerprint`
            // line wins, while `zone` and `unmapped` lines accumulate in order.
            for (f in lines) when (f.firstOrNull() ?: continue) {
                "name" -> name = f.getOrElse(1) { "" }
                "env" -> {
                    // A line needs the tag plus six values and is skipped if shorter. `startMs`
                    // falls back to 0 when absent. Any unreadable number, including extra trailing
                    // fields, makes the whole `parse` return null.
                    if (f.size < 7) continue
                    val v = f.drop(1).map { it.toFloatOrNull() ?: return null }
                    env = SamplerEnvelope(v[0], v[1], v[2], v[3], v[4], v[5], v.getOrElse(6) { 0f })
                }
                "envdefault" -> {
                    if (f.size < 7) continue
                    val v = f.drop(1).map { it.toFloatOrNull() ?: return null }
                    defaultEnv = SamplerEnvelope(v[0], v[1], v[2], v[3], v[4], v[5], v.getOrElse(6) { 0f })
                }
                "zone" -> {
                    // Zone lines with fewer than 11 fields are silently skipped. The six integer
                    // fields are mandatory, while tune and gain fall back to 0. Missing later
                    // columns default to loop values of -1, keytrack on unless "0", `oneShot` off
                    // and offset 0.
                    if (f.size < 11) continue
                    zones += SamplerZone(
                        file = f[1],
                        lowKey = f[2].toIntOrNull() ?: return null,
                        highKey = f[3].toIntOrNull() ?: return null,
                        lowVel = f[4].toIntOrNull() ?: return null,
                        highVel = f[5].toIntOrNull() ?: return null,
                        rootKey = f[6].toIntOrNull() ?: return null,
                        rrIndex = f[7].toIntOrNull() ?: return null,
                        release = f[8] == "1",
                        tuneCents = f[9].toFloatOrNull() ?: 0f,
                        gainDb = f[10].toFloatOrNull() ?: 0f,
                        loopMode = f.getOrElse(11) { "-1" }.toIntOrNull() ?: -1,
                        loopStart = f.getOrElse(12) { "-1" }.toIntOrNull() ?: -1,
                        loopEnd = f.getOrElse(13) { "-1" }.toIntOrNull() ?: -1,
                        keytrack = f.getOrElse(14) { "1" } != "0",
                        oneShot = f.getOrElse(15) { "" } == "1",
                        offset = f.getOrElse(16) { "0" }.toIntOrNull() ?: 0
                    )
                }
                "unmapped" -> f.getOrNull(1)?.let { unmapped += it }
                "format" -> format = f.getOrElse(1) { "WAV" }
                "fingerprint" -> fingerprint = f.getOrElse(1) { "" }
            }
            // Any section that was absent keeps its default here: an empty name, the default
            // envelope, no default envelope, "WAV" and an empty fingerprint.
            return SamplerMapping(name, zones, env, unmapped, format, fingerprint, defaultEnv)
        }
    }
}
