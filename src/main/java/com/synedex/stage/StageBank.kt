package com.synedex.stage

/** A named bank of 16 pad scenes. */
data class StageBank(
    val id: Long,
    val name: String,
    val pads: List<PadScene>,
) {
    init {
        // Exactly 16 pads. withPad keeps that count because it only replaces an entry.
        require(pads.size == StageLayout.PADS) { "a bank has ${StageLayout.PADS} pads" }
    }

    /** The SoundFonts used by any pad of this bank. */
    val soundFonts: Set<String> get() = pads.flatMap { it.soundFonts }.toSet()

    /**
     * index must be 0..15, or the list set throws IndexOutOfBoundsException.
     */
    fun withPad(
        index: Int,
        pad: PadScene,
    ): StageBank = copy(pads = pads.toMutableList().also { it[index] = pad })
}
