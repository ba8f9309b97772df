/*
 * Prints what the main screen shows: its title and year, the four columns of each month row and
 * the page totals. It then renders the whole window into a PNG file. StubServer has to run before
 * ActivityMain starts, and the looper has to be idle before the pager's current page view is read.
 */
package com.dradano.gehaltverwalter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric plays Android's part (the manifest's Application, then ActivityMain) and
 * this prints what the main screen shows, and draws it to target/main-screen.png.
 * Run with `mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        StubServer.ensureRunning()
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // The page fragment is looked up through the pager's adapter; requireView() throws if the
        // page has not been created yet.
        val page = (pager.adapter as ActivityMain.PagerAdapter).findFragmentByPosition(pager, pager.currentItem).requireView()
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text
        println("== ${activity.title} ==")
        println("Year: ${text(activity.window.decorView, R.id.nowYear)}")
        val list = page.findViewById<ListView>(R.id.monthList)
        // getView with no recycled view builds a fresh row for each index, so rows the list has
        // not laid out are printed too.
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            println(listOf(R.id.item1, R.id.item2, R.id.item3, R.id.item4).joinToString("\t") { text(row, it) })
        }
        println("Total\t${text(page, R.id.textIncome)}\t${text(page, R.id.textDeduction)}\t${text(page, R.id.textNet)}")
        val root = activity.window.decorView
        // The window size comes from the layout pass that setup() ran; in NATIVE graphics mode
        // draw() writes real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; opening the stream throws if the target
        // directory does not exist.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
