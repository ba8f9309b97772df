// Stand-in for Google Mobile Ads (play-services-ads): local test ads, no network; loads report on the main Looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

private const val TAG = "Ads"
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        mainHandler.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    /** The extras added for [adapter], or null. */
    fun getNetworkExtrasBundle(adapter: Class<*>): Bundle? = extras[adapter]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapter: Class<*>, networkExtras: Bundle) = apply { extras[adapter] = networkExtras }
        fun build() = AdRequest(HashMap(extras))
    }
}

/** Width and height in dp; SMART_BANNER is full width (-1) with automatic height (-2). */
class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val SMART_BANNER = AdSize(-1, -2)

        /** An anchored adaptive banner: [width] dp wide, 15% of the screen height tall, within 50..90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val dm = context.resources.displayMetrics
            return AdSize(width, (dm.heightPixels / dm.density * 0.15f).toInt().coerceIn(50, 90))
        }
    }
}

/** A banner: once loaded it shows a "Test Ad" label and reports to [adListener]; a tap opens it. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    @set:JvmName("assignAdListener")
    var adListener: AdListener? = null
    /** The request of the last [loadAd]. */
    var request: AdRequest? = null
        private set
    private var loaded = false
    private var destroyed = false

    init {
        setOnClickListener {
            if (loaded) adListener?.run { onAdClicked(); onAdOpened(); onAdLeftApplication() }
        }
    }

    fun setAdListener(listener: AdListener?) { adListener = listener }

    fun loadAd(adRequest: AdRequest) {
        val size = checkNotNull(adSize) { "The ad size and ad unit ID must be set before loadAd is called." }
        checkNotNull(adUnitId) { "The ad size and ad unit ID must be set before loadAd is called." }
        request = adRequest
        mainHandler.post {
            if (destroyed) return@post
            removeAllViews()
            val heightPx = (if (size.height > 0) size.height else 50) * resources.displayMetrics.density
            addView(TextView(context).apply { text = "Test Ad"; gravity = Gravity.CENTER },
                LayoutParams(LayoutParams.MATCH_PARENT, heightPx.toInt()))
            loaded = true
            Log.i(TAG, "Banner loaded: $adUnitId")
            adListener?.onAdLoaded()
        }
    }

    fun destroy() {
        destroyed = true
        loaded = false
        removeAllViews()
    }
}

/** A full-screen ad: loaded by [loadAd]; [show] opens it, and it closes on the next main-loop pass. */
class InterstitialAd(@Suppress("UNUSED_PARAMETER") context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(adRequest: AdRequest) {
        checkNotNull(adUnitId) { "The ad unit ID must be set on InterstitialAd before loadAd is called." }
        mainHandler.post {
            isLoaded = true
            Log.i(TAG, "Interstitial loaded: $adUnitId")
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) { Log.w(TAG, "The interstitial has not loaded."); return }
        isLoaded = false
        Log.i(TAG, "Interstitial shown: $adUnitId")
        adListener?.onAdOpened()
        mainHandler.post { adListener?.onAdClosed() }
    }
}
