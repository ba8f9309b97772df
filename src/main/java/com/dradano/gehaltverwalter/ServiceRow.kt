/*
 * Holds one service entry that ServiceAdapter displays and toggles through check.
 */
package com.dradano.gehaltverwalter

data class ServiceRow(
    var line: Int,
    var check: Boolean,
    var name: String,
    var unit: Int,
    var reset: Boolean
)
