/*
 * After a successful sign-out, immediately starts a new sign-in request through the toggle's
 * activity.
 */
package com.dradano.gehaltverwalter

import com.google.android.gms.tasks.OnSuccessListener

class SignOutSuccessListener(private val toggle: SignInToggleListener) : OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
        toggle.activity.requestSignIn()
    }
}
