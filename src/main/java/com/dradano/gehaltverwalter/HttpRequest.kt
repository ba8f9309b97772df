/*
 * Pairs a target URL with the JSON body that HttpPostLoader posts to it.
 */
package com.dradano.gehaltverwalter

data class HttpRequest(
    val url: String,
    val json: String
)
