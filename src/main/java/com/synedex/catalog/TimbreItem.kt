package com.synedex.catalog

import java.net.URLEncoder

/** Um timbre do catálogo. */
data class TimbreItem(
    val id: String,
    val name: String,
    val category: String,
    val file: String,
    val kind: String,
    val bytes: Long,
    val sha256: String,
    val key: String,
    val license: String,
    val description: String,
    // Dados de item pago; vazios/`false` por padrão.
    val paid: Boolean = false,
    val price: String = "",
    val partner: String = "",
    val preview: String = "",
    // Modelo do link de compra, com `{device}`, `{pack}` e `{name}` a substituir.
    val buy: String = "",
    val hidden: Boolean = false,
    val style: String = "",
    val cover: String = "",
) {
    /**
     * This is recomputed from bytes on each read. Because it is declared outside the constructor,
     * it takes no part in equals, hashCode, toString or copy.
     */
    val sizeLabel: String get() = megabytes(bytes)

    /** O link de compra para este aparelho; nulo quando `buy` está em branco. */
    fun buyUrl(deviceId: String): String? = buy.takeIf { it.isNotBlank() }
        ?.replace("{device}", deviceId.encodeQuery())
        ?.replace("{pack}", id.encodeQuery())
        ?.replace("{name}", name.encodeQuery())

    // URLEncoder usa a forma de formulário; o espaço vira %20 em vez de +.
    private fun String.encodeQuery(): String =
        URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}
