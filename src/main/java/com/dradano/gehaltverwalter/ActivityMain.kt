/*
 * Runs the main screen, which pages through 161 yearly report pages stored in Realm and sends
 * drawer and toolbar actions on to other activities, dialogs and a TSV export. onCreate opens
 * Realm, counts launches in the "AdCount" preference and starts the consent lookup that leads to
 * adSet. It then builds the ViewPager around currentPosition and runs one-time data migrations
 * keyed on the stored version and flag preferences. Finally it may lock the screen behind a PIN.
 * Results from child activities come back through onActivityResult, which can show an interstitial
 * and refresh pages through tafelInitial, while UpdateListener receives billing results that
 * switch isPremium and the ad area.
 */
package com.dradano.gehaltverwalter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.loader.app.LoaderManager
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.SkuDetails
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import io.realm.Realm
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ActivityMain : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    FragmentReportYearly.OnFragmentInteractionListener,
    DialogDelete.NoticeDialogListener,
    DialogSelectCurrency.NoticeDialogListener,
    DialogSelectTheme.NoticeDialogListener,
    DialogTsvOutput.NoticeDialogListener,
    DialogLicense.NoticeDialogListener,
    DialogAdInfo.NoticeDialogListener,
    DialogPinLock.NoticeDialogListener,
    DialogInputPin.NoticeDialogListener {

    /**
     * Index of the page shown in the ViewPager, from 0 to COUNT_OF_PAGE - 1. onPageSelected keeps
     * it current, and the menu, range label and neighbour refreshes all read it.
     */
    private var currentPosition: Int = 0                                    //現在のフラグメントのポジションを受け取る
    /**
     * Ad state code. -1 means no answer yet, -2 means the consent form could not be shown, -3
     * means a consent form error, 100 means the banner loaded, and any other value is the first
     * load error code reported.
     */
    private var adLoad = -1                                                 //admob(GoogleServer)から広告を受信できたか？
    /**
     * Once set by an interstitial click, it stops both the interstitial reload in onAdClosed and
     * any further interstitial display in onActivityResult.
     */
    private var adClicked = false                                           //インタースティシャル広告タップの有無
    private lateinit var mUpdateListener: UpdateListener                    //アップデート通知
    /**
     * Number of PIN attempts. It becomes part of each PIN dialog's fragment tag, so every retry
     * dialog gets a new tag.
     */
    private var pinTry = 1                                                  //PINコード入力試行回数
    /**
     * While true, onOptionsItemSelected and onNavigationItemSelected ignore input, so the hidden
     * content cannot be reached before the PIN is verified.
     */
    private var isLocked = false                                            //PINコード認証完了の有無
    /**
     * Opened first in onCreate and closed in onDestroy. Its initialized state tells onDestroy
     * whether any other set-up happened.
     */
    lateinit var realm: Realm                           //Realm依存:初期化
    private lateinit var sectionsPagerAdapter: PagerAdapter    //Viewpagerの準備
    private val calendar = Calendar.getInstance()
    private var mAdView: AdView? = null
    private var mInterstitialAd: InterstitialAd? = null
    private lateinit var mBillingManager: BillingManager
    private lateinit var mLoaderManager: LoaderManager

    /**
     * Exposes the activity's LoaderManager so that code outside this class can start loaders in
     * the same ID space.
     */
    fun loaderManager(): LoaderManager = mLoaderManager

    fun updateListener(): UpdateListener = mUpdateListener

    companion object {
        /**
         * Loader IDs 0, 100 and 101 share one LoaderManager, so they must stay distinct. onPause
         * destroys all three.
         */
        const val ASYNC_LOADER_ID = 0
        const val TAG = "A_Main"                              //ログ表示タグ
        /**
         * Gives pages 0 through 160. The edge checks on 0 and 160 in tafelInitial and
         * onPageSelected depend on this count.
         */
        const val COUNT_OF_PAGE = 161
        /**
         * Request codes passed to startActivityForResult and switched on in onActivityResult.
         * INTENT_CODE_CURRENCY is also sent through restart and read back in onCreate.
         */
        const val INTENT_CODE_INPUT = 1992
        const val INTENT_CODE_CURRENCY = 1990
        const val INTENT_CODE_SETTING = 2000
        const val INTENT_CODE_GRAPH = 1996
        const val INTENT_CODE_FILE = 2018
        const val INTENT_CODE_EMAIL = 2020
        const val VERIFY_PURCHASE_CODE = 100
        const val CHECK_HOLD_CODE = 101
        /**
         * The body is empty, so every logD call has no effect at runtime.
         */
        fun logD(msg: String?) {}
    }

    //プライバシーポリシーの同意画面を出し、その結果に応じて、広告を展開
    override fun changeAdStatus(adSetNow: Boolean) {
        // The editor is only used when adSetNow is false, to store the chosen ad mode for later.
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        // A malformed privacy URL becomes null, and null is then passed to the builder.
        val privacyUrl: URL? = try {
            URL(getString(R.string.privacy_url))
        } catch (e: MalformedURLException) {
            null
        }
        // Declared as a nullable var before building so the listener object can refer to the form.
        // The form is assigned by the time load() fires onConsentFormLoaded.
        var consentForm: ConsentForm? = null
        consentForm = ConsentForm.Builder(this, privacyUrl)
            .withListener(
                object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        try {
                            consentForm?.show()
                        } catch (e: WindowManager.BadTokenException){
                            adLoad = -2
                        }
                    }

                    override fun onConsentFormOpened() {}
                    override fun onConsentFormError(errorDescription: String?) {
                        logD("onConsentFormError: $errorDescription")
                        adLoad = -3
                    }

                    override fun onConsentFormClosed(consentStatus: ConsentStatus?,
                                                     userPrefersAdFree: Boolean?) {
                        // With adSetNow true, the choice loads ads at once: personalized gives
                        // AdStatus 1 and non-personalized gives 0. With adSetNow false, only the
                        // "AdStatus" preference is written.
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> {
                                if (adSetNow) { adSet(true, 1) }
                                else{ editor.putInt("AdStatus", 1).apply() }
                            }
                            ConsentStatus.NON_PERSONALIZED -> {
                                if (adSetNow) { adSet(true, 0) }
                                else{ editor.putInt("AdStatus", 0).apply() }
                            }
                            ConsentStatus.UNKNOWN -> {
                                logD("たぶんエラー")
                                // An unknown status during start-up ends the activity, because ads
                                // cannot be configured without a consent answer.
                                if (adSetNow) {
                                    Toast.makeText(this@ActivityMain, R.string.error, Toast.LENGTH_SHORT).show()
                                    finish()
                                }
                            }
                            else -> {}
                        }
                    }
                }
            )
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
        // Loading is asynchronous. The form appears only when onConsentFormLoaded runs.
        consentForm.load()
    }

    //データをTSV形式に変換
    private fun data2tsv(): String {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // divisor scales every stored amount before it is formatted with the currency's digit
        // count.
        val (locale, digit, divisor) = getLocaleAndDigit(pref.getInt(getString(R.string.currency), 0))
        val format = getString(R.string.format_edit, digit)
        val totalLines = realm.where(Report::class.java).sort("year").findAll()
        // Items with id below 16 and items with id above 15 become two column groups, each sorted
        // by id. Together with the Dienst items, they set the column order of the header and of
        // every row.
        val staticItemFetch = realm.where(Item::class.java).lessThan("id", 16).sort("id").findAll()
        val monitoringItemFetch = realm.where(Item::class.java).greaterThan("id", 15).sort("id").findAll()
        val dienstItemFetch = realm.where(Dienst::class.java).sort("id").findAll()
        var str = ""
        str += getString(R.string.year) + "\t"
        str += getString(R.string.month) + "\t"
        for (item in staticItemFetch) if (item.isOn) str += item.name + "\t"
        for (item in monitoringItemFetch) if (item.isOn) str += item.name + "\t"
        for (item in dienstItemFetch) if (item.isOn) str += item.name + "\t"
        str += getString(R.string.text_memo) + "\n"
        // With no reports, the export is only the header line.
        if(totalLines.isEmpty()) return str
        else{
            val startYear: Int = totalLines.first()?.year ?: 0
            val endYear: Int = totalLines.last()?.year ?: 0
            val fiscal = pref.getInt("fiscal",0)

            // Walks every year from the first to the last year present, including years that have
            // no rows.
            for(i in startYear..endYear){
                val page = realm.where(Report::class.java).equalTo("year", i).sort("month").findAll()

                for (line in page) {
                    val staticFetch = pRecordFetch(line)
                    val monitoringFetch = mRecordFetch(line)
                    val dienstFetch = sRecordFetch(line)

                    // Months 0 to 11 are offsets from the fiscal start month. For example, with
                    // fiscal = 3 and month 9, the year is (9+3)/12 + i = i+1 and the month is
                    // (9+3)%12+1 = 1, so January of the next year.
                    if(line.month < 12) {
                        str += "${(line.month + fiscal) / 12 + i}\t"
                        str += "${(line.month + fiscal) % 12 + 1}\t"
                    }
                    else {
                        // Months 12, 13 and 14 are the three bonus rows. Each has a configured
                        // calendar month (defaults 2, 5 and 11). If that month is before the
                        // fiscal start, the row belongs to calendar year i+1.
                        val order = when (line.month) {
                            12 -> pref.getInt("special", 2)
                            13 -> pref.getInt("summer", 5)
                            else -> pref.getInt("winter", 11)
                        }
                        if(order < fiscal) str += "${i+1}\t"
                        else str += "$i\t"
                        // For bonus rows, the month column holds the user's label for that row,
                        // with string resources as fallbacks.
                        str += when (line.month) {
                            12 -> pref.getString("BONUS0", getString(R.string.row14))
                            13 -> pref.getString("BONUS1", getString(R.string.row17))
                            else ->  pref.getString("BONUS2", getString(R.string.row23))
                        }
                        str += "\t"
                    }

                    // The index advances for every item, shown or not. This keeps it aligned with
                    // the fetched value arrays, which follow the same id order.
                    var pCount = 0
                    for (item in staticItemFetch) {
                        if (item.isOn) str += String.format(locale, format, staticFetch[pCount] / divisor) + "\t"
                        pCount ++
                    }
                    var mCount = 0
                    for (item in monitoringItemFetch) {
                        if (item.isOn) str += String.format(locale, format, monitoringFetch[mCount] / divisor) + "\t"
                        mCount ++
                    }
                    var sCount = 0
                    for (item in dienstItemFetch) {
                        if (item.isOn) {
                            // Unit 0 values are stored in tenths, so 75 becomes "7.5". Unit 1
                            // values are hours times 100 plus minutes, so 130 becomes "1h 30".
                            when(item.unit){
                                0 -> {
                                    str += "${dienstFetch[sCount] / 10.0}"
                                }
                                1 -> {
                                    str += String.format("%dh %02d", dienstFetch[sCount] / 100, dienstFetch[sCount] % 100)
                                }
                            }
                            str += "\t"
                        }
                        sCount ++
                    }
                    str += "\n"
                }
            }
        }
        return str
    }

    override fun mailIntent() {
        // The timestamp makes the file name and the mail subject unique for each export.
        val df = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN)
        val time = df.format(Date())
        val file = File(cacheDir, "$time.tsv")
        val filePath = Uri.fromFile(file)
        logD(filePath.path)

        try{
            val str = data2tsv()
            // Shift_JIS is used only when the default locale equals Locale.JAPAN exactly. Every
            // other locale gets UTF-8.
            val encode = if(Locale.getDefault() == Locale.JAPAN) {Charset.forName("Shift_JIS")} else {Charsets.UTF_8}
            file.writeText(str, encode)
        } catch (e: FileNotFoundException) {
            logD("NOT FOUND")
            return
        }
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        val outputUri: Uri = FileProvider.getUriForFile(this, "com.dradano.gehaltverwalter.fileprovider", file)

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject, time))
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_meg))
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_STREAM, outputUri)
        logD(outputUri.toString())
        // The chooser is opened only if at least one app can handle ACTION_SEND. Otherwise nothing
        // happens.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(Intent.createChooser(intent, "Send TSV file..."), INTENT_CODE_EMAIL)
        } else {
            logD("Not found")
        }
    }

    override fun startIntent(position: Long) {
        val intent = Intent(this, ActivityInput::class.java)
        // The input activity receives the record id and the premium flag, then goes through the ad
        // gate in startIntentWithCheck.
        intent.putExtra("ID", position)
        intent.putExtra("PREMIUM", mUpdateListener.isPremium)
        startIntentWithCheck(intent, INTENT_CODE_INPUT)
    }

    //inputしたし、グラフがみたい時に、広告抽選用
    private fun startIntentWithCheck(intent: Intent, code: Int){
        // The gate applies only after more than 20 launches and for non-premium users. For
        // example, with AdCount 21 and adLoad -1, the loading hint is shown instead of the
        // activity.
        val adSwitchTrial = PreferenceManager.getDefaultSharedPreferences(this).getInt("AdCount",1)
        if(adSwitchTrial > 20 && !mUpdateListener.isPremium){
            // The target activity opens only when the banner has loaded and the ad area is
            // visible.
            if(adLoad == 100 && this.findViewById<FrameLayout>(R.id.adArea).visibility == View.VISIBLE){
                startActivityForResult(intent, code)
            }
            else {
                try {
                    val hint = DialogHint()
                    val args = Bundle()
                    args.putString("title", getString(R.string.is_loading_title))
                    // Chooses the hint text from adLoad: -1 gives the loading message, 3 gives the
                    // no-fill message, and any other code is put into the error message.
                    when (adLoad) {
                        -1 -> args.putString("meg", getString(R.string.is_loading_meg))
                        3 -> args.putString("meg", getString(R.string.no_fill_meg))
                        else -> args.putString("meg", getString(R.string.ad_load_error_meg, adLoad))
                    }
                    hint.arguments = args
                    hint.show(supportFragmentManager, "AD_NOT_DISPLAYED")
                } catch (e: IllegalStateException){
                    logD("IllegalStateException")
                }
            }
        }
        else{
            startActivityForResult(intent, code)
        }
    }

    override fun restart(code: Int) {
        val intent = Intent(this, ActivityMain::class.java)
        // Clearing the task replaces this activity with a fresh instance. Its INTENT_CODE extra,
        // being anything other than -1, stops onCreate from locking the screen again.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("INTENT_CODE", code)
        startActivity(intent)
    }

    override fun tafelInitial(isAllDelete: Boolean, isAllSet: Boolean) {
        // findFragmentByPosition returns the fragment the ViewPager already holds for that
        // position, or creates one, so the cast check skips anything that is not a year page.
        val fragmentNow = sectionsPagerAdapter.findFragmentByPosition(this.findViewById(R.id.viewPager), currentPosition)
        if(fragmentNow is FragmentReportYearly) { fragmentNow.totalUpdate() }

        // After a full delete only the menu is refreshed, so the create and delete icon matches
        // the now empty year.
        if(isAllDelete){
            invalidateOptionsMenu()
        }
        else if(isAllSet) {
            // Adjacent pages are kept alive beside the current one and must be refreshed too. Page
            // 0 has only a next neighbour and page 160 only a previous one.
            if(1 > currentPosition || 159 < currentPosition){
                if (currentPosition==0) {
                    val nextFragment = sectionsPagerAdapter.findFragmentByPosition(this.findViewById(R.id.viewPager), currentPosition + 1)
                    if (nextFragment is FragmentReportYearly) nextFragment.totalUpdate()
                }
                else if (currentPosition == 160){
                    val previousFragment = sectionsPagerAdapter.findFragmentByPosition(this.findViewById(R.id.viewPager), currentPosition - 1)
                    if (previousFragment is FragmentReportYearly) previousFragment.totalUpdate()
                }
            }
            else {
                val nextFragment = sectionsPagerAdapter.findFragmentByPosition(this.findViewById(R.id.viewPager), currentPosition + 1) //Position+1フラグメントの更新
                val previousFragment = sectionsPagerAdapter.findFragmentByPosition(this.findViewById(R.id.viewPager), currentPosition - 1) //Position-1フラグメントの更新
                // Both neighbours are refreshed only when both are year pages.
                if (nextFragment is FragmentReportYearly && previousFragment is FragmentReportYearly) {
                    nextFragment.totalUpdate()
                    previousFragment.totalUpdate()
                }
            }
        }
    }

    /**
     * Formats the fiscal year of a page as a start and end month. With fiscal 3 it gives April of
     * the year to March of the next. With fiscal 0, month -1 rolls back under Calendar's lenient
     * mode, so it gives January to December of the same year.
     */
    private fun getRange(position: Int): String {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val fiscal = pref.getInt("fiscal", 0)
        val c = Calendar.getInstance()
        val flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_ABBREV_MONTH
        c.set(position2year(position), fiscal, 1)
        var str = DateUtils.formatDateTime(this,c.timeInMillis, flags)
        c.set(position2year(position)+1, fiscal - 1, 1)
        str += " - " + DateUtils.formatDateTime(this,c.timeInMillis, flags)
        return str
    }

    private fun adSet(eea: Boolean, adStatus: Int){
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean("EEA", eea)
        editor.putInt("AdStatus", adStatus)
        // commit writes synchronously, so the EEA and AdStatus values are stored before the ad
        // requests below are built.
        editor.commit()

        mAdView = admobLoad(applicationContext,getString(R.string.banner_main))
        mAdView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                logD("Ad loaded from server.")
                adLoad = 100
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                logD("Ad Failed to load. $errorCode")
                // Only the first failure is recorded, because later failures leave the code
                // unchanged. A later successful load still overwrites it with 100.
                if(adLoad == -1) adLoad = errorCode
            }
        }
        findViewById<FrameLayout>(R.id.adArea).addView(mAdView)

        val adSetSwitch = PreferenceManager.getDefaultSharedPreferences(this).getInt("AdCount", 1)
        // Interstitials are prepared only after more than 15 launches.
        if(adSetSwitch > 15) {
            mInterstitialAd = interstitialLoad(applicationContext)
            mInterstitialAd?.adListener = object : AdListener() {
                override fun onAdClicked() { adClicked = true }
                // After an interstitial closes without a click, a new one is requested so that one
                // is ready for the next return in onActivityResult.
                override fun onAdClosed() {
                    if (!adClicked) {
                        val adRequest = AdRequest.Builder()
                        val pref = PreferenceManager.getDefaultSharedPreferences(this@ActivityMain)
                        countermeasureGDPR(pref, adRequest)
                        mInterstitialAd?.loadAd(adRequest.build())
                    }
                }
            }
        }
    }

    //GDPR関連-EUからのアクセスがあった場合
    private fun gdprEU() {
        val publisherIds = arrayOf(getString(R.string.admob_publisher_id))
        val consentInformation = getConsentInformationInstance(this)
        // The consent lookup is asynchronous. Every branch below, failure included, ends in adSet
        // or the consent form.
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                // Outside the EEA, ads are set up as personalized with EEA false. Inside it, or
                // when the location is unknown, the stored consent decides, and an unknown consent
                // opens the form.
                if (consentInformation.isRequestLocationInEeaOrUnknown) {
                    logD("EU対策あり")
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> adSet(true, 1)
                        ConsentStatus.NON_PERSONALIZED -> adSet(true, 0)
                        ConsentStatus.UNKNOWN -> changeAdStatus(true)
                        else -> {}
                    }
                } else {
                    logD("EU対策なし")
                    adSet(false, 1)
                }
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                logD("onFailedToUpdate: $errorDescription")
                // If the lookup fails, the user is treated as in the EEA but with personalized
                // ads.
                adSet(true, 1)
            }
        })
    }

    override fun finishApp() {
        finish()
    }

    override fun setPinCode(pin: String) {
        // Only premium users can store a PIN. Others get a toast and nothing is saved.
        if (!mUpdateListener.isPremium) {
            Toast.makeText(this, R.string.cannot_set_pin, Toast.LENGTH_SHORT).show()
            return
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PIN", pin).apply()
    }

    override fun verifyPinCode(pin: String) {
        val preferred = PreferenceManager.getDefaultSharedPreferences(this)
        val mainPin = preferred.getString("PIN", "")
        // An empty stored PIN never matches, so this path only unlocks when a PIN was actually
        // set.
        if (!mainPin.isNullOrEmpty() && pin == mainPin) {
            isLocked = false
            val c = this.findViewById<View>(R.id.content)
            c.visibility = View.VISIBLE
        } else {
            // Each wrong entry shows a new PIN dialog under a new tag, so attempts repeat without
            // limit.
            pinTry ++
            Toast.makeText(this, R.string.pin_incorrect, Toast.LENGTH_SHORT).show()
            val dialog = DialogInputPin()
            dialog.show(supportFragmentManager, "INPUT_PIN$pinTry")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Realm依存の初期化
        try { realm = Realm.getDefaultInstance() } catch (e: IllegalStateException) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        title = getString(R.string.app_name_display)                                    //アプリタイトルを変更
        // The theme must be applied before setContentView so that the inflated views use it.
        setTheme(appTheme(this, false))                                           //デザインの変更
        setContentView(R.layout.activity_main)                                          //AppCompatActivityはXML読み込みでは、setContent→setContentViewに
        setSupportActionBar(findViewById(R.id.toolbar))
        val preferred = PreferenceManager.getDefaultSharedPreferences(this)
        // The launch counter goes up on every start. It gates the review prompt here,
        // interstitials above 15 and the ad gate above 20.
        val adCount = preferred.getInt("AdCount", 1) //広告表示回数に応じて広告表示制御
        preferred.edit().putInt("AdCount", adCount + 1).apply()
        logD("アプリ起動回数(旧広告表示回数)：$adCount")

        //Inapp-Reviewについての措置
        if (adCount >= 10 && adCount % 4 == 0) {
            val manager = ReviewManagerFactory.create(this)
            manager.requestReviewFlow().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    manager.launchReviewFlow(this, task.result).addOnCompleteListener(ReviewCompleteListener)
                }
            }
        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        val density = displayMetrics.density

        //AdViewにAdviewを割り当てる
        val adWidthPx = findViewById<FrameLayout>(R.id.adArea).width.toFloat()               //adBannerに割り当てられている幅を所得：ここでは無理、収拾つかない

        //広告の表示サイズを画面幅から決定
        val adWidth = (if (adWidthPx == 0.0F) displayMetrics.widthPixels.toFloat() else adWidthPx ).div(density).toInt()
        adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

        
        val dispHeight = (displayMetrics.heightPixels / density).toInt()
        val dispWidth = (displayMetrics.widthPixels / density).toInt()

        logD("PX(Width x Height) = " + displayMetrics.widthPixels + " x " + displayMetrics.heightPixels)
        logD("DP(Width x Height) = " + dispWidth + " x " + dispHeight)
        logD("AD(Width x Height) = " + adSize?.width + " x " + adSize?.height)
        logD("DENSE = $density")
        gdprEU()
        mUpdateListener = UpdateListener()
        mBillingManager = BillingManager(WeakReference(this).get() ?: this)
        mLoaderManager = LoaderManager.getInstance(this)


        //NavigationDrawerの操作
        val toggle = ActionBarDrawerToggle(this, findViewById(R.id.drawer_layout), findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        //Pagerの準備
        val fiscal = preferred.getInt("fiscal",0)
        // Before the fiscal start month, the fiscal year is the previous calendar year. For
        // example, February (month 1) with fiscal 3 gives the previous year.
        val nowFiscalYear = calendar.get(Calendar.YEAR) - if(calendar.get(Calendar.MONTH) < fiscal) 1 else 0
        val fragmentManager = supportFragmentManager
        sectionsPagerAdapter = PagerAdapter(fragmentManager, this)
        findViewById<ViewPager>(R.id.viewPager).adapter = sectionsPagerAdapter

        //アプリ立ち上げ時に現在の年を表示
        findViewById<ViewPager>(R.id.viewPager).currentItem = year2position(nowFiscalYear)
        currentPosition = year2position(nowFiscalYear)
        findViewById<TextView>(R.id.nowYear).text = getRange(currentPosition)

        //Viewpagerを左右へスクロールしたときに、ViewPagerページ番号を西暦に変換して表示
        val viewpager = findViewById<ViewPager>(R.id.viewPager)
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                currentPosition = position
                findViewById<TextView>(R.id.nowYear).text = getRange(currentPosition)
                // Arrows are hidden at the first and last page. Any inner page shows both, which
                // also restores an arrow hidden at an edge.
                when(position){
                    0 -> {
                        findViewById<TextView>(R.id.prev).visibility = View.INVISIBLE
                    }
                    160 -> {
                        findViewById<TextView>(R.id.next).visibility = View.INVISIBLE
                    }
                    else -> {
                        findViewById<TextView>(R.id.prev).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.next).visibility = View.VISIBLE
                    }
                }
                // Rebuilding the menu makes onCreateOptionsMenu choose the create or delete icon
                // for the new year.
                invalidateOptionsMenu()
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

        //前の年ボタンの追加
        findViewById<TextView>(R.id.prev).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The arrows move one page. At the edges they are invisible, so the index stays
                // within 0 to 160.
                viewpager.currentItem = currentPosition - 1
            }
        })

        //次の年ボタンの追加
        findViewById<TextView>(R.id.next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                viewpager.currentItem = currentPosition + 1
            }
        })


        /*--初回起動時の処理現在変数・リスト-------------------------------------------------------------*/
        val checkItemList = arrayOf("Version", "EXTRA", "PREFtoREALM", "DIENST", "ADD_DIENST")
        val packageVersionCode = getVersionName(this)
        logD("Package version code: $packageVersionCode")
        logD("Current version code: " + preferred.getString(checkItemList[0], "0.0.0"))

        // Migrations run only when the stored version differs from the running one. Otherwise a
        // news check starts when online.
        if (preferred.getString(checkItemList[0], "0.0.0") != packageVersionCode) {
            //設定値をRealmへ移行
            fun prefToRealm(isFirstInstall: Boolean) {
                SeedItemsAction(this, preferred)(isFirstInstall)
            }
            //Dienstの初期化
            fun setupDienst() {
                SeedDienstAction(this)()
            }
            //AddDienstの初期化
            fun setupAddDienst() {
                ClearDienstAction(this)()
            }

            //バージョン等が0.0.0→初回起動時の初期設定
            if(preferred.getString(checkItemList[0], "0.0.0") == "0.0.0") {
                logD("初回インストール")
                preferred.edit().putBoolean(checkItemList[1], true).putBoolean(checkItemList[2], true).putBoolean(checkItemList[3], true).putBoolean(checkItemList[4], true).apply()
                val firstYear = position2year(currentPosition)
                realm.executeTransaction {
                    // Creates rows for months 0 to 14 of the current fiscal year. Each id is the
                    // current maximum plus one, read inside the transaction so that consecutive
                    // rows do not collide.
                    for (i in 0..14) {
                        val reportId = (this.realm.where(Report::class.java).max("id")?.toLong() ?: 0L) + 1L
                        val report = this.realm.createObject(Report::class.java, reportId)
                        report.year = firstYear
                        report.month = i
                    }
                }
                prefToRealm(true)
                setupDienst()
                setupAddDienst()
            }
            //0.0.0でないアップデート時
            else {
                logD("アップデート")
                //ボーナス行の追加
                if(!preferred.getBoolean(checkItemList[1], false)){
                    logD(checkItemList[1])
                    // Each year that has a month 0 row gets bonus rows 12, 13 and 14. Each row is
                    // added in its own transaction with an id computed just before it.
                    val reportFetchInitial = realm.where(Report::class.java).equalTo("month", 0).findAll().sort("year")
                    for (report in reportFetchInitial) {
                        for (i in 12..14) {
                            val reportId = (realm.where(Report::class.java).max("id")?.toLong() ?: 0L) + 1L
                            realm.executeTransaction {
                                realm.createObject(Report::class.java, reportId).apply {
                                    year = report.year
                                    month = i
                                }
                            }
                        }
                    }
                    preferred.edit().putBoolean(checkItemList[1], true).apply()
                }
                //設定値をRealmへ移行
                if(!preferred.getBoolean(checkItemList[2], false)){
                    logD(checkItemList[2])
                    prefToRealm(false)
                    preferred.edit().putBoolean(checkItemList[2], true).apply()
                }
                //Dienstの初期化
                if(!preferred.getBoolean(checkItemList[3], false)){
                    logD(checkItemList[3])
                    setupDienst()
                    preferred.edit().putBoolean(checkItemList[3], true).apply()
                }
                //AddDienstの初期化
                if(!preferred.getBoolean(checkItemList[4], false)){
                    logD(checkItemList[4])
                    setupAddDienst()
                    preferred.edit().putBoolean(checkItemList[4], true).apply()
                }
            }
        } else {
            logD("通常起動 更新チェック")
            if(isOnline(this)){
                val newsUrl = arrayOf(getString(R.string.news_url))
                val newsArgs = Bundle()
                logD("LoaderStart")
                mLoaderManager.restartLoader(ASYNC_LOADER_ID, newsArgs, NewsLoaderCallbacks(this, newsUrl, preferred))
            }
        }
        // The current version is stored after the migrations, so an interrupted start repeats only
        // the steps whose flags were not yet saved.
        preferred.edit().putString(checkItemList[0], getVersionName(this)).apply()
        logD("New version code: " + preferred.getString(checkItemList[0], "0.0.0"))
        // -1 means a normal launch. Any code sent through restart skips the PIN lock.
        val intCode = intent.getIntExtra("INTENT_CODE", -1)
        if(intCode == INTENT_CODE_CURRENCY){
            Toast.makeText(this, R.string.change_currency, Toast.LENGTH_SHORT).show()
        }
        else if (intCode == -1 && "" != preferred.getString("PIN", "")) {
            isLocked = true
            val c = this.findViewById<View>(R.id.content)
            c.visibility = View.INVISIBLE

            val dialog = DialogInputPin()
            dialog.show(supportFragmentManager, "INPUT_PIN$pinTry")
        }
        logD("onCreate end: $intCode")
    }

    override fun onPause() {
        super.onPause()
        val pb = findViewById<ProgressBar>(R.id.waitVerify)
        // Hides the purchase progress bar so it does not stay visible after the activity is left.
        pb.visibility = View.INVISIBLE
        // All loaders stop whenever the activity pauses.
        if(mLoaderManager.getLoader<String>(ASYNC_LOADER_ID) != null){
            mLoaderManager.destroyLoader(ASYNC_LOADER_ID)
        }
        if(mLoaderManager.getLoader<String>(VERIFY_PURCHASE_CODE) != null){
            mLoaderManager.destroyLoader(VERIFY_PURCHASE_CODE)
        }
        if(mLoaderManager.getLoader<String>(CHECK_HOLD_CODE) != null){
            mLoaderManager.destroyLoader(CHECK_HOLD_CODE)
        }
    }

    override fun onDestroy() {
        logD("onDestroy")
        // onCreate stops before any set-up when no database could be opened.
        if (!this::realm.isInitialized) return super.onDestroy()
        mBillingManager.destroy()
        // The ad view is detached and its listeners cleared before it is destroyed, and Realm is
        // closed last. UpdateListener.displayAd checks realm.isClosed to detect this state.
        findViewById<FrameLayout>(R.id.adArea).removeAllViews()
        mAdView?.adListener = null
        mAdView?.destroy()
        mAdView = null
        mInterstitialAd?.adListener = null
        mInterstitialAd = null
        realm.close()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //条件に応じてインタースティシャル広告を表示
        fun showInterPage(){
            if (mUpdateListener.isPremium) {
                logD("You are premium")
            }
            else if(adClicked) {
                logD("You are clicked interstitial ad")
            }
            else if(resultCode == Activity.RESULT_OK) {
                logD("You clicked banner ad")
            }
            else if (mInterstitialAd?.isLoaded == true) {
                logD("The interstitial loaded.")
                mInterstitialAd?.show()
            }
            else {
                logD("The interstitial wasn't loaded yet.")
            }
        }

        when(requestCode){
            // Returning from input refreshes only the current page, because isAllSet and
            // isAllDelete are both false.
            INTENT_CODE_INPUT -> {
                logD("Input Activityから復帰")
                showInterPage()
                tafelInitial(isAllSet = false, isAllDelete = false)
            }
            INTENT_CODE_SETTING -> {
                logD("Setting Activityから復帰:$resultCode")
                // Settings changes can affect every page and the fiscal range, so neighbours, the
                // range label and the menu are refreshed.
                if(resultCode == Activity.RESULT_OK){
                    tafelInitial(isAllSet = true, isAllDelete = false)
                    findViewById<TextView>(R.id.nowYear).text = getRange(currentPosition)
                    invalidateOptionsMenu()
                }
            }
            INTENT_CODE_FILE -> {
                logD("File Activityから復帰")
                // A file operation may replace data in any year, so the same full refresh runs
                // whatever the result code.
                tafelInitial(isAllSet = true, isAllDelete = false)
                findViewById<TextView>(R.id.nowYear).text = getRange(currentPosition)
                invalidateOptionsMenu()
            }
            INTENT_CODE_GRAPH -> {
                logD("Graph Activityから復帰")
                showInterPage()
            }
            INTENT_CODE_EMAIL -> {
                logD("EMAILから復帰")
            }
        }
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START)
        }
        else {
            if (!drawer.isDrawerOpen(GravityCompat.START)) {
                super.onBackPressed()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {             // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        val year = position2year(currentPosition)
        var setUp = false
        // The year's create or delete state is read from Realm every time the menu is rebuilt.
        val reportEmpty = realm.where(Report::class.java).equalTo("year", year).findAll().isEmpty()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Only the first menu item's icon is swapped: create when the year has no rows, delete
            // otherwise. If the drawable cannot be loaded, the existing icon is kept.
            val icon = if(i != 0) item.icon else (ContextCompat.getDrawable(this, if (reportEmpty) R.drawable.ic_create else R.drawable.ic_delete) ?: item.icon).also{ setUp = true }
            item.icon = if (setUp) icon else item.icon
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(isLocked) return true
        when (item.itemId) {
            R.id.menu_fab -> {
                val year = position2year(currentPosition)
                // An empty year gets rows for months 0 to 14, each created with the next id. A
                // year that has rows goes to the delete confirmation instead.
                if (realm.where(Report::class.java).equalTo("year", year).findAll().size == 0){
                    for(i in 0..14) {
                        val reportId = (realm.where(Report::class.java).max("id")?.toLong() ?: 0L) + 1L
                        realm.executeTransaction {
                            realm.createObject(Report::class.java, reportId).apply {
                                this.year = year
                                this.month = i
                            }
                        }
                        invalidateOptionsMenu()
                    }
                }
                else{
                    val deleteDialog = DialogDelete()
                    val args = Bundle()
                    args.putInt("YEAR", year)
                    deleteDialog.arguments = args
                    deleteDialog.show(supportFragmentManager, "HINT_DIALOG")
                }
                return true
            }
            R.id.menu_graph -> {
                val year = position2year(currentPosition)
                // The single-year graph opens only when the year has rows, and it goes through the
                // same ad gate as input.
                if(realm.where(Report::class.java).equalTo("year", year).findAll().size != 0) {
                    val graphIntent = Intent(this, ActivityGraph::class.java)
                    graphIntent.putExtra("YEAR1", year)
                    graphIntent.putExtra("ALL", false)
                    graphIntent.putExtra("PREMIUM", mUpdateListener.isPremium)
                    startIntentWithCheck(graphIntent, INTENT_CODE_GRAPH)
                }
                else{
                    Toast.makeText(this, getString(R.string.noData, year), Toast.LENGTH_SHORT).show()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The drawer closes before the lock check, so a locked screen still closes it but ignores
        // the choice.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        if(isLocked) return true

        when(item.itemId) {
            R.id.nav_change_item -> {
                val settingIntent = Intent(this, ActivitySetting::class.java)
                settingIntent.putExtra("PREMIUM", mUpdateListener.isPremium)
                startActivityForResult(settingIntent, INTENT_CODE_SETTING)
            }
            R.id.nav_backup_restore -> {
                val fileIntent = Intent(this, ActivityFile::class.java)
                fileIntent.putExtra("PREMIUM", mUpdateListener.isPremium)
                startActivityForResult(fileIntent, INTENT_CODE_FILE)
            }
            R.id.nav_output -> {
                val inquiryFragment = DialogTsvOutput()
                inquiryFragment.show(supportFragmentManager, "EXPORT")
            }
            R.id.nav_graph -> {
                // The whole-range graph uses the first and last years present, in year order.
                val yearFetch = realm.where(Report::class.java).sort("year").findAll()
                if (yearFetch.size != 0) {
                    val graphIntent = Intent(this, ActivityGraph::class.java)
                    graphIntent.putExtra("YEAR1", yearFetch.first()!!.year)
                    graphIntent.putExtra("YEAR2", yearFetch.last()!!.year)
                    graphIntent.putExtra("ALL", true)
                    graphIntent.putExtra("PREMIUM", mUpdateListener.isPremium)
                    startIntentWithCheck(graphIntent, INTENT_CODE_GRAPH)
                }
                else {
                    Toast.makeText(this, getString(R.string.noAllData), Toast.LENGTH_SHORT).show()
                }
            }

            R.id.nav_select_currency -> {
                val inquiryFragment = DialogSelectCurrency()
                inquiryFragment.show(supportFragmentManager, "SELECT_CURRENCY_DIALOG")
            }
            R.id.nav_select_theme -> {
                val inquiryFragment = DialogSelectTheme()
                inquiryFragment.show(supportFragmentManager, "SELECT_THEME_DIALOG")
            }
            R.id.nav_pin_lock -> {
                val inquiryFragment = DialogPinLock()
                inquiryFragment.show(supportFragmentManager, "PIN_LOCK")
            }

            R.id.nav_share -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                val url = getString(R.string.app_url)
                val appName = getString(R.string.app_name)
                val txt = "$appName\n$url"
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, txt)
                val intent = Intent.createChooser(shareIntent, null)
                if (shareIntent.resolveActivity(packageManager) != null) { startActivity(intent) }
            }
            R.id.nav_review -> {
                val uri = Uri.parse(getString(R.string.app_url))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }

            R.id.nav_update -> {
                val uri = Uri.parse(getString(R.string.release_url))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            R.id.nav_app -> {
                val inquiryFragment = DialogLicense()
                inquiryFragment.show(supportFragmentManager, "LICENSE")
            }
            R.id.nav_remove -> {
                try {
                    val inquiryFragment = DialogAdInfo()
                    // The bundle is attached before it is filled. Because it is the same object,
                    // the later values still reach the dialog.
                    val args = Bundle()
                    inquiryFragment.arguments = args

                    // Premium or on-hold users get the same message layout (case 2). A loaded
                    // product offer shows its description and price (case 1). With none of these,
                    // the dialog opens with empty arguments.
                    when {
                        mUpdateListener.isPremium -> {
                            args.putString("title", getString(R.string.remove_ad))
                            args.putString("meg", getString(R.string.premium_meg))
                            args.putInt("case", 2)
                        }
                        mUpdateListener.isHold -> {
                            args.putString("title", getString(R.string.remove_ad))
                            args.putString("meg", getString(R.string.hold_meg))
                            args.putInt("case", 2)
                        }
                        mUpdateListener.isLoaded -> {
                            args.putString("title", getString(R.string.remove_ad))
                            args.putString("meg", mUpdateListener.adDescription)
                            args.putString("adPrice", mUpdateListener.adPrice)
                            args.putInt("case", 1)
                        }
                        else -> {}
                    }
                    inquiryFragment.show(supportFragmentManager, "AD_INFO_DIALOG")
                } catch (e: IllegalStateException){
                    logD("IllegalStateException")
                }
            }
            R.id.nav_enquiry -> {
                val inquiryFragment = DialogHelp()
                inquiryFragment.show(supportFragmentManager, "Help")
            }
        }
        return true
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        logD("onResumeFragments")
        // Shows an error saved by couldNotPurchase once fragments are resumed, which is when a
        // dialog can be committed.
        if (mUpdateListener.shouldShowDialog)
            mUpdateListener.showErrorDialog(mUpdateListener.errorCode)
    }

    override fun purchaseDialog() {
        logD("purchaseDialog")
        // adDetails must have been assigned before this runs, because reading an unassigned
        // lateinit property throws.
        mBillingManager.initiatePurchaseFlow(mUpdateListener.adDetails)
    }

    /**
     * Only the fragment on screen is moved to resumed. Neighbouring pages are created but held in
     * a lower state.
     */
    inner class PagerAdapter(fm: FragmentManager, val context: Context) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT ){

        override fun getItem(position: Int): FragmentReportYearly {   /////ViewPagerに配置するフラグメント
            return FragmentReportYearly.newInstance(position)
        }

        override fun getCount(): Int {      // Show 161 total pages.
            return COUNT_OF_PAGE
        }

        /**
         * instantiateItem returns the fragment already attached for this position, or creates it
         * through getItem when there is none.
         */
        fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment {
            return instantiateItem(viewPager, position) as Fragment
        }
    }

    inner class UpdateListener : BillingManager.BillingUpdatesListener {
        val activity: ActivityMain get() = this@ActivityMain
        /**
         * Starts true, so ads, the launch-count ad gate and interstitials all treat the user as
         * premium until displayAd or statusUpdate sets it false.
         */
        var isPremium = true
        lateinit var adDetails: SkuDetails
        var adPrice = "OK"
        var adDescription = ""
        var isLoaded = false
        var shouldShowDialog = false
        var errorCode = 0
        var isHold = false

        override fun displayAd(isNow: Int) {
            logD("Ad is visible now. ($isNow)")
            isPremium = false
            // A closed Realm means onDestroy has already run, so the views are no longer touched.
            if(realm.isClosed) return
            findViewById<FrameLayout>(R.id.adArea).visibility = View.VISIBLE
            if(isNow != 0) Toast.makeText(this@ActivityMain, getString(R.string.error_check, isNow), Toast.LENGTH_LONG).show()
            val preferred = PreferenceManager.getDefaultSharedPreferences(this@ActivityMain)
            val id = preferred.getString(getString(R.string.orderId), "")

            // When an order id is stored, the hold check runs through a loader while the "OnHold"
            // count is below 10. At 10 or more, the id and the count are cleared.
            if(id != "") {
                val holdNow = preferred.getInt("OnHold", 0)
                if (holdNow < 10) {
                    logD("Need to check if the subscription is on hold: $holdNow")
                    if (isOnline(this@ActivityMain)) {
                        mLoaderManager.restartLoader(CHECK_HOLD_CODE, Bundle(), DisplayAdCallbacks(this, id, preferred, "OnHold", holdNow))
                    }
                } else {
                    preferred.edit().putString(getString(R.string.orderId), "").putInt("OnHold", 0).apply()
                }
            }
        }

        override fun startProgressBar() {
            val pb = findViewById<ProgressBar>(R.id.waitVerify)
            pb.visibility = View.VISIBLE
        }

        override fun stopProgressBar() {
            val pb = findViewById<ProgressBar>(R.id.waitVerify)
            pb.visibility = View.INVISIBLE
        }

        override fun onBillingClientSetupFinished() {
            logD("onBillingClientSetupFinished")
            // The premium product is queried only when online. Without it, adDetails stays
            // unassigned.
            if(!isOnline(this@ActivityMain)) return
            mBillingManager.querySkuDetailsAsync(listOf(getString(R.string.sku_premium)), SkuDetailsListener(this))
        }

        override fun statusUpdate(isValid: Boolean, error: Int, purchase: Boolean) {
            logD("statusUpdate(): $isValid, $error, $purchase")
            // isPremium follows every verification result.
            isPremium = isValid
            if (isValid) {
                logD("You are premium user.")
                // A verified new purchase shows the restart hint and returns. A verified existing
                // purchase changes only isPremium.
                if(purchase) {
                    logD("Purchase and verify success")
                    val hint = DialogHint()
                    val args = Bundle()
                    args.putString("meg", getString(R.string.restart_purchase))
                    hint.arguments = args
                    hint.show(supportFragmentManager, "PURCHASE_SUCCESS")
                    return
                }
            } else {
                logD("Verify not success")
                showErrorDialog(error)
                // A failed check that did not come from a purchase also shows the ads.
                if(!purchase) displayAd(0)
            }
        }

        override fun couldNotPurchase(error: Int) {
            logD("Error Code $error")
            // The error is stored rather than shown, and onResumeFragments displays it later.
            shouldShowDialog = true
            errorCode = error
        }

        fun showErrorDialog(error: Int) {
            // Code 0 means no error, so nothing is shown and the stored flags stay as they are.
            if (error != 0) {
                try {
                    val hint = DialogHint()
                    val args = Bundle()
                    args.putString("title", getString(R.string.error_title))
                    args.putString("meg", getString(R.string.error_code, error))
                    hint.arguments = args
                    hint.show(supportFragmentManager, "ERROR_CODE_DIALOG")
                    // The pending state is cleared only after the dialog was shown. If showing
                    // throws, the error stays pending for the next onResumeFragments.
                    shouldShowDialog = false
                    errorCode = 0
                } catch (e: IllegalStateException) {
                    logD("IllegalStateException")
                }
            }
        }
    }
}
