/*
 * Holds one bank/program preset; parse returns null when a field is missing or bank or program
 * isn't an integer.
 */
package com.synedex.instrument

/** Um preset dentro do SoundFont (banco, programa e nome). */
data class SoundFontPreset(
    val bank: Int,
    val program: Int,
    val name: String
) {
    val label: String get() = "".format(bank, program)

    companion object {
        fun parse(line: String): SoundFontPreset? {
            val parts = line.split('\t', limit = 3)
            if (parts.size < 3) return null
            // Each ?: return null exits parse itself.
            return SoundFontPreset(
                bank = parts[0].toIntOrNull() ?: return null,
                program = parts[1].toIntOrNull() ?: return null,
                name = parts[2].trim()
            )
        }
    }
}
