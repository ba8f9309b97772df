// Stand-in for Google Mobile Ads' AdMob adapter: only the key for an AdRequest's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
