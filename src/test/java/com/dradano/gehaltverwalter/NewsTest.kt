/*
 * Robolectric tests of the news shown on the main screen and of the loader that fetches it. The
 * first test points StubServer at made-up news documents, starts the main screen several times and
 * reads which news dialog appears. The second runs GetJSONLoader against a loopback server that
 * holds back its first answer until the loader has been stopped and started again.
 */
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * Builds a news document for the given number and version; only the English title changes with
     * the number, as "News <no>".
     */
    private fun news(no: Int, version: String) =
        """{"No.": $no, "Version": "$version", "EN": {"Title": "News $no", "Message": "m"}, "JP": {"Title": "J", "Message": "j"}}"""

    /** Starts the main screen and waits, boundedly, until its news loader has delivered. */
    private fun start(): ActivityMain {
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Waits up to 400 rounds of 25 ms, about ten seconds. The news counts as delivered once
        // the loader manager no longer holds the ASYNC_LOADER_ID loader.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (a.loaderManager().getLoader<Any>(ActivityMain.ASYNC_LOADER_ID) == null) return a
            Thread.sleep(25)
        }
        fail("news did not load")
        return a
    }

    /**
     * Gives the title argument of the dialog tagged NEWS_DIALOG, or null when no such dialog
     * exists.
     */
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
            // A higher number with another version shows the app's update title instead of the
            // news title, and NewsNo stays at 7.
            StubServer.setNews(news(8, "9.9"))
            assertEquals(a.getString(R.string.news_title), start().newsTitle())
            assertEquals(7, PreferenceManager.getDefaultSharedPreferences(a).getInt("NewsNo", 0))
        } finally {
            StubServer.setNews(File("stubs/server/news.json").readText())
        }
    }

    /** Reads one request's head, then answers [body]. */
    private fun Socket.answer(body: String) = use {
        val reader = getInputStream().bufferedReader()
        // Skips the request line and headers up to the blank line, or to end of stream, where
        // readLine gives null.
        while (!reader.readLine().isNullOrEmpty()) continue
        getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
    }

    @Test
    fun aLoadStoppedWhileItsRequestIsOutIsFetchedAgainOnTheNextStart() {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        thread {
            server.use {
                it.accept().let { s -> asked.countDown(); release.await(); s.answer("old") }
                it.accept().answer("fresh")
            }
        }
        val loader = GetJSONLoader(RuntimeEnvironment.getApplication(), arrayOf("http://127.0.0.1:${server.localPort}/news"))
        val delivered = mutableListOf<List<String>>()
        loader.registerListener(0) { _, data -> delivered.add(data!!.toList()) }
        loader.startLoading()
        asked.await(10, TimeUnit.SECONDS)
        loader.stopLoading() // the screen turns while the request is out
        release.countDown()
        loader.startLoading()
        repeat(400) { if (delivered.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        // Only the second answer may arrive. The held-back "old" reply belongs to the stopped load
        // and must not be delivered.
        assertEquals(listOf(listOf("fresh")), delivered)
    }
}
