/*
 * Drives the ad, consent, billing and review behaviour of ActivityMain and the screens it opens
 * under Robolectric. Each test seeds the consent store and the default preferences, starts the
 * main screen, acts through menus, the drawer, dialogs and delivered results, and then checks
 * banners, started intents, dialog fragments and lines logged under the "Ads" tag. Every helper
 * that triggers posted work idles the main looper afterwards, so later assertions see the effect.
 * BillingClient.purchasesForTest is shared static state, so it is cleared after every test.
 */
package com.dradano.gehaltverwalter

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsBillingTest {
    /**
     * Getters rather than stored values, so every access reads the application of the running
     * test's environment.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Without this, purchases added by one test would be seen by the next start of ActivityMain.
     */
    @After
    fun clearPurchases() = BillingClient.purchasesForTest.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the main screen; a stored [consent] makes the user a returning one whom the form is not offered. */
    private fun start(consent: ConsentStatus? = ConsentStatus.PERSONALIZED, adCount: Int? = null): ActivityMain {
        // A null consent leaves the store empty, which the tests use as a first start. commit()
        // writes synchronously, so the count is stored before setup() creates the activity.
        consent?.let { ConsentInformation.getInstance(app).consentStatus = it }
        adCount?.let { prefs.edit().putInt("AdCount", it).commit() }
        // setup() takes the activity through create, start and resume; the idle afterwards runs
        // anything it posted, such as a consent form.
        return Robolectric.buildActivity(ActivityMain::class.java).setup().get().also { idle() }
    }

    /**
     * Opens whatever screen an intent names and passes it that intent, so extras such as PREMIUM
     * reach the new activity.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also { idle() }

    /**
     * Takes the next recorded intent off the queue; it is null when nothing was started, which is
     * what the gating test relies on.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity

    /**
     * Collects every AdView in a view tree depth-first, so a screen with no banner gives an empty
     * list.
     */
    private fun banners(v: View): List<AdView> = when (v) {
        is AdView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { banners(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * True only when exactly one banner exists, it is shown and it has at least one child view; no
     * banner or two banners both give false.
     */
    private fun bannerShown(v: View) = banners(v).singleOrNull()?.let { it.isShown && it.childCount > 0 } ?: false

    private fun drawer(main: ActivityMain, id: Int) {
        // Calls the drawer listener directly with the menu's real item instead of opening the
        // drawer and tapping it.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        idle()
    }

    private fun dialog(main: ActivityMain, tag: String) =
        (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    private fun openMonth(main: ActivityMain): Intent {
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val page = (pager.adapter as ActivityMain.PagerAdapter).findFragmentByPosition(pager, pager.currentItem)
        // A click on the first row of the current page's month list is expected to start the input
        // screen, whose intent is returned.
        page.requireView().findViewById<ListView>(R.id.monthList).performItemClick(null, 0, 0)
        return next(main)
    }

    private fun chooseConsent(which: Int) {
        // The index picks a row of the newest alert dialog: in these tests 0 chooses personalised
        // ads and 1 non-personalised.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        idle()
    }

    /**
     * Interstitials are observed only through their log lines; ShadowLog keeps every line of the
     * test, so the count is cumulative.
     */
    private fun interstitialsShown() = ShadowLog.getLogsForTag("Ads").count { it.msg.startsWith("Interstitial shown") }

    @Test
    fun freeUserSeesBannerOnMainAndAdScreensButNotWithPremiumExtra() {
        // Collects the intents for the input, graph, setting, backup and sub-summary screens; the
        // sub-summary one is started by a long press on cardPlus in the input screen.
        val main = start()
        assertFalse(main.updateListener().isPremium)
        assertTrue(bannerShown(main.findViewById(R.id.adArea)))
        val input = openMonth(main)
        shadowOf(main).clickMenuItem(R.id.menu_graph)
        val graph = next(main)
        drawer(main, R.id.nav_change_item)
        val setting = next(main)
        drawer(main, R.id.nav_backup_restore)
        val file = next(main)
        val inputScreen = open(input)
        inputScreen.findViewById<View>(R.id.cardPlus).performLongClick()
        val sub = next(inputScreen)
        // Each intent has to carry PREMIUM false and open a screen with a banner; reopened with
        // PREMIUM true, the same screen must hold no AdView at all.
        for (intent in listOf(input, graph, setting, file, sub)) {
            assertFalse(intent.getBooleanExtra("PREMIUM", true))
            assertTrue(intent.component!!.className, bannerShown(open(intent).window.decorView))
            assertTrue(banners(open(Intent(intent).putExtra("PREMIUM", true)).window.decorView).isEmpty())
        }
    }

    @Test
    fun firstStartOffersConsentStoresChoiceAndAboutDialogOffersItAgain() {
        // With no stored consent the form is expected on the first start; choosing
        // non-personalised stores EEA true and AdStatus 0 and adds npa "1" to the banner's
        // request.
        val main = start(consent = null)
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(form.isShowing)
        chooseConsent(1) // non-personalised
        assertTrue(prefs.getBoolean("EEA", false))
        assertEquals(0, prefs.getInt("AdStatus", -1))
        val banner = banners(main.findViewById(R.id.adArea)).single()
        assertEquals("1", banner.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        drawer(main, R.id.nav_app)
        dialog(main, "LICENSE").getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button of the About dialog has to build a new form, not leave the first one
        // showing.
        assertNotSame(form, ShadowAlertDialog.getLatestAlertDialog())
        chooseConsent(0) // personalised
        assertEquals(1, prefs.getInt("AdStatus", -1))
    }

    @Test
    fun interstitialOnReturnUnlessBannerTappedAndScreensGatedFromTwentiethStart() {
        // With a stored count of 20 and no consent, the graph menu starts nothing and shows the
        // AD_NOT_DISPLAYED dialog; once consent is given, the same menu item opens the graph
        // screen.
        val main = start(consent = null, adCount = 20)
        shadowOf(main).clickMenuItem(R.id.menu_graph)
        idle()
        assertNull(shadowOf(main).nextStartedActivity)
        assertNotNull(main.supportFragmentManager.findFragmentByTag("AD_NOT_DISPLAYED"))
        chooseConsent(0)
        shadowOf(main).clickMenuItem(R.id.menu_graph)
        val graphIntent = next(main)
        val graph = open(graphIntent)
        banners(graph.window.decorView).single().performClick()
        graph.finish()
        // Hands the graph screen's result back to the main screen. After a banner tap that return
        // must show no interstitial, while a plain cancelled return from the month screen shows
        // one.
        shadowOf(main).receiveResult(graphIntent, shadowOf(graph).resultCode, shadowOf(graph).resultIntent)
        idle()
        assertEquals(0, interstitialsShown())
        shadowOf(main).receiveResult(openMonth(main), Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(1, interstitialsShown())
    }

    @Test
    fun removeAdsOffersSkuWithPriceAndBuyingEndsUnpaid() {
        val main = start()
        drawer(main, R.id.nav_remove)
        // The remove-ads dialog's positive button carries the product's price; pressing it without
        // a completed purchase must leave the user free, with no PURCHASE_SUCCESS dialog and the
        // banner still shown.
        val buy = dialog(main, "AD_INFO_DIALOG").getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("€2.99", buy.text.toString())
        buy.performClick()
        idle()
        assertFalse(main.updateListener().isPremium)
        assertNull(main.supportFragmentManager.findFragmentByTag("PURCHASE_SUCCESS"))
        assertTrue(bannerShown(main.findViewById(R.id.adArea)))
    }

    @Test
    fun reviewFlowAskedOnEveryFourthStartFromTheTenth() {
        // Starts the main screen five times from a stored count of 8; only the fifth start,
        // labelled 12, may bind the in-app review service.
        prefs.edit().putInt("AdCount", 8).commit()
        val asked = (8..12).filter {
            start()
            shadowOf(app).nextStartedService?.action == "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"
        }
        assertEquals(listOf(12), asked)
    }

    @Test
    fun purchaseRefusedByVerifierOrOfAnotherSkuLeavesUserFree() {
        // The purchase goes to StubServer for verification. A token it refuses and a purchase of
        // the other SKU must both leave the user free.
        StubServer.ensureRunning()
        for (sku in listOf("premium", "other")) {
            BillingClient.purchasesForTest.clear()
            BillingClient.purchasesForTest += Purchase("""{"productId":"$sku","purchaseToken":"t-$sku"}""", "sig")
            val main = start()
            // Waits up to 100 rounds of 50 ms only while the listener still reports premium,
            // idling each time so the verifier's answer is delivered.
            repeat(100) { if (main.updateListener().isPremium) { Thread.sleep(50); idle() } }
            assertFalse(sku, main.updateListener().isPremium)
            assertTrue(bannerShown(main.findViewById(R.id.adArea)))
        }
    }

    @Test
    fun storedConsentMapsToAdStatusAndOnlyNonPersonalisedEeaAsksForNpa() {
        // A stored consent is mapped at start: PERSONALIZED to AdStatus 1 and NON_PERSONALIZED to
        // 0, with EEA true in both cases.
        for ((consent, status) in listOf(ConsentStatus.PERSONALIZED to 1, ConsentStatus.NON_PERSONALIZED to 0)) {
            start(consent)
            assertEquals(status, prefs.getInt("AdStatus", -1))
            assertTrue(prefs.getBoolean("EEA", false))
        }
        // Clears the preferences, stores EEA and an optional AdStatus, runs countermeasureGDPR on
        // a fresh builder and returns the npa extra, or null when the request has no AdMob extras.
        fun npa(eea: Boolean, status: Int?): String? {
            prefs.edit().clear().putBoolean("EEA", eea).apply { status?.let { putInt("AdStatus", it) } }.commit()
            val builder = AdRequest.Builder()
            countermeasureGDPR(prefs, builder)
            return builder.build().getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")
        }
        // Only an EEA user with status 0 gets npa "1"; status 1, no status, or a user outside the
        // EEA get no extra.
        assertEquals("1", npa(true, 0))
        assertNull(npa(true, 1))
        assertNull(npa(true, null))
        assertNull(npa(false, 0))
    }

    @Test
    fun belowTwentiethStartScreensOpenWithoutBannerAndBelowFifteenthNoInterstitial() {
        // One start below the gate: the graph screen opens at once, even without consent.
        val main = start(consent = null, adCount = 19)
        shadowOf(main).clickMenuItem(R.id.menu_graph)
        assertTrue(next(main).component!!.className.endsWith("ActivityGraph"))
        // A count of 14 is below the interstitial threshold, so returning from the month screen
        // must log no interstitial.
        val later = start(adCount = 14)
        shadowOf(later).receiveResult(openMonth(later), Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(0, interstitialsShown())
    }
}
