package com.dradano.gehaltverwalter

data class CardRow(
    val line: Int, val name: String, var row: Int, var formatted: String
)
