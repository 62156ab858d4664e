package com.synedex.catalog

/**
 * Um kit: `items` lista os ids dos itens que ele usa e `pads` o layout de pads.
 */
data class TimbreKit(
    val id: String,
    val name: String,
    val description: String,
    val items: List<String>,
    val pads: List<KitPad>,
    val bytes: Long,
) {
    /**
     * Derived from bytes on each read, and excluded from equals and copy.
     */
    val sizeLabel: String get() = megabytes(bytes)
}
