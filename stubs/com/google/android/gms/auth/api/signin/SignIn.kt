// Stand-in for Google Sign-In (play-services-auth): picks an account with the system account chooser and remembers it until signOut.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private const val KEY_EMAIL = "email"
private fun store(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("google_signin_standin", Context.MODE_PRIVATE)

/** A signed-in Google account, known by its email. */
class GoogleSignInAccount(val email: String?) {
    val account: Account? get() = email?.let { Account(it, "com.google") }
}

class GoogleSignInOptions private constructor(val scopes: Set<Scope>, val isEmailRequested: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)
        private var email = options.isEmailRequested
        fun requestEmail() = apply { email = true }
        fun requestScopes(scope: Scope) = apply { scopes += scope }
        fun build() = GoogleSignInOptions(scopes, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf(Scope("profile")), false)
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    /** The system account chooser for Google accounts; its result carries AccountManager.KEY_ACCOUNT_NAME. */
    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)

    /**
     * Only forgets the stored email and ends no Google session, unlike the SDK's signOut.
     */
    fun signOut(): Task<Void> {
        store(context).edit().remove(KEY_EMAIL).apply()
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    private var lastStore: SharedPreferences? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        lastStore = store(activity)
        return GoogleSignInClient(activity.applicationContext)
    }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        lastStore = store(context)
        return lastStore?.getString(KEY_EMAIL, null)?.let { GoogleSignInAccount(it) }
    }

    /** Succeeds with the chosen account and remembers it; fails when the result names none. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        // Saves only if getClient or getLastSignedInAccount ran earlier in this process, since
        // lastStore is set only there.
        lastStore?.edit()?.putString(KEY_EMAIL, email)?.apply()
        return Tasks.forResult(GoogleSignInAccount(email))
    }
}
