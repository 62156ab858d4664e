package com.synedex.sampler

/**
 * Resultado do parser de SFZ: cada região já traz os opcodes herdados de
 * <control>, <global>, <master> e <group>, mais os avisos da leitura.
 */
data class SfzDocument(
    val regions: List<Map<String, String>>,
    val warnings: List<String>,
)
