package com.synedex.stage

/**
 * One pad/scene with exactly four parts.
 */
data class PadScene(
    val name: String = "",
    val color: Int = 0,
    val parts: List<PartConfig> = List(4) { PartConfig() },
) {
    init {
        // copy re-runs this check, so withPart can never produce a pad without exactly four parts.
        require(parts.size == 4) { "a pad has 4 parts" }
    }

    // Only hasSound counts, so parts that have other settings but no sound still leave the pad
    // empty.
    val isEmpty: Boolean get() = parts.none { it.hasSound }

    /** The SoundFonts of the sounding parts. */
    val soundFonts: Set<String>
        get() = parts.filter { it.hasSound }.mapNotNull { it.soundFont }.toSet()

    // index must be 0..3, otherwise the list throws IndexOutOfBoundsException.
    fun withPart(index: Int, part: PartConfig): PadScene {
        val updated = parts.toMutableList()
        updated[index] = part
        return copy(parts = updated)
    }

    /** Preset names of the sounding parts, or bank:program where the name is blank. */
    val subtitle: String
        get() = parts.filter { it.hasSound }.joinToString(" + ") { part ->
            part.presetName.takeIf { it.isNotBlank() } ?: "%03d:%03d".format(part.bank, part.program)
        }
}
