package com.dradano.gehaltverwalter

import android.content.Context
import com.google.ads.consent.ConsentInformation

/**
 * Get a consent information instance.
 * @return ConsentInformation instance
 */
fun getConsentInformationInstance(context: Context): ConsentInformation = ConsentInformation.getInstance(context)
