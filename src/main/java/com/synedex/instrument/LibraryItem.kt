package com.synedex.instrument

/** Um instrumento da biblioteca, com o estado de uso nos pads. */
data class LibraryItem(
    val key: String,              // chave estavel
    val name: String,             // nome de exibicao
    val kind: SourceKind,
    val sizeBytes: Long,
    val details: String,
    val category: String,         // categoria de exibicao
    val favorite: Boolean,
    val lastUsed: Long,           // 0 = nunca
    val padsUsing: Int,           // quantos pads usam hoje
    val loaded: Boolean,          // voz carregada agora
    val problems: List<String>?   // problemas encontrados neste arquivo
)
