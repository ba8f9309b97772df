package com.dradano.gehaltverwalter

import android.content.Context
import androidx.loader.content.AsyncTaskLoader
import java.io.IOException
import java.io.InputStream

/**
 * AsyncTaskLoader base class that caches the last delivered string array, so a restarted loader
 * hands it back without loading again. mIsStarted records whether a load has been forced since the
 * last stop, and subclasses supply loadInBackground.
 */
abstract class HttpLoader(context: Context) : AsyncTaskLoader<Array<String>>(context) {
    private var mIsStarted: Boolean = false
    protected var mResult: Array<String>? = null

    @Throws(IOException::class)
    protected fun is2String(inputStream: InputStream): String {
        val textBuilder = StringBuilder()
        inputStream.bufferedReader().use {
            textBuilder.append(it.readText())
        }
        return textBuilder.toString()
    }

    override fun onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult)
        } else if (!mIsStarted || takeContentChanged()) {
            forceLoad()
        }
    }

    // Only a finished load is cached; a cancelled one goes to onCanceled instead.
    override fun deliverResult(data: Array<String>?) {
        mResult = data
        super.deliverResult(data)
    }

    override fun onForceLoad() {
        super.onForceLoad()
        mIsStarted = true
    }

    override fun onStopLoading() {
        super.onStopLoading()
        mIsStarted = false
        // Stopping clears the flag and cancels any running load, so the next start forces a new
        // load unless a result is cached.
        cancelLoad()
    }
}
