/*
 * Holds one row's label, raw value, display text and mutable on flag.
 */
package com.dradano.gehaltverwalter

data class SubRow(val rowName: String, val value: Int, val formatted: String, var isOn: Boolean)
