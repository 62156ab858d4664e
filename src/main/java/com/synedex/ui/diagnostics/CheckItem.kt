package com.synedex.ui.diagnostics

import android.content.Intent

/**
 * Item da lista de verificação: [ok] indica se a condição está atendida e [action],
 * quando presente, abre a tela de ajuste rotulada por [actionLabel].
 */
data class CheckItem(
    val title: String,
    val ok: Boolean,
    val detail: String,
    val action: Intent? = null,
    val actionLabel: String = "AJUSTAR"
)
