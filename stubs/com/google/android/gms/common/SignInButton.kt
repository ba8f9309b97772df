// Stand-in for play-services-base's SignInButton: a plain button labelled for Google sign-in.
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class SignInButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle
) : Button(context, attrs, defStyleAttr) {
    init { if (text.isNullOrEmpty()) text = "Sign in with Google" }
}
