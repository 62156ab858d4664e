package com.synedex.instrument

/**
 * Metadados da biblioteca de instrumentos: categoria, favorito, ultimo uso e contagem de uso.
 * Categoria nula = sem categoria definida.
 */
data class InstrumentMeta(
    val category: String? = null,
    val favorite: Boolean = false,
    val lastUsed: Long = 0L,
    val useCount: Int = 0
)
