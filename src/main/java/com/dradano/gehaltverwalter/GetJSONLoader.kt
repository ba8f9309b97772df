/*
 * Fetches each URL in turn with a blocking HTTP GET on the loader's background thread and returns
 * the response bodies as strings, in the same order as the URLs. Caching and start/stop handling
 * come from HttpLoader, and each body is read through its is2String.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class GetJSONLoader(
    context: Context,
    private val urls: Array<String>
) : HttpLoader(context) {

    override fun loadInBackground(): Array<String>? {
        // One result per URL; entries stay empty when a request fails
        val result = Array(urls.size) { "" }

        for (index in urls.indices) {
            val url = urls[index]
            var conn: HttpURLConnection? = null
            var isr: InputStream? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both connect and read give up after 10 seconds; a timeout arrives as an
                // IOException, so that entry stays empty.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.connect()

                // For an error status code, HttpURLConnection throws an IOException here instead
                // of returning a stream.
                isr = conn.inputStream
                result[index] = is2String(isr)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Cleanup runs for every URL, so a failure on one does not stop the loop from
                // trying the next.
                if (conn != null) {
                    conn.disconnect()
                }
                if (isr != null) {
                    try {
                        isr.close()
                    } catch (ignored: IOException) {
                    }

                }
            }
        }
        return result
    }

}
