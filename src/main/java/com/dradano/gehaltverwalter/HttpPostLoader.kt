/*
 * Posts each request's JSON body in turn and returns one response string per request, in the same
 * order as the input list. Each slot starts as an error JSON and is replaced either by a second
 * error JSON for a non-200 status or by the body read through is2String, and a failed request
 * never stops the ones after it.
 */
package com.dradano.gehaltverwalter

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class HttpPostLoader(
    context: Context,
    private val httpRequests: List<HttpRequest>
) : HttpLoader(context) {
    override fun loadInBackground(): Array<String>? {
        // Pre-filled so that a request which throws before any assignment keeps this value, and
        // result[i] always answers httpRequests[i].
        val result = Array(httpRequests.size) { "{\"NG\": 18}" }
        httpRequests.forEachIndexed { index, httpRequest ->
            // アドレス（接続先）
            val httpURL = httpRequest.url

            // http接続する変数
            var http: HttpURLConnection? = null

            // データを読み取るためのInputStreamクラス
            var inputStream: InputStream? = null

            // POSTデータを送信するためのOutputStreamクラス
            var os: OutputStream? = null
            try {
                // URL設定
                val url = URL(httpURL)
                // URL接続
                http = url.openConnection() as HttpURLConnection
                // 接続方法を指定
                http.requestMethod = "POST"
                // 接続のタイムアウトを設定する
                http.connectTimeout = 10000
                // Both limits are in milliseconds, so a stalled server can hold each request for
                // up to 10 s while connecting and up to 10 s while waiting on a read.
                http.readTimeout = 10000
                //HTTPヘッダーにJSONのデータタイプを指定
                http.setRequestProperty("Content-Type", "application/json;charset=UTF-8")
                //HTTPヘッダーにPOSTするJSONデータ長を指定
                http.setRequestProperty(
                    "Content-Length",
                    httpRequest.json.toByteArray(charset("UTF-8")).size.toString()
                )
                // データの送信に使うOutputStreamクラスを取得する
                http.connect()
                // The stream is taken after connect(), and the Content-Length set above counts
                // UTF-8 bytes rather than characters: a body such as {"a":"ä"} has 9 characters
                // but declares 10 bytes.
                os = http.outputStream
                // POSTするJSONデータを送信する
                os.write(httpRequest.json.toByteArray(charset("UTF-8")))
                // 戻り値がHTTP_OK = 200の場合
                if (http.responseCode != HttpURLConnection.HTTP_OK) {
                    // WebServerからの応答が、異常の場合
                    result[index] = "{\"NG\": 17}"
                } else {
                    // WebServerからの応答が、正常の場合
                    // データ読み込みのためのInputStreamクラスを取得
                    inputStream = http.inputStream
                    // InputStreamから文字列へ読み込む
                    result[index] = is2String(inputStream)
                }
            } catch (e: MalformedURLException) {
                // Caught inside the loop, so this slot keeps its placeholder and the next request
                // still runs.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // 終了時はHttp接続を切断
                http?.disconnect()
                // Close failures are swallowed so cleanup can never throw out of the loop and lose
                // the remaining requests.
                try {
                    // 終了時はInputStreamを閉じる
                    inputStream?.close()
                    // 終了時はOutputStreamを閉じる
                    os?.close()
                } catch (e: IOException) {
                    // NOP
                }

            }
        }
        return result
    }


}
