/*
 * When signing out fails, shows a short error toast on the toggle's activity and does nothing
 * else.
 */
package com.dradano.gehaltverwalter

import android.widget.Toast

import com.google.android.gms.tasks.OnFailureListener

class SignOutFailureListener(private val toggle: SignInToggleListener) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Toast.makeText(toggle.activity, R.string.error_title, Toast.LENGTH_SHORT).show()
    }
}
