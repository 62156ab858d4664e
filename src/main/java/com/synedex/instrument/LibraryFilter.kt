package com.synedex.instrument

/** Filtros do cabecalho da biblioteca. */
object LibraryFilter {
    const val ALL = "Todos"
    const val FAVORITES = "Favoritos"
    const val RECENT = "Recentes"

    private const val RECENT_LIMIT = 12

    /**
     * Aplica busca livre + chip sobre a biblioteca: palavras da busca procuradas no NOME, CATEGORIA,
     * TIPO e DETALHES (insensivel a caixa). Favoritos por nome; Recentes so os ja usados, mais
     * recentes primeiro; Todos e categoria com favoritos primeiro, depois por nome.
     */
    fun apply(items: List<LibraryItem>, query: String, filter: String): List<LibraryItem> {
        var shown = items
        // A blank query gives no terms, so nothing is filtered out.
        val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isNotEmpty()) {
            shown = shown.filter { item ->
                val hay = "${item.name} ${item.category} ${item.kind.label} ${item.details}"
                    .lowercase()
                // Every term must appear as a substring in any order, so "pi gr" matches "Grand
                // Piano".
                terms.all { it in hay }
            }
        }
        // Any other value is compared exactly with the category, and an unknown one gives an empty
        // list.
        return when (filter) {
            // lastUsed 0 means never used, so those items are dropped. At most 12 are kept.
            RECENT -> shown.filter { it.lastUsed > 0L }.sortedByDescending { it.lastUsed }.take(RECENT_LIMIT)
            FAVORITES -> shown.filter { it.favorite }.sortedBy { it.name.lowercase() }
            ALL -> shown.sortedWith(
                compareByDescending<LibraryItem> { it.favorite }.thenBy { it.name.lowercase() }
            )
            else -> shown.filter { it.category == filter }
                .sortedWith(
                    compareByDescending<LibraryItem> { it.favorite }
                        .thenBy { it.name.lowercase() }
                )
        }
    }

    /** Chips fixos (Todos/Favoritos/Recentes) seguidos das categorias presentes na biblioteca. */
    fun chips(items: List<LibraryItem>): List<String> =
        listOf(ALL, FAVORITES, RECENT) +
            InstrumentCategories.all.filter { category -> items.any { it.category == category } }
}
