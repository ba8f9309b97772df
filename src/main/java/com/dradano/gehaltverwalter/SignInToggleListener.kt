/*
 * Sign-in button handler: with no Drive helper it requests sign-in; otherwise it signs out, and
 * the attached listeners then request sign-in again or show an error toast.
 */
package com.dradano.gehaltverwalter

import android.view.View

class SignInToggleListener(val activity: ActivityFile) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.mDriveServiceHelper == null) {
            activity.requestSignIn()
        } else {
            activity.mGoogleSignInClient.signOut()
                            .addOnSuccessListener(SignOutSuccessListener(this))
                            .addOnFailureListener(SignOutFailureListener(this))
        }
    }
}
