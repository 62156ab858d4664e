/*
 * Converts a parsed SFZ document into the engine's sampler mapping and collects warnings instead
 * of failing on opcodes it does not handle. map first scans every region to choose one keyswitch
 * articulation and to build a sorted list of lorand values. It then walks the regions in order and
 * builds one SamplerZone per region that survives its filters. Regions are dropped when they
 * belong to another articulation, depend on a CC, have no sample, name a synth-generated sample or
 * name a sample that localName cannot resolve. The envelope and velocity tracking come from the
 * first surviving region that sets them; otherwise defaults apply. parseNote and normalize are
 * public helpers that map also uses for note values and sample paths.
 */
package com.synedex.sampler

import kotlin.math.log10

/**
 * Traduz um [SfzDocument] em um [SamplerMapping] do motor. A tradução é deliberadamente
 * tolerante: opcodes não suportados geram um aviso, mas não abortam a importação.
 *
 * Mapeado: sample, default_path, lokey/hikey/key, lovel/hivel, tune, transpose, volume, amplitude,
 * amp_veltrack, ampeg_attack/decay/sustain/release, trigger, seq_length/seq_position,
 * lorand (round-robin), sw_last/sw_default (só a articulação padrão é importada),
 * pitch_keycenter, pitch_keytrack, loop_mode/loop_start/loop_end, offset e offsets de oitava/nota.
 */
object SfzMapper {

    /**
     * Release time in seconds, used when a region has ampeg_* opcodes but no ampeg_release; times
     * 1000 it gives 300 ms, the same release as the fallback envelope in map.
     */
    private const val DEFAULT_RELEASE_S = 0.3f

    data class Result(
        val mapping: SamplerMapping,
        /** Nomes locais (sem repetição) das amostras usadas pelas zonas. */
        val samples: List<String>,
        val warnings: List<String>,
    )

    /**
     * Keys in this set are never reported as unsupported, whether or not map reads them; label,
     * *_label and set_* keys are also exempt.
     */
    private val supported = setOf(
        "sample", "default_path", "lokey", "hikey", "key", "pitch_keycenter",
        "lovel", "hivel", "tune", "transpose", "volume", "amplitude", "amp_veltrack",
        "ampeg_attack", "ampeg_decay", "ampeg_sustain", "ampeg_release",
        "trigger", "seq_length", "seq_position", "lorand", "hirand",
        "loop_mode", "loopmode", "loop_start", "loopstart", "loop_end", "loopend",
        "pitch_keytrack", "sw_last", "sw_default", "sw_lokey", "sw_hikey",
        "group", "off_by", "polyphony", "note_polyphony", "rt_decay",
        "octave_offset", "note_offset", "offset",
    )

    /** Converte uma nota SFZ (número 0-127 ou "d#3"/"Db3"/"C#3"...) em nota MIDI. */
    fun parseNote(value: String): Int? {
        val t = value.trim()
        /**
         * Numeric input is range-checked here and does not fall through to note-name parsing, so
         * "128" returns null.
         */
        t.toIntOrNull()?.let { return if (it in 0..127) it else null }
        /**
         * The octave is a single optionally negative digit, so "C#-1" matches but "C10" does not;
         * only a lowercase "b" counts as a flat.
         */
        val m = Regex("""^([a-gA-G])([#b]?)(-?\d)$""").matchEntire(t) ?: return null
        val letter = m.groupValues[1][0]
        val acc = when (m.groupValues[2]) {
            "#" -> "#"
            "b" -> "b"
            else -> null
        }
        return SampleNameParser.noteOf(letter, acc, m.groupValues[3].toInt())
    }

    /** Normaliza um path: unifica separadores e resolve segmentos vazios, "." e "..". */
    fun normalize(path: String): String {
        val parts = mutableListOf<String>()
        // Backslashes become slashes and ".." above the root is dropped, so "..\\piano/./C4.wav"
        // yields "piano/C4.wav"; the result never starts with a slash.
        for (seg in path.replace('\\', '/').split('/')) {
            when (seg) {
                "", "." -> {}
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                else -> parts.add(seg)
            }
        }
        return parts.joinToString("/")
    }

