package com.synedex.setlist

import com.synedex.stage.PadScene
import com.synedex.stage.PartConfig
import com.synedex.stage.StageBank
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formato de intercambio de um repertorio com os seus bancos de pads.
 *
 * O arquivo e um JSON autocontido:
 *  - `songs`  : as musicas; cada uma aponta para o seu banco pelo indice
 *               posicional em `banks` (`bank`), nao pelo id;
 *  - `banks`  : todos os bancos passados a [encode], com os seus pads e as
 *               partes de cada pad;
 *  - `instruments` : os nomes dos soundfonts usados pelos bancos, sem repeticao
 *               e em ordem.
 *
 * Leitura e tolerante: campos ausentes caem no valor padrao e valores fora da
 * faixa sao recortados.
 */
object SetlistJson {

    const val FORMAT = "synedex-setlist"
    const val VERSION = 1

    /** Conteudo decodificado de um arquivo de setlist. */
    data class Imported(
        val name: String,
        val songs: List<ImportedSong>,
        val banks: List<ImportedBank>,
        /** SoundFonts usados pelos bancos. */
        val instruments: List<String>,
    )

    data class ImportedSong(
        /** `bankId` e sempre `null` aqui; o banco vem em [bankIndex]. */
        val song: Song,
        /** Indice em [Imported.banks] do banco desta musica (`null` = nenhum). */
        val bankIndex: Int?,
    )

    data class ImportedBank(val name: String, val pads: List<PadScene>)

    /** Gera o JSON. As musicas referenciam bancos pelo id no objeto `Song`,
     *  entao `song.bankId` e mapeado para o indice posicional em `banks` aqui. */
    fun encode(setlist: Setlist, banks: List<StageBank>): String {
        /**
         * If two banks share an id, the song points at the last of them.
         */
        val bankIndex = banks.withIndex().associate { (i, b) -> b.id to i }
        val root = JSONObject().apply {
            put("format", FORMAT)
            put("version", VERSION)
            put("name", setlist.name)
            put("songs", JSONArray().apply {
                setlist.songs.forEach { s ->
                    put(JSONObject().apply {
                        put("name", s.name)
                        // A bankId that is not among the passed banks is written as null, so after
                        // decode the song has no bank.
                        put("bank", if (s.bankId == null) JSONObject.NULL else (bankIndex[s.bankId] ?: JSONObject.NULL))
                        put("mainPad", s.mainPad)
                        put("secondPad", s.secondPad)
                        put("transpose", s.transpose)
                        // A null master or bpm is written as JSON null, not as 0, so decode can
                        // tell "unset" from a real value.
                        put("master", s.master?.toDouble() ?: JSONObject.NULL)
                        put("bpm", s.bpm?.toDouble() ?: JSONObject.NULL)
                        put("key", s.key)
                        put("notes", s.notes)
                        put("trackFile", s.trackFile ?: JSONObject.NULL)
                        put("trackStart", s.trackStart.id)
                        put("trackLevelDb", s.trackLevelDb.toDouble())
                    })
                }
            })
            put("banks", JSONArray().apply {
                banks.forEach { b ->
                    put(JSONObject().apply {
                        put("name", b.name)
                        put("pads", JSONArray().apply {
                            b.pads.forEach { p -> put(padToJson(p)) }
                        })
                    })
                }
            })
            put("instruments", JSONArray().apply {
                // This list is derived from the banks' soundFonts and is written only for
                // reference; decode does not feed it back into the pads.
                banks.flatMap { it.soundFonts }.distinct().sorted().forEach { put(it) }
            })
        }
        return root.toString(2)
    }

