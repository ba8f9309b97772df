/*
 * A named group of rows, shown as one expandable section.
 */
package com.dradano.gehaltverwalter

data class SubSection(val sectionName: String, val subRows: List<SubRow>)
