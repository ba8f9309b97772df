package com.dradano.gehaltverwalter

import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private fun news(no: Int, version: String) =
        """{"No.": $no, "Version": "$version", "EN": {"Title": "News $no", "Message": "m"}, "JP": {"Title": "J", "Message": "j"}}"""

    /** Starts the main screen and waits, boundedly, until its news loader has delivered. */
    private fun start(): ActivityMain {
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (a.loaderManager().getLoader<Any>(ActivityMain.ASYNC_LOADER_ID) == null) return a
            Thread.sleep(25)
        }
        fail("news did not load")
        return a
    }

    private fun ActivityMain.newsTitle() =
        (supportFragmentManager.findFragmentByTag("NEWS_DIALOG") as DialogFragment?)?.requireArguments()?.getString("title")

    @Test
    fun newerNewsShowsOnceAndAnOtherVersionAsksForUpdate() {
        StubServer.ensureRunning()
        try {
            StubServer.setNews(news(7, "1.0"))
            assertNull(start().newsTitle()) // first start: no news
            val a = start()
            assertEquals("News 7", a.newsTitle())
            assertNull(start().newsTitle())
            StubServer.setNews(news(8, "9.9"))
            assertEquals(a.getString(R.string.news_title), start().newsTitle())
            assertEquals(7, PreferenceManager.getDefaultSharedPreferences(a).getInt("NewsNo", 0))
        } finally {
            StubServer.setNews(File("stubs/server/news.json").readText())
        }
    }
}