    /** Le o JSON. Lanca [IllegalArgumentException] se nao for um arquivo nosso. */
    fun decode(text: String): Imported {
        val o = JSONObject(text)
        // Only the format tag is checked, not the version. Malformed text fails earlier, in the
        // JSONObject constructor, with a JSONException rather than an IllegalArgumentException.
        require(o.optString("format") == FORMAT) { "nao e um arquivo de setlist do SyneDex" }

        val banksJ = o.optJSONArray("banks") ?: JSONArray()
        // Every decoded bank has exactly 16 pads: pads past the 16th are dropped and missing ones
        // become a default PadScene.
        val banks = (0 until banksJ.length()).map { i ->
            val bo = banksJ.getJSONObject(i)
            val partsJ = bo.optJSONArray("pads") ?: JSONArray()
            ImportedBank(
                name = bo.optString("name", "Banco ${i + 1}"),
                pads = (0 until 16).map { p ->
                    if (p < partsJ.length()) padFromJson(partsJ.getJSONObject(p)) else PadScene()
                },
            )
        }

        val songsJ = o.optJSONArray("songs") ?: JSONArray()
        val songs = (0 until songsJ.length()).map { i ->
            val so = songsJ.getJSONObject(i)
            // A missing, non-numeric or out-of-range index becomes null, so bankIndex is always a
            // valid position in banks or null.
            val bankIdx = if (so.isNull("bank")) null
            else so.optInt("bank", -1).takeIf { it in banks.indices }
            // The text "null" also counts as no track file, since the JSON null that encode writes
            // for a missing file can be read back by optString as that text.
            ImportedSong(
                bankIndex = bankIdx,
                song = Song(
                    name = so.optString("name", "Musica ${i + 1}"),
                    bankId = null,
                    mainPad = so.optInt("mainPad", 0).coerceIn(0, 15),
                    secondPad = so.optInt("secondPad", -1).coerceIn(-1, 15),
                    transpose = so.optInt("transpose", 0).coerceIn(-24, 24),
                    master = so.optFloatOrNull("master")?.coerceIn(0f, 1f),
                    bpm = so.optFloatOrNull("bpm")?.coerceIn(20f, 300f),
                    key = so.optString("key", ""),
                    notes = so.optString("notes", ""),
                    trackFile = so.optString("trackFile", "").takeIf { it.isNotBlank() && it != "null" },
                    trackStart = TrackStart.of(so.optInt("trackStart", 0)),
                    trackLevelDb = so.optDouble("trackLevelDb", 0.0).toFloat().coerceIn(-30f, 6f),
                ),
            )
        }

        val instJ = o.optJSONArray("instruments") ?: JSONArray()
        val instruments = (0 until instJ.length()).map { instJ.getString(it) }

        return Imported(o.optString("name", "Setlist importada"), songs, banks, instruments)
    }

    // --- pad <-> json ---

    /** Um pad inteiro (nome, cor e as partes) como JSON. */
    private fun padToJson(p: PadScene): JSONObject = JSONObject().apply {
        put("name", p.name)
        put("color", p.color)
        put("parts", JSONArray().apply { p.parts.forEach { put(partToJson(it)) } })
    }

    /** Le um pad de volta a partir do JSON de [SetlistJson.padToJson]. Partes
     *  ausentes caem no valor padrao da parte. */
    private fun padFromJson(o: JSONObject): PadScene {
        val partsJ = o.optJSONArray("parts") ?: JSONArray()
        return PadScene(
            name = o.optString("name", ""),
            color = o.optInt("color", 0),
            parts = (0 until 4).map { i ->
                if (i < partsJ.length()) partFromJson(partsJ.getJSONObject(i)) else PartConfig()
            },
        )
    }

    private fun partToJson(p: PartConfig) = JSONObject().apply {
        put("enabled", p.enabled); put("soundFont", p.soundFont ?: JSONObject.NULL)
        put("bank", p.bank); put("program", p.program); put("presetName", p.presetName)
        put("volume", p.volume.toDouble()); put("pan", p.pan.toDouble())
        put("mute", p.mute); put("solo", p.solo)
        put("eqLow", p.eqLow.toDouble()); put("eqMid", p.eqMid.toDouble())
        put("eqMidFreq", p.eqMidFreq.toDouble()); put("eqHigh", p.eqHigh.toDouble())
        put("reverbSend", p.reverbSend.toDouble())
        put("lowKey", p.lowKey); put("highKey", p.highKey); put("transpose", p.transpose)
        put("compOn", p.compOn); put("compThreshold", p.compThreshold.toDouble())
        put("compRatio", p.compRatio.toDouble()); put("compAttack", p.compAttack.toDouble())
        put("compRelease", p.compRelease.toDouble()); put("compMakeup", p.compMakeup.toDouble())
        put("eqMidQ", p.eqMidQ.toDouble())
        put("chorusMix", p.chorusMix.toDouble()); put("chorusRate", p.chorusRate.toDouble())
        put("chorusDepth", p.chorusDepth.toDouble())
        put("delaySend", p.delaySend.toDouble()); put("trim", p.trim.toDouble())
        put("inputSlot", p.inputSlot); put("inputChannel", p.inputChannel)
    }

