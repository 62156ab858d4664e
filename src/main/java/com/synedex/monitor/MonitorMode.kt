/*
 * Monitoring modes: the name is stored in preferences and the id goes to the engine as a float.
 */
package com.synedex.monitor

/** Modos automáticos de monitoramento. */
enum class MonitorMode(val id: Int, val label: String) {
    Off(0, "Desligado (tudo na caixa)"),
    FourOut(1, "Interface 4 saidas: caixa 1-2, fone 3-4"),
    Split(2, "Dividido: L = caixa (mono), R = fone"),
}
