/*
 * Plain data holder for one card row; CardAdapter shows only name and formatted.
 */
package com.dradano.gehaltverwalter

data class CardRow(
    val line: Int, val name: String, var value: Int, var formatted: String
)
