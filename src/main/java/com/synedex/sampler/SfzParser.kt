/*
 * Turns SFZ text into merged regions in two passes: expand inlines includes, strips comments,
 * records and substitutes $ defines and drops blank lines, then parse scans each line for <header>
 * and key= tokens. Opcodes go into the map of the open section. Each region, when it closes, is
 * merged with the control, global, master and group maps then in force. Opcodes outside a known
 * section are dropped.
 */
package com.synedex.sampler

object SfzParser {
    /**
     * Group 1 captures a header name and group 2 an opcode name; an opcode's value is all text
     * between its '=' and the next token on the same line, so values may hold spaces but never
     * continue onto the next line.
     */
    private val token = Regex("<([A-Za-z_]+)>|([A-Za-z0-9_]+)=")
    private val defineRegex = Regex("""^\s*#define\s+(\$[A-Za-z0-9_]+)\s+(.*?)\s*$""")
    private val includeRegex = Regex("""^\s*#include\s+"([^"]+)"\s*$""")

    fun parse(text: String, include: (String) -> String? = { null }): SfzDocument {
        val warnings = mutableListOf<String>()
        val expanded = mutableListOf<String>()
        expand(text, include, mutableMapOf(), expanded, warnings, 0)

        // Estado atual: controle e os quatro níveis em vigor.
        var control = mutableMapOf<String, String>()
        val global = mutableMapOf<String, String>()
        var master = mutableMapOf<String, String>()
        var group = mutableMapOf<String, String>()
        var region: MutableMap<String, String>? = null
        var section = ""
        val regions = mutableListOf<Map<String, String>>()

        fun closeRegion() {
            // Right-hand maps win: after <group> lokey=10 and <region> lokey=20, the region keeps
            // lokey=20; with no open region nothing is added.
            region?.let { regions.add(control + global + master + group + it) }
            region = null
        }

        for (line in expanded) {
            val matches = token.findAll(line).toList()
            matches.forEachIndexed { i, m ->
                val header = m.groups[1]?.value
                if (header != null) {
                    closeRegion()
                    section = header.lowercase()
                    // A higher level resets the levels beneath it, so a new <global> also drops
                    // master and group opcodes; control is reset only by another <control>.
                    when (section) {
                        "global" -> { global.clear(); master.clear(); group.clear() }
                        "master" -> { master.clear(); group.clear() }
                        "group" -> group.clear()
                        "control" -> control.clear()
                        "region" -> region = mutableMapOf()
                        else -> { /* <curve>, <effect> e outros: ignorados */ }
                    }
                } else {
                    val key = m.groupValues[2].lowercase()
                    val end = if (i + 1 < matches.size) matches[i + 1].range.first else line.length
                    val value = line.substring(m.range.last + 1, end).trim()
                    when (section) {
                        "global" -> global[key] = value
                        "master" -> master[key] = value
                        "group" -> group[key] = value
                        "control" -> control[key] = value
                        "region" -> region?.put(key, value)
                    }
                }
            }
        }
        // Flushes the last region, which no later header closed.
        closeRegion()
        return SfzDocument(regions, warnings)
    }

    private fun expand(
        text: String,
        include: (String) -> String?,
        defines: MutableMap<String, String>,
        out: MutableList<String>,
        warnings: MutableList<String>,
        depth: Int,
    ) {
        // Comentários de bloco /* ... */.
        val cleaned = text.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), " ")
        for (raw in cleaned.lines()) {
            val line = raw.substringBefore("//")
            // The 16 MiB character budget is shared by all define values and all output lines so
            // far, including those from includes, so expansions cannot outgrow it in total.
            val remaining = MAX_EXPANDED_LENGTH -
                defines.values.sumOf { it.length.toLong() } - out.sumOf { it.length.toLong() }
            val def = defineRegex.find(line)
            if (def != null) {
                // Earlier defines are substituted into the value, so a define may build on them;
                // the define line itself is matched before any substitution.
                val value = substituteWithin(def.groupValues[2], defines, remaining)
                if (value == null) warnings.add("expansao de #define excede o limite: ${def.groupValues[1]}")
                else defines[def.groupValues[1]] = value
                continue
            }
            val resolved = substituteWithin(line, defines, remaining)
            if (resolved == null) {
                warnings.add("expansao de #define excede o limite")
                continue
            }
            val inc = includeRegex.find(resolved)
            if (inc != null) {
                val path = inc.groupValues[1]
                // The path is read after substitution, so it may use defines. Includes are
                // followed only below depth 4, so an include cycle ends with a warning; the
                // defines map is shared, so defines made in an included file stay in force
                // afterwards.
                val content = if (depth < MAX_INCLUDE_DEPTH) include(path) else null
                if (content == null) warnings.add("include nao encontrado: $path")
                else expand(content, include, defines, out, warnings, depth + 1)
            } else if (resolved.isNotBlank()) {
                out.add(resolved)
            }
        }
    }

    private fun substituteWithin(text: String, defines: Map<String, String>, limit: Long): String? {
        if (!text.contains('$')) return text.takeIf { it.length <= limit }
        var s = text
        // Maior primeiro: $VEL1 não pode ser engolido pelo prefixo $VEL.
        for ((name, value) in defines.entries.sortedByDescending { it.key.length }) {
            // Matches are counted without overlap, as replace applies them, so the new length is
            // known before the string is built: a 10-character line holding $A twice with a
            // 30-character value grows to 10 + 2 × 28 = 66.
            var hits = 0L
            var i = s.indexOf(name)
            while (i >= 0) {
                hits++
                i = s.indexOf(name, i + name.length)
            }
            if (hits == 0L) continue
            if (s.length + hits * (value.length.toLong() - name.length) > limit) return null
            s = s.replace(name, value)
        }
        return s.takeIf { it.length <= limit }
    }

    private const val MAX_INCLUDE_DEPTH = 4
    private const val MAX_EXPANDED_LENGTH = 16L * 1024 * 1024
}