    /**
     * localName receives the normalized relative path and returns the local sample name, or null
     * when the file is unavailable.
     */
    fun map(name: String, doc: SfzDocument, localName: (String) -> String?): Result {
        val warnings = doc.warnings.toMutableList()
        val zones = mutableListOf<SamplerZone>()
        // The sorted set lists unsupported opcodes once and alphabetically; the LinkedHashSet
        // keeps first-seen order, so the warning's example is the first missing path.
        val unsupported = sortedSetOf<String>()
        val missing = LinkedHashSet<String>()

        // sw_default = a articulação importada (senão, o menor sw_last); regiões com
        // outro sw_last são ignoradas.
        var swDefault: Int? = doc.regions.firstNotNullOfOrNull { it["sw_default"]?.let(::parseNote) }
        val lasts = doc.regions.mapNotNull { it["sw_last"]?.let(::parseNote) }.distinct().sorted()
        if (swDefault == null) swDefault = lasts.firstOrNull()
        if (lasts.size > 1) warnings += "keyswitch: so a articulacao ${NoteName.of(swDefault ?: 0)} " +
            "foi importada"

        // seq_position/lorand: lista ordenada de lorands define a posição do round-robin.
        val lorands = doc.regions.mapNotNull { it["lorand"]?.toFloatOrNull() }.distinct().sorted()

        var ccRegions = 0
        var env: SamplerEnvelope? = null
        var veltrack: Float? = null

        for (opcodes in doc.regions) {
            for (k in opcodes.keys) {
                if (k !in supported && !k.startsWith("label") && !k.endsWith("_label") &&
                    !k.startsWith("set_")) unsupported += k
            }

            // Filtro de keyswitch: mantém só regiões da articulação escolhida.
            val swl = opcodes["sw_last"]?.let(::parseNote)
            // Regions with no sw_last always pass this filter.
            if (swl != null && swl != swDefault) continue

            // Regiões acionadas por CC (on_locc/on_hicc) ou que excluem o CC em repouso: ignoradas.
            if (opcodes.keys.any { it.startsWith("on_locc") || it.startsWith("on_hicc") } ||
                !ccRangesIncludeRest(opcodes)) { ccRegions++; continue }

            // Reaching here means no on_locc/on_hicc key was present and no locc* value was above
            // 0; regions with no sample are skipped without a warning.
            val sample = opcodes["sample"] ?: continue
            val defaultPath = opcodes["default_path"].orEmpty()
            // default_path is concatenated as is, so "piano/" plus "C4.wav" gives "piano/C4.wav".
            val rel = normalize(defaultPath + sample)
            if (rel.startsWith("*")) continue // sample gerado por sinte (*noise), sem áudio
            val local = localName(rel)
            // Unresolved paths are also passed to SamplerMapping after the loop.
            if (local == null) { missing += rel; continue }

            val key = opcodes["key"]?.let(::parseNote)
            val octOff = opcodes["octave_offset"]?.toIntOrNull() ?: 0
            val noteOff = opcodes["note_offset"]?.toIntOrNull() ?: 0
            // octave_offset=1 and note_offset=2 give 14, which is subtracted from the key range
            // and from the root key.
            val transpose = octOff * 12 + noteOff

            // key overrides both lokey and hikey; the results are clamped to 0..127 only when the
            // zone is built.
            val lo = (key ?: opcodes["lokey"]?.let(::parseNote) ?: 0) - transpose
            val hi = (key ?: opcodes["hikey"]?.let(::parseNote) ?: 127) - transpose
            val keycenterRaw = opcodes["pitch_keycenter"]
            // "sample" gives -1, which is passed to rootKey untransposed; an unparseable value
            // falls back to 60.
            val keycenter = when {
                keycenterRaw.equals("sample", true) -> -1
                keycenterRaw != null -> parseNote(keycenterRaw) ?: 60
                key != null -> key
                else -> 60
            }

            val seqLen = opcodes["seq_length"]?.toIntOrNull() ?: 1
            // seq_length wins over lorand; a region without a lorand value, when others have one,
            // gets indexOf -1, so position 0, the same as no round-robin.
            val pos = when {
                seqLen > 1 -> (opcodes["seq_position"]?.toIntOrNull() ?: 1).coerceIn(1, seqLen)
                lorands.size > 1 -> lorands.indexOf(opcodes["lorand"]?.toFloatOrNull()) + 1
                else -> 0
            }
            val trigger = opcodes["trigger"]?.lowercase() ?: "attack"
            // loop_mode takes precedence over its loopmode alias; an unknown or missing mode maps
            // to -1.
            val loopModeRaw = (opcodes["loop_mode"] ?: opcodes["loopmode"])?.lowercase()
            // -1 = herdar do instrumento.
            val loopMode = when (loopModeRaw) {
                "loop_continuous" -> 1
                "loop_sustain" -> 2
                "one_shot", "no_loop" -> 0
                else -> -1
            }

            // tune and transpose add up in cents (transpose 2 with tune 5 gives 205); amplitude 50
            // adds 20·log10(0.5), about -6.02 dB, to volume; one is added to loop_end before it is
            // stored.
            zones += SamplerZone(
                file = local,
                lowKey = lo.coerceIn(0, 127),
                highKey = hi.coerceIn(0, 127),
                lowVel = (opcodes["lovel"]?.toIntOrNull() ?: 1).coerceIn(1, 127),
                highVel = (opcodes["hivel"]?.toIntOrNull() ?: 127).coerceIn(1, 127),
                rootKey = if (keycenter < 0) -1 else (keycenter - transpose).coerceIn(0, 127),
                rrIndex = pos,
                release = trigger == "release" || trigger == "release_key",
                tuneCents = (opcodes["tune"]?.toFloatOrNull() ?: 0f) +
                    (opcodes["transpose"]?.toFloatOrNull() ?: 0f) * 100f,
                gainDb = (opcodes["volume"]?.toFloatOrNull() ?: 0f) +
                    (opcodes["amplitude"]?.toFloatOrNull()?.takeIf { it > 0f }
                        ?.let { 20f * log10(it / 100f) } ?: 0f),
                loopMode = loopMode,
                loopStart = (opcodes["loop_start"] ?: opcodes["loopstart"])?.toIntOrNull() ?: -1,
                loopEnd = (opcodes["loop_end"] ?: opcodes["loopend"])?.toIntOrNull()
                    ?.plus(1) ?: -1,
                // SFZ: pitch_keytrack=0 rastreia 0%; ausente/100 mantém o padrão de 100%.
                keytrack = (opcodes["pitch_keytrack"]?.toFloatOrNull() ?: 100f) != 0f,
                oneShot = (opcodes["loop_mode"] ?: opcodes["loopmode"])
                    .equals("one_shot", true),
                // `offset` SFZ = início da reprodução em amostras.
                offset = opcodes["offset"]?.toLongOrNull()?.coerceIn(0, Int.MAX_VALUE.toLong())
                    ?.toInt() ?: 0,
            )

            // Envelope do primeiro conjunto de ampeg_* encontrado (valores SFZ são em segundos/%).
            if (env == null && opcodes.keys.any { it.startsWith("ampeg_") }) {
                // A missing ampeg_attack gives 0.001 s, or 1 ms; a decay of 0 is raised to the 5
                // ms minimum.
                env = SamplerEnvelope(
                    attackMs = ((opcodes["ampeg_attack"]?.toFloatOrNull() ?: 0.001f) * 1000f)
                        .coerceIn(0.5f, 5000f),
                    decayMs = ((opcodes["ampeg_decay"]?.toFloatOrNull() ?: 0f) * 1000f)
                        .coerceIn(5f, 60000f),
                    sustain = ((opcodes["ampeg_sustain"]?.toFloatOrNull() ?: 100f) / 100f)
                        .coerceIn(0f, 1f),
                    releaseMs = ((opcodes["ampeg_release"]?.toFloatOrNull() ?: DEFAULT_RELEASE_S) * 1000f)
                        .coerceIn(5f, 10000f),
                )
            }
            // Only regions that passed every filter are read, and the first one that has
            // amp_veltrack wins.
            if (veltrack == null) {
                veltrack = opcodes["amp_veltrack"]?.toFloatOrNull()
            }
        }

        // These summaries are appended after the document's own parser warnings.
        if (ccRegions > 0) warnings += "$ccRegions regioes dependentes de controlador (CC) ignoradas"
        if (missing.isNotEmpty()) warnings += "${missing.size} amostra(s) nao encontrada(s), " +
            "ex.: ${missing.first()}"
        // At most eight names are listed, followed by "..." when there are more.
        if (unsupported.isNotEmpty()) warnings += "opcodes ignorados: " +
            unsupported.take(8).joinToString() + (if (unsupported.size > 8) "..." else "")

        // amp_veltrack 50 gives 0.5; negative values clamp to 0 and values above 100 clamp to 1.
        val veltFactor = ((veltrack ?: 100f) / 100f).coerceIn(0f, 1f)
        // The velocity factor is applied both to a parsed envelope and to the fallback one.
        val envelope = (env ?: SamplerEnvelope(1f, 5f, 1f, 300f)).copy(velocitySens = veltFactor)
        val mapping = SamplerMapping(name, zones, envelope, missing.toList())
        // The sample list is the zones' files without repeats, in zone order.
        return Result(mapping, zones.map { it.file }.distinct(), warnings)
    }

    /** true se as faixas locc/hicc incluem o controlador em repouso (valor 0). */
    private fun ccRangesIncludeRest(r: Map<String, String>): Boolean =
        r.none { (k, v) ->
            (k.startsWith("locc") && (v.toIntOrNull() ?: 0) > 0) ||
                (k.startsWith("hicc") && (v.toIntOrNull() ?: 127) < 0)
        }
}
