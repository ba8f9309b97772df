package com.dradano.gehaltverwalter

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/**
 * Starts stubs/server/web_services.py (the Drive v3 and web services stand-in) once, if nothing
 * answers on its port, and stops it when the JVM exits.
 */
object StubServer {
    const val PORT = 18080
    private var process: Process? = null

    @Synchronized
    fun ensureRunning() {
        if (answers()) return
        process = ProcessBuilder("python3", "stubs/server/web_services.py", PORT.toString())
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        val started = process!!
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        repeat(100) { if (answers()) return; Thread.sleep(100) }
        error("stub server did not answer on port $PORT")
    }

    /** Clears the stored Drive files and serves news.json again. */
    fun reset() = post("/reset", "{}")

    /** Serves [json] as the news document until the next reset. */
    fun setNews(json: String) = post("/news", json)

    private fun answers() = try { Socket("127.0.0.1", PORT).close(); true } catch (e: IOException) { false }

    private fun post(path: String, body: String) {
        ensureRunning()
        val conn = URL("http://127.0.0.1:$PORT$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
        check(conn.responseCode == 200) { "$path answered ${conn.responseCode}" }
        conn.disconnect()
    }
}
