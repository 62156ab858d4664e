package com.synedex.catalog

import java.net.URLEncoder

/** Catalogue de timbres et de kits. */
data class TimbreCatalog(
    val version: Int,
    /** URL de base des fichiers. */
    val base: String,
    val items: List<TimbreItem>,
    val kits: List<TimbreKit>,
    val pixEnabled: Boolean = false,
    /** Prix affiché de l'app ; vide par défaut. */
    val appPrice: String = ""
) {
    fun item(id: String): TimbreItem? = items.firstOrNull { it.id == id }

    /** URL encodée segment par segment (espaces en %20). */
    fun url(item: TimbreItem): String =
        base.trimEnd('/') + "/" + item.file.split('/').joinToString("/") {
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }

    val categories: List<String> get() = items.map { it.category }.distinct()

    companion object {
        val EMPTY = TimbreCatalog(0, "", emptyList(), emptyList())
    }
}

fun megabytes(bytes: Long): String = String.format("", bytes / 1048576.0)
