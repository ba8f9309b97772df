// Stand-in for google-api-client-android's GoogleAccountCredential: signs each request with a bearer token naming the selected account.
package com.google.api.client.googleapis.extensions.android.gms.auth

import android.accounts.Account
import android.content.Context
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer

class GoogleAccountCredential private constructor(val context: Context, val scope: String) : HttpRequestInitializer {
    var selectedAccount: Account? = null

    /** Adds "Authorization: Bearer <account name>" when an account is selected. */
    override fun initialize(request: HttpRequest) {
        selectedAccount?.let { request.headers.setAuthorization("Bearer ${it.name}") }
    }

    companion object {
        @JvmStatic
        fun usingOAuth2(context: Context, scopes: Collection<String>) =
            GoogleAccountCredential(context, "oauth2: " + scopes.joinToString(" "))
    }
}
