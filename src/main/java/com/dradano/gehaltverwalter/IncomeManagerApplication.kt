/*
 * Sets up the Realm database and the Mobile Ads SDK when the app process starts, and holds
 * app-wide helpers. These helpers map stored preference integers to theme styles and to locale and
 * currency formatting, build banner and interstitial ad requests that first pass through
 * countermeasureGDPR, convert between calendar years and zero-based list positions, and read the
 * version name and network state. Theme and consent settings come from the default
 * SharedPreferences, and the banner helper also reads the mutable top-level adSize.
 */
package com.dradano.gehaltverwalter

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import io.realm.Realm
import io.realm.RealmConfiguration
import java.util.Currency
import java.util.Locale
import kotlin.math.pow

class IncomeManagerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Realm.init must run before the default configuration is set; with schemaVersion 11,
        // Realm runs MyMigration when it opens an older on-disk schema.
        Realm.init(this)
        Realm.setDefaultConfiguration(
            //スキーマ変更
            RealmConfiguration.Builder()
                .schemaVersion(11)
                .migration(MyMigration())
                .build()
        )
        //AdMob初期化
        MobileAds.initialize(applicationContext) {
            Log.d("Admob", "Initialized")
        }
    }
}

/**
 * Offset used by year2position and position2year, so year 1958 is position 0.
 */
private const val START_OB_YEAR = 1958
const val PREMIUM = "PREMIUM"
const val SERVICE = 10
//応答の最大サイズ(KB)
const val SIZE = 16
//引数用key
const val ARG_PARAM1 = "param1"
const val ARG_PARAM2 = "param2"
const val ARG_PARAM3 = "param3"
const val ARG_PARAM4 = "param4"

//ad size
var adSize: AdSize? = null

//テストモード
const val debug = false

/**
 * リソースファイルから現在のテーマのIDを取得する
 *
 *
 * アクションバーの有無
 */
fun appTheme(context: Context, needActionBar: Boolean): Int {
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    // A missing theme key reads as 0, which falls through to the default style like any value
    // other than 1 or 2.
    val appTheme = sharedPreferences.getInt(context.getString(R.string.theme), 0)
    return if (needActionBar) {
        when (appTheme) {
            1 -> R.style.AppTheme_Fryxell
            2 -> R.style.AppTheme_Cranach
            else -> R.style.AppTheme_Default
        }
    } else {
        when (appTheme) {
            1 -> R.style.AppTheme_Fryxell_NoActionBar
            2 -> R.style.AppTheme_Cranach_NoActionBar
            else -> R.style.AppTheme_Default_NoActionBar
        }
    }

}

/**
 * EEA地域など、対策
 * pref : sharedPreferences
 * builder : AdRequest
 */
fun countermeasureGDPR(pref: SharedPreferences, builder: AdRequest.Builder) {
    // Only EEA users get special handling: an AdStatus of 0 adds the npa=1 extra that asks AdMob
    // for non-personalized ads, while -1, 1 or any other value leaves the builder untouched. It
    // must run before builder.build(), as both ad loaders do.
    if (pref.getBoolean("EEA", false)) {
        Log.d("AdMobLoad", "EU向け広告設定")
        when (pref.getInt("AdStatus", -1)) {
            -1 -> {
                //UNKNOWN
                Log.d("AdMobLoad", "UNKNOWN")
            }
            0 -> {
                //NPA
                Log.d("AdMobLoad", "Non-Personalized")
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            1 -> {
                //PA
                Log.d("AdMobLoad", "Personalized")
            }
        }
    } else {
        //NOP
        Log.d("AdMobLoad", "非EU向け広告設定")
    }
}

/***
 * インタースティシャル広告読み込み
 * @param      (Context) コンテキスト
 * @return     (InterstitialAd) インタースティシャル広告
 */
fun interstitialLoad(context: Context): InterstitialAd {
    val interstitial = InterstitialAd(context)
    val builder = AdRequest.Builder()
    interstitial.adUnitId = context.getString(R.string.interstitial_all)
    val pref = PreferenceManager.getDefaultSharedPreferences(context)
    //GDPR対策
    countermeasureGDPR(pref, builder)
    interstitial.loadAd(builder.build())
    return interstitial
}

/***
 * ADMOB読み込み
 * @param      (String) appId バナー IDの部分
 * @return     (AdView) 広告
 */
fun admobLoad(context: Context, appId: String): AdView {
    val mAdView = AdView(context)
    val builder = AdRequest.Builder()
    mAdView.adUnitId = appId
    val pref = PreferenceManager.getDefaultSharedPreferences(context)
    //GDPR対策
    countermeasureGDPR(pref, builder)

    // A null global adSize falls back to SMART_BANNER, and the size is set before loadAd because
    // the ad view needs a size before it can load.
    mAdView.adSize = adSize ?: AdSize.SMART_BANNER


    mAdView.loadAd(builder.build())
    return mAdView
}

/**
 * リソースファイルに対応したLocaleと桁数を返す
 * 0の場合はシステムのデフォルトLocaleを返す
 */
fun getLocaleAndDigit(checked: Int): Triple<Locale, Int, Double> {
    val locale = when (checked) {
        0 -> Locale.getDefault()
        1 -> Locale.US
        2 -> Locale.GERMANY
        3 -> Locale.UK
        4 -> Locale.CHINA
        5 -> Locale.JAPAN
        6 -> Locale("hi", "IN")
        else -> Locale.US
    }
    // The third value is 10^digit. For example, checked 2 gives Locale.GERMANY, the euro's 2
    // digits and 100.0, and checked 5 gives JAPAN with 0 digits and 1.0. Checked -2 takes the
    // fallback locale US but forces 3 digits, so it yields 1000.0.
    val digit = if (checked == -2) 3 else getCurrency(locale).defaultFractionDigits
    return Triple(locale, digit, 10.0.pow(digit.toDouble()))
}

/**
 * 通貨情報を返す。取得できない場合はアメリカ通貨を返す
 */
fun getCurrency(locale: Locale): Currency {
    // Currency.getInstance throws IllegalArgumentException for a locale with no supported country,
    // such as a language-only default locale, and that case falls back to US dollars.
    return try {
        Currency.getInstance(locale)
    } catch (iae: IllegalArgumentException) {
        Currency.getInstance(Locale.US)
    }
}

fun year2position(year: Int): Int {
    // For example, 2000 gives 42, and years before 1958 give negative positions.
    return year - START_OB_YEAR
}

fun position2year(position: Int): Int {
    return position + START_OB_YEAR
}

/**
 * versionNameを取得する
 *
 * @param context コンテキスト
 * @return 文字列化、取得できなかった場合は""
 */
fun getVersionName(context: Context): String {
    var versionName = ""
    val packageManager = context.packageManager
    val packageName = context.packageName
    val flags = 0
    try {
        versionName = packageManager.getPackageInfo(packageName, flags).versionName!!
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return versionName
}

/**
 * ネットワーク接続が可能かどうか調べる
 */
fun isOnline(context: Context?): Boolean {
    if (context == null) {
        return false
    }
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = cm.activeNetworkInfo
    // No active network (a null NetworkInfo) counts as offline, as does a null context above.
    return netInfo != null && netInfo.isConnected
}
