package com.synedex.cues

// Para onde o som de um pad vai.
enum class CueOutput(val label: String) {
    Main("Caixa (saida principal)"),
    Monitor("Fone (monitor)"),
}
