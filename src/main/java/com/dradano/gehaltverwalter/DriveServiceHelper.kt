package com.dradano.gehaltverwalter

import androidx.core.util.Pair
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs the Drive v3 calls of ActivityFile on a background thread; each returns a Task whose
 * listeners run on the main thread.
 */
class DriveServiceHelper(private val mDriveService: Drive) {

    /** Uploads a text file with the given name and content; the task yields the new file's id. */
    fun createFile(name: String, content: String): Task<String> = Tasks.call(mExecutor) {
        val metadata = File().setName(name).setMimeType(MIME_TYPE)
        val create = mDriveService.files().create(metadata, ByteArrayContent.fromString(MIME_TYPE, content))
        // One multipart request instead of a resumable session.
        create.mediaHttpUploader.isDirectUploadEnabled = true
        create.execute().id
    }

    /** Lists the files visible to the app. */
    fun queryFiles(): Task<FileList> = Tasks.call(mExecutor) {
        mDriveService.files().list().setSpaces("drive").execute()
    }

    /** Reads a file's name and its text. */
    fun readFile(fileId: String): Task<Pair<String, String>> = Tasks.call(mExecutor) {
        val name = mDriveService.files().get(fileId).execute().name
        val text = mDriveService.files().get(fileId).executeMediaAsInputStream().bufferedReader().use { it.readText() }
        Pair(name, text)
    }

    fun deleteFile(fileId: String): Task<Void?> = Tasks.call(mExecutor) {
        mDriveService.files().delete(fileId).execute()
    }

    companion object {
        private const val MIME_TYPE = "text/plain"
        private val mExecutor: Executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }
}
