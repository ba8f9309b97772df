/*
 * Holds one child entry's display name for FileAdapter.
 */
package com.dradano.gehaltverwalter

data class FileRow(var rowName: String)
