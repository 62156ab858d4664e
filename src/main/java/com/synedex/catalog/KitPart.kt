package com.synedex.catalog

data class KitPart(
    val item: String,         // id d'un TimbreItem du même catalogue
    val bank: Int = 0,
    val program: Int = 0,
    val preset: String = "",
    val volume: Float = 0.8f,
    val lowKey: Int = 0,
    val highKey: Int = 127
)