    /**
     * Lê uma parte com defaults tolerantes: cada campo ausente cai no valor
     * padrao de [PartConfig] em vez de estourar um `getInt`/`getDouble`.
     * Os valores fora da faixa sao recortados.
     */
    private fun partFromJson(o: JSONObject): PartConfig {
        // Each field falls back to its value in a default PartConfig, so a part written before a
        // field existed still loads.
        val d = PartConfig()
        // An empty soundFont string is read as null, the same as an explicit JSON null.
        return PartConfig(
            enabled = o.optBoolean("enabled", d.enabled),
            soundFont = if (o.isNull("soundFont")) null else o.optString("soundFont").takeIf { it.isNotEmpty() },
            bank = o.optInt("bank", d.bank).coerceIn(0, 0x3fff),
            program = o.optInt("program", d.program).coerceIn(0, 127),
            presetName = o.optString("presetName", d.presetName),
            volume = o.floatOrDefault("volume", d.volume).coerceIn(0f, 1f),
            pan = o.floatOrDefault("pan", d.pan).coerceIn(-1f, 1f),
            mute = o.optBoolean("mute", d.mute),
            solo = o.optBoolean("solo", d.solo),
            eqLow = o.floatOrDefault("eqLow", d.eqLow).coerceIn(-12f, 12f),
            eqMid = o.floatOrDefault("eqMid", d.eqMid).coerceIn(-12f, 12f),
            eqMidFreq = o.floatOrDefault("eqMidFreq", d.eqMidFreq).coerceIn(200f, 5000f),
            eqHigh = o.floatOrDefault("eqHigh", d.eqHigh).coerceIn(-12f, 12f),
            reverbSend = o.floatOrDefault("reverbSend", d.reverbSend).coerceIn(0f, 1f),
            lowKey = o.optInt("lowKey", d.lowKey).coerceIn(0, 127),
            highKey = o.optInt("highKey", d.highKey).coerceIn(0, 127),
            transpose = o.optInt("transpose", d.transpose).coerceIn(-48, 48),
            compOn = o.optBoolean("compOn", d.compOn),
            compThreshold = o.floatOrDefault("compThreshold", d.compThreshold).coerceIn(-60f, 0f),
            compRatio = o.floatOrDefault("compRatio", d.compRatio).coerceIn(1f, 20f),
            compAttack = o.floatOrDefault("compAttack", d.compAttack).coerceIn(0.1f, 200f),
            compRelease = o.floatOrDefault("compRelease", d.compRelease).coerceIn(10f, 2000f),
            compMakeup = o.floatOrDefault("compMakeup", d.compMakeup).coerceIn(0f, 24f),
            eqMidQ = o.floatOrDefault("eqMidQ", d.eqMidQ).coerceIn(0.3f, 4f),
            chorusMix = o.floatOrDefault("chorusMix", d.chorusMix).coerceIn(0f, 1f),
            chorusRate = o.floatOrDefault("chorusRate", d.chorusRate).coerceIn(0.1f, 5f),
            chorusDepth = o.floatOrDefault("chorusDepth", d.chorusDepth).coerceIn(0f, 1f),
            delaySend = o.floatOrDefault("delaySend", d.delaySend).coerceIn(0f, 1f),
            trim = o.floatOrDefault("trim", d.trim).coerceIn(-24f, 12f),
            inputSlot = o.optInt("inputSlot", d.inputSlot).coerceIn(0, 4),
            inputChannel = o.optInt("inputChannel", d.inputChannel).coerceIn(0, 16),
        )
    }

    /** Le o double e estreita para float. Valor nao finito cai no default. */
    private fun JSONObject.floatOrDefault(key: String, default: Float): Float {
        // The isFinite check matters because a NaN passes coerceIn unchanged and would reach the
        // part as is.
        val v = optDouble(key, default.toDouble()).toFloat()
        return if (v.isFinite()) v else default
    }

    /**
     * Absent, JSON null or non-finite values all give null, so a song without master or bpm stays
     * without one instead of taking a default.
     */
    private fun JSONObject.optFloatOrNull(key: String): Float? =
        if (has(key) && !isNull(key)) optDouble(key).toFloat().takeIf { it.isFinite() } else null
}
