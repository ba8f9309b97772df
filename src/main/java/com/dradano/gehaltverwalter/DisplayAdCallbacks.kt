/*
 * Posts the orderId to the onHold_url address through an HttpPostLoader, then turns the reply into
 * a hold flag on the shared UpdateListener and a counter stored under prefKey. The counter is
 * reset to 0 only when the reply carries "OnHold" as true. A null result, an "NG" key, a reply
 * without "OnHold", "OnHold" false or unparsable JSON each store onHold + 1.
 */
package com.dradano.gehaltverwalter

import android.content.SharedPreferences
import android.os.Bundle

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import org.json.JSONException
import org.json.JSONObject

internal class DisplayAdCallbacks(private val listener: ActivityMain.UpdateListener,
                                  private val orderId: String,
                                  private val pref: SharedPreferences,
                                  private val prefKey: String,
                                  private val onHold: Int) : LoaderManager.LoaderCallbacks<Array<String>> {
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Array<String>> {
        val requestArr = ArrayList<HttpRequest>()
        val url = listener.activity.getString(R.string.onHold_url)
        val json = """{"orderId":"$orderId","reserved":""}"""
        requestArr.add(HttpRequest(url, json))
        return HttpPostLoader(listener.activity, requestArr)
    }

    override fun onLoadFinished(loader: Loader<Array<String>>, results: Array<String>?) {
        // Writes onHold + 1 rather than adding to the stored value, so repeated failures on one
        // instance all write the same number.
        fun countUpHold() { pref.edit().putInt(prefKey, onHold + 1).apply() }

        when {
            results == null -> countUpHold()
            else -> {
                try {
                    val json = JSONObject(results[0])
                    ActivityMain.logD(json.toString(2))
                    when {
                        json.has("NG") -> countUpHold()
                        json.has("OnHold") -> {
                            listener.isHold = json.getBoolean("OnHold")
                            // With onHold 3, a true flag stores 0 and a false flag stores 4.
                            pref.edit().putInt(prefKey, if (!listener.isHold) onHold + 1 else 0).apply()
                        }
                        else -> countUpHold()
                    }
                } catch (e: JSONException) {
                    countUpHold()
                }
            }
        }
        // In every branch except "OnHold", isHold keeps the value it had before this reply.
        ActivityMain.logD("Hold Status: ${listener.isHold}")
    }

    override fun onLoaderReset(loader: Loader<Array<String>>) {}
}
