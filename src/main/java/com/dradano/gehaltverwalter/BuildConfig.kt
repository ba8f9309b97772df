package com.dradano.gehaltverwalter

/** Build constants, as the Android build generates them for a debug build. */
object BuildConfig {
    const val DEBUG = true
}
