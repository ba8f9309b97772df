// Stand-in for Google Mobile Ads initialization: the listener MobileAds.initialize reports to.
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
