/*
 * Holds one row's line, check state, name and integer value.
 */
package com.dradano.gehaltverwalter

data class ItemRow(var line: Int, var check: Boolean, var name: String, var value: Int)
