/*
 * Fetches a JSON notice through GetJSONLoader and decides which dialog, if any, to show. A version
 * name that differs from the app's shows an update prompt first. Otherwise a "No." value unlike
 * the stored NewsNo shows the localized title and message and saves that number. Matching values
 * only log. A missing field or malformed text raises JSONException, which is printed, and no
 * dialog appears.
 */
package com.dradano.gehaltverwalter

import android.content.SharedPreferences
import android.os.Bundle

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

internal class NewsLoaderCallbacks(private val activity: ActivityMain, private val urls: Array<String>, private val pref: SharedPreferences) :
	LoaderManager.LoaderCallbacks<Array<String>> {

	override fun onCreateLoader(id: Int, args: Bundle?): Loader<Array<String>> {
			return GetJSONLoader(activity, urls)
	}

	override fun onLoadFinished(loader: Loader<Array<String>>, results: Array<String>?) {
		fun showNews(title: String, meg: String, pButton: String, mButton: String) {
			val dialog = DialogNews()
			val args = Bundle().apply {
				putString("title", title)
				putString("meg", meg)
				putString("pButton", pButton)
				putString("mButton", mButton)
			}
			dialog.arguments = args
			dialog.show(activity.supportFragmentManager, "NEWS_DIALOG")
		}

		// The news loader is destroyed before parsing, so it is gone even when parsing fails.
		activity.loaderManager().destroyLoader(ActivityMain.ASYNC_LOADER_ID)
		ActivityMain.logD(results?.get(0))
		try {
			// A null result becomes an empty string, which JSONObject rejects, so the catch ends
			// the method without a dialog.
			val json = if (results == null) "" else results[0]
			val root = JSONObject(json)
			val newsNo = root.getInt("No.")
			val latestVersion = root.getString("Version")
			when {
				// This branch wins over the news branch, and NewsNo is not saved here, so the news
				// still shows on a later load once the versions match.
				getVersionName(activity) != latestVersion -> {
					val title = activity.getString(R.string.news_title)
					val meg = activity.getString(R.string.news_meg)
					val pButton = activity.getString(R.string.next)
					val mButton = activity.getString(R.string.update)
					showNews(title, meg, pButton, mButton)
				}
				newsNo != pref.getInt("NewsNo", 0) -> {
					// Only the exact Japan locale selects the JP block; plain Japanese without a
					// country falls back to EN.
					val lang = if (Locale.getDefault() == Locale.JAPAN) "JP" else "EN"
					val news = root.getJSONObject(lang)
					val title = news.getString("Title")
					val meg = news.getString("Message")
					val pButton = activity.getString(R.string.next)
					val mButton = activity.getString(R.string.review)
					showNews(title, meg, pButton, mButton)
					// The number is saved after the dialog is shown, so each news number appears
					// once.
					pref.edit().putInt("NewsNo", newsNo).apply()
				}
				else -> ActivityMain.logD("通知は表示しなくていい")
			}
		} catch (e: JSONException) {
			e.printStackTrace()
		}
	}

	override fun onLoaderReset(loader: Loader<Array<String>>) {}
}
