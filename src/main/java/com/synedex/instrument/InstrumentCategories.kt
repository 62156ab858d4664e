package com.synedex.instrument

/**
 * Motor de auto-categorizacao: cada instrumento recebe a categoria pelo nome do
 * arquivo/instrumento/preset, so no nivel da familia (piano, orgao, cordas, sopros...).
 * Regras em ordem de prioridade (primeiro que casa vence). "Outros" quando nenhuma casa.
 */
object InstrumentCategories {

    /**
     * guess returns this when no rule matches.
     */
    const val OTHER = "Outros"

    /**
     * Chip order follows this list. OTHER stays last.
     */
    val all: List<String> = listOf(
        "Piano", "Piano eletrico", "Orgao", "Teclas", "Cordas", "Metais", "Madeiras",
        "Pad / Synth", "Baixo", "Violao / Guitarra", "Coro / Vozes", "Percussao", "Bateria",
        "Kit GM", OTHER
    )

    /**
     * Order matters because the first match wins. "Electric Piano" must hit the earlier rule
     * before plain "piano", and "Contrabass" becomes Cordas before the "bass" rule sees it.
     * Patterns match substrings anywhere in the name.
     */
    private val rules: List<Pair<Regex, String>> = listOf(
        "rhodes|wurli|e\\.?piano|electric piano|epiano|\\bep\\b|dx7|fm piano" to "Piano eletrico",
        "piano|grand|upright|steinway|yamaha c7|bosendorfer|kawai" to "Piano",
        "organ|orgao|hammond|b3|leslie|pipe" to "Orgao",
        "harpsi|cravo|clav|celest|accordion|acordeon|sanfona|harmonium|musicbox|music box|marimba|vibra|xylo|glock|bell" to
            "Teclas",
        "string|violin|viola|cello|violino|contrabass|ensemble|orchestra|harp" to "Cordas",
        "brass|trumpet|trompete|trombone|horn|tuba|sax" to "Metais",
        "flute|flauta|clarinet|oboe|bassoon|recorder|woodwind|pan ?flute|whistle|ocarina|harmonica" to
            "Madeiras",
        "pad|synth|lead|saw|square|analog|poly|sweep|atmos|choir pad" to "Pad / Synth",
        "bass|baixo" to "Baixo",
        "guitar|guitarra|violao|nylon|steel|banjo|mandolin|ukulele|cavaquinho|sitar" to
            "Violao / Guitarra",
        "choir|coro|voice|vocal|voz|aah|ooh" to "Coro / Vozes",
        "drum|kit|bateria|snare|kick|hihat|cymbal" to "Bateria",
        "perc|conga|bongo|timpani|tabla|shaker|cabasa|pandeiro|triangle|cajon" to "Percussao",
        "general ?user|gm|general midi|fluid|timgm|arachno|sgm" to "Kit GM"
    ).map { (pattern, category) -> Regex(pattern, RegexOption.IGNORE_CASE) to category }

    /** Categoria sugerida para o nome (arquivo, instrumento, preset). */
    fun guess(name: String): String =
        rules.firstOrNull { (pattern, _) -> pattern.containsMatchIn(name) }?.second ?: OTHER
}
