/*
 * Pairs a group title with its child rows for FileAdapter.
 */
package com.dradano.gehaltverwalter

import java.util.ArrayList

data class FileSection(val sectionName: String, val fileRows: ArrayList<FileRow>)
