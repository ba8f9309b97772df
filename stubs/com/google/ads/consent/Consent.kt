// Stand-in for the Google consent SDK: answers as for a user in the EEA; the status is the last one the form returned.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.net.URL

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus?)
    fun onFailedToUpdateConsentInfo(errorDescription: String?)
}

class ConsentInformation private constructor(private val prefs: SharedPreferences) {
    /**
     * Always true here, whereas the SDK answers from the location its last consent info update
     * found.
     */
    val isRequestLocationInEeaOrUnknown: Boolean get() = true

    /** Kept in the stand-in's own preferences; UNKNOWN until the form returns a choice. */
    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString(KEY, null) ?: ConsentStatus.UNKNOWN.name)
        set(value) { prefs.edit().putString(KEY, value.name).apply() }

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        // Ignores the publisher IDs and fetches nothing, reporting the stored status, whereas the
        // SDK asks its server and can report a failure.
        mainHandler.post { listener.onConsentInfoUpdated(consentStatus) }
    }

    companion object {
        private const val KEY = "consent_status"
        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(
            context.applicationContext.getSharedPreferences("consent_standin", Context.MODE_PRIVATE))
    }
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(errorDescription: String?) {}
}

/** Offers the options it was built with in a plain dialog and stores the chosen status. */
class ConsentForm private constructor(
    private val context: Context,
    private val privacyUrl: URL?,
    private val listener: ConsentFormListener?,
    private val options: List<Pair<String, ConsentStatus?>>
) {
    private var loaded = false

    fun load() {
        mainHandler.post {
            if (options.isEmpty()) { listener?.onConsentFormError("No consent option"); return@post }
            loaded = true
            listener?.onConsentFormLoaded()
        }
    }

    fun show() {
        if (!loaded) { listener?.onConsentFormError("Consent form is not ready to be displayed."); return }
        val info = ConsentInformation.getInstance(context)
        AlertDialog.Builder(context)
            .setTitle(if (privacyUrl == null) "Ad consent" else "Ad consent (privacy policy: $privacyUrl)")
            .setCancelable(false)
            .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                val status = options[which].second
                if (status != null) info.consentStatus = status
                listener?.onConsentFormClosed(status ?: info.consentStatus, status == null)
            }
            .show()
        listener?.onConsentFormOpened()
    }

    class Builder(private val context: Context, private val privacyUrl: URL?) {
        private var listener: ConsentFormListener? = null
        private val options = ArrayList<Pair<String, ConsentStatus?>>()
        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = apply { options += "Personalized ads" to ConsentStatus.PERSONALIZED }
        fun withNonPersonalizedAdsOption() = apply { options += "Non-personalized ads" to ConsentStatus.NON_PERSONALIZED }
        /** The ad-free choice keeps the stored status and reports userPrefersAdFree = true. */
        fun withAdFreeOption() = apply { options += "Ad-free version" to null }
        fun build() = ConsentForm(context, privacyUrl, listener, options.toList())
    }
}
