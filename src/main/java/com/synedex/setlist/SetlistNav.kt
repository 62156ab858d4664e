package com.synedex.setlist

/**
 * Navegação do modo repertório: aqui só decidimos *qual* música fica à mão
 * e *o que* está pronto.
 */
object SetlistNav {

    /** Índice da música seguinte; na última, fica nela. */
    fun next(index: Int, size: Int): Int = if (size == 0) -1 else (index + 1).coerceAtMost(size - 1)

    /** O anterior volta até zero e para: não há loop. */
    fun previous(index: Int, size: Int): Int = if (size == 0) -1 else (index - 1).coerceAtLeast(0)

    /** Salto por índice, limitado à lista. */
    fun step(index: Int, size: Int, step: Long): Int =
        if (size == 0) -1 else (index.toLong() + step).coerceIn(0, (size - 1).toLong()).toInt()

    /** Depois de tirar uma música, a lista encolhe embaixo do atual. Índice novo, ou -1 se esvaziou. */
    fun afterRemove(current: Int, removed: Int, newSize: Int): Int = when {
        // An empty list has no current song, whatever index was removed.
        newSize == 0 -> -1
        // Removing an earlier song shifts the current one down; for example, current 3 with 1
        // removed gives 2. Removing the current song keeps its index, so the next one takes its
        // place.
        removed < current -> current - 1
        else -> current.coerceAtMost(newSize - 1)
    }

    /**
     * Pronto pra tocar: todo banco da música à mão está residente. Nulls em
     * [resident] não entram na conta.
     */
    fun ready(needed: Set<String>, resident: Collection<String?>): Boolean =
        resident.filterNotNull().toSet().containsAll(needed)
}
