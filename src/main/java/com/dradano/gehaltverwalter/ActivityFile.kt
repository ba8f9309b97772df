/*
 * Backs up and restores the app's salary data: Realm `Item`, `Dienst` and `Report` rows plus a few
 * shared preferences. Backups are timestamped ".income" text files, kept either in an external
 * storage folder or on Google Drive. `onCreate` opens Realm, builds a three-group list (storage,
 * Drive, account) and sends child clicks to `backup`, `filePick`, `backupToCloud` or `query`; the
 * file dialogs call back into `restore`, `remove`, `restoreFromCloud` and `removeFromCloud`.
 * `data2Str` writes one "^"-separated layout, and `restore` reads it plus older header layouts.
 * `mDriveServiceHelper` is set only while an account is signed in; a visible `pBar` marks a
 * running Drive task.
 */
package com.dradano.gehaltverwalter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import com.google.common.collect.ImmutableList
import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.where
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements both dialog listener interfaces, so `DialogFileCloud` and `DialogFileSelect` hand the
 * user's choice (a Drive file id or a local path) back to the override methods of this activity.
 */
class ActivityFile : AppCompatActivity(),
    DialogFileCloud.NoticeDialogListener,
    DialogFileSelect.NoticeDialogListener {
    /**
     * Opened in `onCreate` and closed in `onDestroy`; `pItems`, `mItems` and `sItems` are live
     * results of this instance and can only be used between those two calls.
     */
    lateinit var realm: Realm
    /**
     * Items with id below 16, sorted by id. The backup and restore code reads positions 0 to 15
     * and pairs position j here with position j of `mItems` on the same file line.
     */
    lateinit var pItems: RealmResults<Item>
    /**
     * Items with id above 15, sorted by id. Position j is written right after `pItems` position j
     * on each of the 16 item lines, as fields 4 to 7.
     */
    lateinit var mItems: RealmResults<Item>
    /**
     * All `Dienst` rows sorted by id. The backup writes positions 0 to 9 as ten service lines, and
     * the restore paths assume at least that many rows.
     */
    lateinit var sItems: RealmResults<Dienst>
    /**
     * Stays null for premium users, because the ad is only created when the "PREMIUM" extra is
     * false; `onDestroy` uses a safe call for that reason.
     */
    private var mAdView: AdView? = null

    /* google drive 関連 */
    var mDriveServiceHelper : DriveServiceHelper? = null

    /**
     * Built in `onCreate` with the email and Drive scopes, so `requestSignIn` must not run before
     * `onCreate`.
     */
    lateinit var mGoogleSignInClient : GoogleSignInClient

    /**
     * ログイン
     */
    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun requestSignIn() {
        // Logged only in debug builds, through `logD`.
        logD("Requesting sign-in")
        // The result comes back in `onActivityResult` under `REQUEST_CODE_SIGN_IN`, which lets it
        // be told apart from other activity results.
        startActivityForResult(mGoogleSignInClient.signInIntent, REQUEST_CODE_SIGN_IN)
    }

    /**
     * ログイン実行
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Calling super first keeps the default handling for request codes this activity does not
        // own.
        super.onActivityResult(requestCode, resultCode, resultData)
        // Only the sign-in request is handled; any other request code is left to super.
        if(requestCode == REQUEST_CODE_SIGN_IN){
            if(resultCode == Activity.RESULT_OK && resultData != null){
                handleSignInResult(resultData)
            } else {
                // A cancelled or failed sign-in clears the helper, so the Drive actions show the
                // `request_login` toast, and the account row falls back to `no_login`.
                logD("Sign-in 失敗")
                mDriveServiceHelper = null
                updateUI(null)
            }
        }
    }

    /**
     * Resolves the asynchronous sign-in task. Success builds the Drive helper and shows the email
     * in the account row; failure clears the helper, resets the row and shows an error dialog.
     */
    private fun handleSignInResult(result: Intent) {
        GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener{
            // Relies on an email being present in the account, which `requestEmail()` in
            // `onCreate` asks for.
            val email : String = it.email!!
            logD("Signed in as $email")
            // From here on the Drive menu entries work, because each of them checks
            // `mDriveServiceHelper` for null.
            mDriveServiceHelper = initializeHelper(it)
            updateUI(it)
        }.addOnFailureListener{
            // サインインエラーダイアログ
            logD("Unable to sign in. $it")
            mDriveServiceHelper = null
            updateUI(null)
            // `DialogHint` takes its text from the "title" and "meg" keys of its arguments bundle;
            // every error dialog in this activity is built the same way.
            val hint = DialogHint()
            val bundle = Bundle()
            bundle.putString("title", getString(R.string.error_title))
            bundle.putString("meg", getString(R.string.error_meg_sign_in))
            hint.arguments = bundle
            hint.show(supportFragmentManager, "SIGN_IN_ERROR")
        }
    }

    /**
     * Builds the Drive client used by all cloud actions. The credential asks for the same two
     * scopes requested at sign-in, and the client's root URL and application name come from string
     * resources.
     */
    private fun initializeHelper(googleAccount: GoogleSignInAccount) : DriveServiceHelper{
        // 選択したアカウントでのGoogleAccountCredentialの作成
        val credential = GoogleAccountCredential.usingOAuth2(this, ImmutableList.of(
            "https://www.googleapis.com/auth/drive.file",
            "https://www.googleapis.com/auth/drive.appdata"
        )
        )
        // Binds the credential to the account that just signed in, so Drive requests are made for
        // that user.
        credential.selectedAccount = googleAccount.account
        // Drive サービスオブジェクトの構築
        val googleDriveService = Drive.Builder(
            AndroidHttp.newCompatibleTransport(),
            GsonFactory(),
            credential).setRootUrl(getString(R.string.drive_root_url)).setApplicationName(getString(R.string.app_name)).build()
        // Wraps the Drive service; `createFile`, `queryFiles`, `readFile` and `deleteFile` on this
        // helper return tasks that the callers chain listeners onto.
        return DriveServiceHelper(googleDriveService)
    }

    /**
     * Rewrites the account row's label. It relies on the group order built in `onCreate`, where
     * group 2 is the account group and its only row is index 0.
     */
    private fun updateUI(googleAccount: GoogleSignInAccount?) {
        // The list and its adapter are set in `onCreate`, which runs before `onStart` and
        // `onActivityResult` call this method.
        val ev = findViewById<ExpandableListView>(R.id.expandableListView)
        val adapter = ev.expandableListAdapter
        if (adapter is FileAdapter) {
            // Position 2 is the account group and its single row is position 0.
            val accountRow: FileRow = adapter.list[2].fileRows[0]
            accountRow.rowName = if(googleAccount != null) {
                googleAccount.email!!
            } else {
                getString(R.string.no_login)
            }
            // Needed so the list redraws the row whose `rowName` was changed in place.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * アプリ起動　前回ログイン判定
     */
    override fun onStart() {
        // Runs each time the activity becomes visible, after `onCreate`, so the list adapter
        // already exists.
        super.onStart()

        // Reuses a previous sign-in without showing the sign-in screen again. When no account is
        // cached, the helper is left as it was and the row shows `no_login`.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if(account != null){
            mDriveServiceHelper = initializeHelper(account)
        }
        // Passes the account or null, so the row shows either the email or `no_login`.
        updateUI(account)
    }

    /**
     * Activity生成時処理
     */
    @SuppressLint("SetTextI18n")
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onCreate(savedInstanceState: Bundle?) {
        // `setTheme` comes before `setContentView`, so the inflated layout uses the chosen theme.
        super.onCreate(savedInstanceState)
        // Theme
        setTheme(appTheme(this, true))
        // The layout supplies `adSpaceFile`, `signInButton`, `expandableListView` and `pBar`,
        // which later code looks up by id.
        setContentView(R.layout.activity_file)
        // AD load
        if(!(intent.getBooleanExtra("PREMIUM", false))) {
            // Ads are only loaded when the caller did not pass `PREMIUM=true`; the default is
            // false, so the ad shows when the extra is missing.
            mAdView = admobLoad(applicationContext, getString(R.string.banner_file))
            findViewById<FrameLayout>(R.id.adSpaceFile).addView(mAdView)
        }
        // DB の準備のための情報取得
        realm = Realm.getDefaultInstance()
        // Ids below 16 fill the first half of each item line in the backup.
        pItems = realm.where<Item>().lessThan("id", 16).sort("id").findAll()
        // `greaterThan(15)` selects ids from 16 up, so no item falls into both lists.
        mItems = realm.where<Item>().greaterThan("id", 15).sort("id").findAll()
        // Used by both backup and restore for the service lines.
        sItems = realm.where<Dienst>().sort("id").findAll()
        // Google drive
        val signInOptions = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
                .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build()

        // Keeps the client in a field so `requestSignIn` can read its sign-in intent later.
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions)
        // Sign Inボタン
        findViewById<SignInButton>(R.id.signInButton)
                .setOnClickListener(SignInToggleListener(this))
        // Data
        val groupTitleArray = arrayOf(getString(R.string.storage), getString(R.string.google_drive), getString(R.string.account))
        // Each inner array gives the rows of the group at the same index. Groups 0 and 1 hold
        // backup (row 0) and restore (row 1), and group 2 holds one account row that `updateUI`
        // renames.
        val childTitle = arrayOf(
                arrayOf(getString(R.string.backup), getString(R.string.restore)),
                arrayOf(getString(R.string.backup), getString(R.string.restore)),
                arrayOf(getString(R.string.no_login))
        )
        // Pairs each group title with its rows; the order here fixes the group positions used in
        // the child click handler and in `updateUI`.
        val sections: ArrayList<FileSection> = arrayListOf()
        for (i in groupTitleArray.indices) {
            val rows: ArrayList<FileRow> = arrayListOf()
            // Iterates the titles themselves, not their indexes; each title becomes one `FileRow`.
            for (j in childTitle[i]) {
                rows.add(FileRow(j))
            }
            // One section per group title.
            sections.add(FileSection(groupTitleArray[i], rows))
        }
        // Adapter
        findViewById<ExpandableListView>(R.id.expandableListView)
                .setAdapter(FileAdapter(sections))
        // 展開
        for (i in 0 until findViewById<ExpandableListView>(R.id.expandableListView).expandableListAdapter.groupCount) {
            // Every group is expanded once here; the group click listener on the next line blocks
            // taps on group headers.
            findViewById<ExpandableListView>(R.id.expandableListView).expandGroup(i)
        }
        // 展開のみ（親項目）変更対応
        findViewById<ExpandableListView>(R.id.expandableListView).setOnGroupClickListener(BlockGroupClickListener)
        // Handles taps on the backup and restore rows; the account row in group 2 has no case in
        // the `when` below, and sign-in is done through `SignInButton` instead.
        findViewById<ExpandableListView>(R.id.expandableListView).setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            /**
             * バックアップ・復元（子項目）変更対応
             * @param parent
             * @param v
             * @param groupPosition
             * @param childPosition
             * @param id
             * @return
             */
            override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
                // 外部ストレージ書き込み権限の確認
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this@ActivityFile,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // On Android Q and older, a tap without the write permission only starts the
                    // permission request; the chosen action does not run, so the user must tap
                    // again after granting. The answer is shown in `onRequestPermissionsResult`.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this@ActivityFile,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(this@ActivityFile, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                    } else {
                        ActivityCompat.requestPermissions(this@ActivityFile, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                    }
                } else {
                    // Progress Barが生きていたら(何もせずに)戻る
                    if(findViewById<ProgressBar>(R.id.pBar).visibility == View.VISIBLE){
                        // A visible progress bar means a Drive task is still running, so the tap
                        // is swallowed and no second task starts.
                        return true
                    }
                    // Android 11 blocked
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && groupPosition == 0) {
                        // Above Q the permission check is skipped, because of its SDK condition.
                        // The local storage group is answered with a dialog instead, while the
                        // Drive group still goes on to the `when`.
                        val hint = DialogHint()
                        val bundle = Bundle()
                        bundle.putString("title", getString(R.string.not_available))
                        bundle.putString("meg", getString(R.string.error_meg_storage))
                        hint.arguments = bundle
                        hint.show(supportFragmentManager, "ANDROID11")
                        return true
                    }
                    // Mapping: group 0 row 0 is local backup, row 1 is local restore picking;
                    // group 1 row 0 is Drive backup, row 1 lists Drive backups. Other positions do
                    // nothing.
                    when (groupPosition) {
                        0 -> when (childPosition) {
                            0 -> backup()
                            1 -> filePick()
                        }
                        1 -> when (childPosition) {
                            0 -> backupToCloud()
                            1 -> query()
                        }
                    }
                }
                // Returning true marks the tap as handled, in every branch.
                return true
            }
        })
    }

    /**
     * Google Drive backup
     */
    private fun backupToCloud() {
        // ログイン判定
        if (mDriveServiceHelper != null) {
            // ここでPBar set
            findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE
            // The name is the current local time in the pattern yyyyMMdd_HHmmss plus ".income".
            // The digits run from year down to second, so sorting names as text sorts them by
            // time, which `filePick`'s reverse sort relies on.
            val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN).format(Date()) + ".income"
            // The text is built from Realm on the calling thread before the asynchronous create,
            // because Realm results belong to the thread that opened them.
            val content: String = data2Str()
            // ファイル作成
            mDriveServiceHelper!!.createFile(date, content)
                    .addOnSuccessListener{Toast.makeText(this, getString(R.string.save2cloud), Toast.LENGTH_SHORT).show()}
                    .addOnFailureListener{
                        // ファイル作成失敗　ダイアログ
                        val hint = DialogHint()
                        // Shown when the Drive create task fails; the complete listener below
                        // hides the progress bar after success and after failure alike.
                        val bundle = Bundle()
                        bundle.putString("title", getString(R.string.error_title))
                        bundle.putString("meg", getString(R.string.error_meg_create))
                        hint.arguments = bundle
                        hint.show(supportFragmentManager, "CREATE_FILE_TO_CLOUD")
                    }
                    .addOnCompleteListener {
                        // ここでPBar forgone
                        findViewById<ProgressBar>(R.id.pBar).visibility = View.INVISIBLE
                    }
        } else {
            // 未ログイン
            Toast.makeText(this, getString(R.string.request_login), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ストレージ　バックアップ
     */
    private fun backup() {
        // ストレージ保存状態確認
        if (!isExternalStorageWritable) {
            // External storage that is not mounted stops the backup before any folder is touched.
            Toast.makeText(this, R.string.unwritable, Toast.LENGTH_SHORT).show()
            // Nothing is written in this case, apart from the toast.
            return
        }
        // 保存用ディレクトリ
        val newDir = File(Environment.getExternalStorageDirectory(),EXPORT_DIRECTORY_NAME)
        // なければ作成・作成に失敗したら戻る
        if (!newDir.exists()) {
            // If the folder cannot be created the method returns with no toast, so the user gets
            // no message.
            if (!newDir.mkdirs()) return
        }
        // 保存処理
        val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN)
        // The same timestamped name as the Drive backup, so local and cloud files share one naming
        // rule.
        val fileName = date.format(Date()) + ".income"
        // The file sits directly in the `IncomeBackup` folder under external storage, which is the
        // folder `filePick` lists.
        val newFile = File(newDir, fileName)
        // `appendText` adds to the end of any file with the same name, so two backups within the
        // same second would end up in one file.
        newFile.appendText(data2Str())
        // バックアップ完了
        Toast.makeText(this, R.string.backup_done, Toast.LENGTH_SHORT).show()
        // Debug-only log of the written path.
        logD("FILE_PATH: "+ newFile.path)
    }

    /**
     * Google Driveへのクエリ
     */
    // Google Drive へのAccess
    private fun query() {
        // ログイン判定
        if (mDriveServiceHelper != null) {
            // ここでPBar set
            findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE
            // ファイルリストの取得　query
            mDriveServiceHelper!!.queryFiles()
                    .addOnSuccessListener { fileList: FileList ->
                        val fileNameList: MutableList<String> = ArrayList()
                        // Kept index-aligned with `fileNameList`, so position k of both lists
                        // refers to the same Drive file.
                        val fileIdList: MutableList<String> = ArrayList()
                        // Walks every file the helper's query returned; which files that is
                        // depends on `queryFiles`.
                        for (file in fileList.files) {
                            // Matches ".income" anywhere in the name, not only at the end.
                            if (file.name.contains(".income")) {
                                fileNameList.add(file.name)
                                // The id, not the name, is what `restoreFromCloud` and
                                // `removeFromCloud` later receive from the dialog.
                                fileIdList.add(file.id)
                            }
                        }
                        // When there are no matches, a toast appears instead of an empty dialog.
                        if (fileNameList.size != 0) {
                            val dialog = DialogFileCloud()
                            val args = Bundle()
                            // The dialog gets the names to show under "FILE_LIST" and the matching
                            // ids under "IDs", in the same order.
                            args.putStringArray("FILE_LIST", fileNameList.toTypedArray())
                            args.putStringArray("IDs", fileIdList.toTypedArray())
                            dialog.arguments = args
                            dialog.show(supportFragmentManager, "FILE_CLOUD")
                        } else {
                            // Shown when the query worked but no ".income" file was found.
                            Toast.makeText(this, getString(R.string.no_backup_file), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .addOnFailureListener{
                        // ファイルリスト取得失敗　ダイアログ
                        val hint = DialogHint()
                        // Shown when the listing task fails; the progress bar is hidden by the
                        // complete listener in both cases.
                        val bundle = Bundle()
                        bundle.putString("title", getString(R.string.error_title))
                        bundle.putString("meg", getString(R.string.error_meg_query))
                        hint.arguments = bundle
                        hint.show(supportFragmentManager, "QUERY_FILE")
                    }
                    .addOnCompleteListener {
                        // ここでPBar forgone
                        findViewById<ProgressBar>(R.id.pBar).visibility = View.INVISIBLE
                    }
        } else {
            // Without a signed-in account, nothing is queried.
            Toast.makeText(this, getString(R.string.request_login), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ストレージ　ファイル選択
     */
    private fun filePick(){
        // 保存用ディレクトリ
        val newDir = File(Environment.getExternalStorageDirectory(),EXPORT_DIRECTORY_NAME)
        // Logs the folder path in debug builds only.
        logD(newDir.path)
        // ディレクトリ存在判定
        if (newDir.exists()) {
            // `File.list()` returns null when the path is not a readable directory, so both null
            // and empty lead to the no-file toast.
            val fileNames = newDir.list()
            // Every entry in the folder is offered, not only names ending in ".income".
            if (fileNames == null || fileNames.isEmpty()) {
                Toast.makeText(this, R.string.no_backup_file, Toast.LENGTH_SHORT).show()
            } else{
                // リストソート
                fileNames.sortWith(kotlin.Comparator { a, b -> b.compareTo( a ) })
                // ダイアログフラグメントの作成
                val dialog = DialogFileSelect()
                // Names were sorted in reverse text order just above; with timestamp names, the
                // newest backup comes first.
                val args = Bundle()
                args.putString("title", getString(R.string.select_backup))
                args.putStringArray("item", fileNames)
                // The path ends in "/" so a chosen file name can be appended to it directly to
                // form the full path.
                args.putString("PATH", newDir.path + "/")
                dialog.arguments = args
                dialog.show(supportFragmentManager, "File_Select")
            }
        } else {
            // A missing folder means no local backup has ever been made on this device.
            Toast.makeText(this, R.string.not_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Google Drive　ファイル削除
     * @param fileId: (ファイルID)
     */
    override fun removeFromCloud(fileId: String) {
        // ログイン判定
        if (mDriveServiceHelper != null) {
            // ここでPBar set
            findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE
            // ファイル削除
            mDriveServiceHelper!!.deleteFile(fileId)
                    .addOnSuccessListener{Toast.makeText(this, getString(R.string.remove_done), Toast.LENGTH_SHORT).show()}
                    .addOnFailureListener{
                        // ファイル削除失敗　ダイアログ
                        val hint = DialogHint()
                        // Shown when the Drive delete task fails. When no account is signed in,
                        // `removeFromCloud` does nothing at all and shows no toast.
                        val bundle = Bundle()
                        bundle.putString("title", getString(R.string.error_title))
                        bundle.putString("meg", getString(R.string.error_meg_remove))
                        hint.arguments = bundle
                        hint.show(supportFragmentManager, "REMOVE_FILE")
                    }
                    .addOnCompleteListener {
                        // ここでPBar forgone
                        findViewById<ProgressBar>(R.id.pBar).visibility = View.INVISIBLE
                    }
        }
    }

    /**
     * ストレージファイル　ファイル削除
     * @param path: (ファイルパス)
     */
    override fun remove(path: String) {
        // `path` is the full file path chosen in `DialogFileSelect`.
        val removeFile = File(path)
        // The checks short-circuit in order: storage mounted, file exists, then the delete itself.
        // Delete is tried only when both earlier checks pass, and any false gives the same
        // `undeletable` toast.
        if (!isExternalStorageWritable ||!removeFile.exists() || !removeFile.delete()) {
            Toast.makeText(this, getString(R.string.undeletable), Toast.LENGTH_SHORT).show()
        } else {
            // Reached only when `delete()` returned true.
            Toast.makeText(this, getString(R.string.remove_done), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Google Drive 復元
     * @param fileId: (ファイルID)
     */
    override fun restoreFromCloud(fileId: String){
        // ログイン判定
        if (mDriveServiceHelper != null) {
            // ここでPBar set
            findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE
            // ファイル読み込み
            mDriveServiceHelper!!.readFile(fileId)
                    .addOnSuccessListener(RestoreFromCloudListener(this))
                    .addOnFailureListener{
                        // ファイル読み込み失敗　ダイアログ
                        val hint = DialogHint()
                        // A successful read goes to `RestoreFromCloudListener` with this activity;
                        // this dialog covers a failed read. With no signed-in account,
                        // `restoreFromCloud` does nothing.
                        val bundle = Bundle()
                        bundle.putString("title", getString(R.string.error_title))
                        bundle.putString("meg", getString(R.string.error_meg_restore))
                        hint.arguments = bundle
                        hint.show(supportFragmentManager, "RESTORE_FILE")
                    }
                    .addOnCompleteListener {
                        // ここでPBar forgone
                        findViewById<ProgressBar>(R.id.pBar).visibility = View.INVISIBLE
                    }
        }
    }

    /**
     *  ストレージファイル読み込み処理
     *  @param path: (ファイルパス)
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun restore(path: String) {
        // Debug log of the path chosen in the dialog.
        logD(path)
        // 外部ストレージの読み取り可否確認
        if (!isExternalStorageReadable) {
            // Reading also works on read-only media; see `isExternalStorageReadable`.
            Toast.makeText(this, R.string.unreadable, Toast.LENGTH_SHORT).show()
            // Returns before any Realm or preference change.
            return
        }
        // ファイルの確認
        val restoreName = File(path)
        // A missing file is only logged and returns with no toast and no changes.
        if (!restoreName.exists()) {
            logD("ERROR: FILE not FOUND")
            return
        }
        // Preference 準備
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Edits are only saved when `apply()` runs, which each branch below does for its own
        // preference values.
        val preEditor = pref.edit()
        // ファイルの読み込み準備
        val fileInputStream = FileInputStream(restoreName)
        // Uses the platform default charset, the same one `appendText`'s text is read back with on
        // the same device.
        val bufferedReader = BufferedReader(InputStreamReader(fileInputStream))
        // The whole file is loaded at once. Parsing then takes lines from the front with
        // `removeAt(0)`, so `backupList[0]` is always the next unread line, and what is left at
        // the end is the report section.
        val backupList: MutableList<String> = bufferedReader.readLines().toMutableList()
        // The header's token count picks the layout. `data2Str` writes "IncomeBackup^3^4^5^6",
        // which splits into 5 tokens. Kotlin `split` with a string treats "^" literally, not as a
        // regex.
        val times: List<String> = backupList[0].split(deli)
        // Report 読み込み形式のフラグ
        var flag = 4
        // Handled token counts: 2, the 3–5 group and 41/47; anything else is rejected by the else
        // branch.
        when(times.size) {
            // With 2 header tokens, the second line holds all settings in one "^" list, which
            // `str2pref3` reads. The `Boolean` it returns is not checked here.
            2 -> {
                // Preference の設定
                str2pref3(backupList[1].split(deli))
                // Service は既定の名前で初期化
                val sTitle: Array<String> = resources.getStringArray(R.array.service_arr)
                // Services get default names from `service_arr`, so that array must have at least
                // one entry per `Dienst` row. Each row is written in its own transaction.
                for ((index, item) in sItems.withIndex()){
                    realm.executeTransaction {
                        item.name = sTitle[index]
                        item.unit = 1
                        item.isOn = false
                    }
                }
                backupList.removeAt(0)
                // The header and the settings line are both consumed; reports follow.
                backupList.removeAt(0) // 2行消す
                flag = 3
            }
            // The current layout: header, then 16 item lines, one preference line, and zero, five
            // or ten service lines depending on the header token count.
            3, 4, 5 -> {
                // 行の削除
                backupList.removeAt(0)
                // pref_itemのロード
                for (j in 0 until 16) {
                    // Each item line has eight fields: name, isPlus, isOn and wert for
                    // `pItems[j]`, then the same four for `mItems[j]`. "A^1^0^250^B^0^1^0^" splits
                    // into nine tokens, the last one empty, and sets `pItems[j].wert` to 250.
                    val itemData = backupList[0].split(deli)
                    realm.executeTransaction {
                        pItems[j]?.let { item ->
                            item.name = itemData[0]
                            item.isPlus = itemData[1] == "1"
                            item.isOn = itemData[2] == "1"
                            // `wert` must parse as an `Int`; `toInt()` is called directly here,
                            // not through `text2Int`.
                            item.wert = itemData[3].toInt()
                        }
                        mItems[j]?.let { item ->
                            item.name = itemData[4]
                            item.isPlus = itemData[5] == "1"
                            item.isOn = itemData[6] == "1"
                            item.wert = itemData[7].toInt()
                        }
                    }
                    // Consumes the item line just read, so the loop reads 16 lines in a row.
                    backupList.removeAt(0)
                }
                // pref_prefのロード
                val preArray = backupList[0].split(deli)
                preEditor.putString("BONUS0", preArray[0])
                preEditor.putString("BONUS1", preArray[1])
                preEditor.putString("BONUS2", preArray[2])
                preEditor.putInt("special", preArray[3].toInt())
                preEditor.putInt("summer", preArray[4].toInt())
                preEditor.putInt("winter", preArray[5].toInt())
                preEditor.putInt("fiscal", if (preArray.size > 7) preArray[6].toInt() else 0)
                // Saves the six or seven preference values in one asynchronous write.
                preEditor.apply()
                // 行の削除
                backupList.removeAt(0)

                // Service の読み込み
                when(times.size) {
                    // Five header tokens, the layout `data2Str` writes, carry one service line per
                    // `Dienst` row: name, unit and isOn.
                    5 -> {
                        // The number of lines read equals the number of `Dienst` rows, so the file
                        // and the database must agree on that count.
                        for (item in sItems) {
                            val dData: List<String> = backupList[0].split(deli)
                            realm.executeTransaction {
                                item.name = dData[0]
                                item.unit = dData[1].toInt()
                                item.isOn = dData[2] == "1"
                            }
                            // Consumes each service line, leaving the report lines at the front.
                            backupList.removeAt(0)
                        }
                        // Flags 3 to 6 all go to `str2data` later; only flag 1 triggers the month
                        // 12 to 14 step.
                        flag = 6
                    }
                    // Four header tokens carry exactly five service lines. Rows 5 to 9 are then
                    // cleared to an empty name, unit 1 and off.
                    4 -> {
                        // Reads positions 0 to 4, one line each.
                        for (n in 0 until 5){
                            val dData: List<String> = backupList[0].split(deli)
                            realm.executeTransaction {
                                sItems[n]?.let { item ->
                                    item.name = dData[0]
                                    item.unit = dData[1].toInt()
                                    item.isOn = dData[2] == "1"
                                }
                            }
                            backupList.removeAt(0)
                        }
                        // No lines are read for positions 5 to 9.
                        for (n in 5 until 10){
                            realm.executeTransaction {
                                sItems[n]?.let { item ->
                                    item.name = ""
                                    item.unit = 1
                                    item.isOn = false
                                }
                            }
                        }
                        // Marks the four-token layout; it is parsed the same way as flags 3, 4 and
                        // 6 in the report step.
                        flag = 5
                    }
                    // Three header tokens carry no service lines, so every `Dienst` row is reset
                    // to its default name, unit 1 and off.
                    3 -> {
                        // `service_arr` supplies the default names by position.
                        val sTitle: Array<String> = resources.getStringArray(R.array.service_arr)
                        for ((index, item) in sItems.withIndex()){
                            realm.executeTransaction {
                                item.name = sTitle[index]
                                item.unit = 1
                                item.isOn = false
                            }
                        }
                        // Reports start right after the preference line in this layout.
                        flag = 4
                    }
                }
            }
            // 41 or 47 tokens mean all settings sit in the header line itself. Names are at j and
            // j+10, on flags at j+20 and j+30 for j 0 to 9; for example `times[23]` being "1"
            // turns `pItems[3]` on. Positions 10 to 15 are cleared.
            41, 47 -> {
                // Debug log of the header token count.
                logD("ヘッダー数:"+ times.size)
                // One transaction covers all 32 item updates in this branch.
                realm.executeTransaction {
                    for (j in 0 until 10) {
                        pItems[j]?.let { item ->
                            item.name = times[j]
                            item.isOn = times[j + 20] == "1"
                            item.wert = 0
                        }
                        mItems[j]?.let { item ->
                            item.name = times[j + 10]
                            item.isOn = times[j + 30] == "1"
                            item.wert = 0
                        }
                    }
                    for (j in 10 until 16) {
                        pItems[j]?.let { item ->
                            item.isPlus = true
                            item.name = ""
                            item.isOn = false
                            item.wert = 0
                        }
                        mItems[j]?.let { item ->
                            item.isPlus = false
                            item.name = ""
                            item.isOn = false
                            item.wert = 0
                        }
                    }
                }

                // With 41 tokens there are no preference values, so flag 1 is set and the stored
                // preferences stay unchanged.
                if (times.size == 41){
                    flag = 1
                } else {
                    // With 47 tokens, indexes 40 to 45 hold the three bonus strings and three
                    // ints; `fiscal` is forced to 0.
                    preEditor.putString("BONUS0", times[40])
                    preEditor.putString("BONUS1", times[41])
                    preEditor.putString("BONUS2", times[42])
                    preEditor.putInt("special", times[43].toInt())
                    preEditor.putInt("summer", times[44].toInt())
                    preEditor.putInt("winter", times[45].toInt())
                    preEditor.putInt("fiscal", 0)
                    flag = 2
                }
                // With 41 tokens the editor holds no edits, so `apply()` stores nothing new.
                preEditor.apply()
                // Only the header is consumed; every remaining line is a comma-separated report.
                backupList.removeAt(0) // 1行消す

                // Service next
                val sTitle: Array<String> = resources.getStringArray(R.array.service_arr)
                // These layouts carry no services, so each `Dienst` row gets its default name,
                // unit 1 and off.
                for ((index, item) in sItems.withIndex()){
                    realm.executeTransaction {
                        item.name = sTitle[index]
                        item.unit = 1
                        item.isOn = false
                    }
                }
            }
            else -> {
                // 対応していない形式
                Toast.makeText(this, R.string.old_file, Toast.LENGTH_SHORT).show()
                // Returns before the report reset below, so no data has been changed when a file
                // is rejected.
                return
            }
        }
        // Report のロード
        logD("データ行数:${backupList.size}")
        // All existing reports are deleted before any are read, so a restore replaces records
        // instead of merging. A broken file leaves only the records parsed before or after the
        // broken line.
        realm.executeTransaction { realm.where<Report>().findAll().deleteAllFromRealm() } // 一度リセット

        // Selects the report line layout that the header branch chose.
        when(flag){
            // Report 旧形式
            1, 2 -> {
                // Each remaining line is one report with comma fields: year, month, payment,
                // payment0 to 9, deduction, deduction0 to 9, net, then memo text from index 25.
                for (tt in backupList) {
                    val dData: List<String> = tt.split(",")
                    logD("配列の要素:${dData.size}個")
                    // `executeTransaction` cancels the transaction and rethrows when the block
                    // throws, so a short line adds no record. The toast shows for each such line,
                    // and the loop goes on.
                    try {
                        realm.executeTransaction {
                            // The next id is the current maximum plus one, or 0 for an empty
                            // table. It is computed inside the transaction, so ids 0, 1 and 2 give
                            // 3 next.
                            val id = realm.where<Report>().max("id")?.toLong()?.plus(1) ?: 0L
                            val mRep: Report = realm.createObject(Report::class.java, id)
                            // `text2Int` turns empty or non-numeric fields into 0 instead of
                            // failing.
                            mRep.year = text2Int(dData[0])
                            mRep.month = text2Int(dData[1])
                            mRep.payment = text2Int(dData[2])
                            mRep.payment0 = text2Int(dData[3])
                            mRep.payment1 = text2Int(dData[4])
                            mRep.payment2 = text2Int(dData[5])
                            mRep.payment3 = text2Int(dData[6])
                            mRep.payment4 = text2Int(dData[7])
                            mRep.payment5 = text2Int(dData[8])
                            mRep.payment6 = text2Int(dData[9])
                            mRep.payment7 = text2Int(dData[10])
                            mRep.payment8 = text2Int(dData[11])
                            mRep.payment9 = text2Int(dData[12])
                            mRep.deduction = text2Int(dData[13])
                            mRep.deduction0 = text2Int(dData[14])
                            mRep.deduction1 = text2Int(dData[15])
                            mRep.deduction2 = text2Int(dData[16])
                            mRep.deduction3 = text2Int(dData[17])
                            mRep.deduction4 = text2Int(dData[18])
                            mRep.deduction5 = text2Int(dData[19])
                            mRep.deduction6 = text2Int(dData[20])
                            mRep.deduction7 = text2Int(dData[21])
                            mRep.deduction8 = text2Int(dData[22])
                            mRep.deduction9 = text2Int(dData[23])
                            mRep.net = text2Int(dData[24])
                            // メモの復活（残りの要素を "," で連結）
                            val sb = StringBuilder("")
                            // The memo may itself contain commas, so indexes 25 and up are joined
                            // again; fields "a" and "b" at 25 and 26 give the memo "a,b".
                            for (i in 25 until dData.size) {
                                if (i != 25) sb.append(",")
                                sb.append(dData[i])
                            }
                            mRep.memo = sb.toString()
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        Toast.makeText(this, R.string.file_broken, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Report 新形式
            3, 4, 5, 6 -> {
                // `str2data` has already stored every pair it could parse; false only means at
                // least one pair was dropped. Returning here skips the success toast and the month
                // 12 to 14 step.
                if (!str2data(backupList)) {
                    Toast.makeText(this, R.string.file_broken, Toast.LENGTH_SHORT).show()
                    return
                }
            }
        } // when(flag)
        // ここまで記録の復元

        // 旧ファイル対策：月0の記録ごとに月12〜14の記録を追加
        if(flag == 1 && realm.where<Report>().findAll().size != 0) { // ファイルの旧記録あり
            // Months 12 to 14 never match `equalTo("month", 0)`, so the inserted records do not
            // join this list. Two years with month 0 give six new records.
            val list = realm.where<Report>().equalTo("month", 0).findAll().sort("year")
            for (rep in list) { // 年数分回す
                for (y in 12..14) { // 3つ
                    // Computed before each transaction; the previous insert has already committed,
                    // so each new id is one above the last.
                    val id = (realm.where<Report>().max("id")?.toLong() ?: 0L) + 1
                    realm.executeTransaction {
                        val nRep: Report = realm.createObject(Report::class.java, id)
                        nRep.year = rep.year
                        nRep.month = y
                    }
                }
            }
        }
        // Reached for every accepted layout unless `str2data` returned false.
        Toast.makeText(this, R.string.restore_done, Toast.LENGTH_SHORT).show()
    } // restore

    /**
     * 記録をファイル出力用にstring変換
     */
    private fun data2Str(): String {
        // Preference values are read with defaults, so a backup is complete even if a key was
        // never set.
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Only reports with a year above 1900 are exported, sorted by year.
        val rItems = realm.where<Report>().greaterThan("year", 1900).findAll().sort("year")
        // The title arrays supply a fallback when an item's name is null; the entry used is the
        // one at the item's position.
        val pTitle: Array<String> = resources.getStringArray(R.array.income_arr)
        val mTitle: Array<String> = resources.getStringArray(R.array.deduction_arr)
        val sTitle: Array<String> = resources.getStringArray(R.array.service_arr)
        // String 生成開始
        val sb = StringBuilder("${EXPORT_DIRECTORY_NAME}${deli}3${deli}4${deli}5${deli}6\n")// ヘッダー
        // Writes 16 lines of eight fields each, every field followed by "^", which matches the
        // item loop in `restore`.
        for (j in 0 until 16) {
            pItems[j]?.let { item ->
                sb.append(item.name ?: pTitle[j])
                sb.append(deli)
                sb.append(if (item.isPlus) 1 else 0)
                sb.append(deli)
                sb.append(if (item.isOn) 1 else 0)
                sb.append(deli)
                sb.append(item.wert)
                sb.append(deli)
            }
            mItems[j]?.let { item ->
                sb.append(item.name ?: mTitle[j])
                sb.append(deli)
                sb.append(if (item.isPlus) 1 else 0)
                sb.append(deli)
                sb.append(if (item.isOn) 1 else 0)
                sb.append(deli)
                sb.append(item.wert)
                sb.append(deli)
            }
            // The newline is written even when an item at position j is missing, which keeps the
            // line count at 16.
            sb.append("\n")
        }
        // preference 統合
        sb.append(pref.getString("BONUS0", getString(R.string.row14)))
        sb.append(deli)
        sb.append(pref.getString("BONUS1", getString(R.string.row17)))
        sb.append(deli)
        sb.append(pref.getString("BONUS2", getString(R.string.row23)))
        sb.append(deli)
        sb.append(pref.getInt("special", 2))
        sb.append(deli)
        sb.append(pref.getInt("summer", 5))
        sb.append(deli)
        sb.append(pref.getInt("winter", 11))
        sb.append(deli)
        sb.append(pref.getInt("fiscal", 0))
        sb.append(deli)
        // Ends the preference line; service lines follow.
        sb.append("\n")
        // service Item
        for (i in 0 until 10) {
            sItems[i]?.let { item ->
                sb.append(item.name ?: sTitle[i])
                sb.append(deli)
                sb.append(item.unit)
                sb.append(deli)
                sb.append(if (item.isOn) 1 else 0)
                sb.append(deli)
            }
            sb.append("\n")
        }
        // report item
        if(rItems.isEmpty()) return sb.toString()
        // Walks every year from the first to the last; a year with no reports gives an empty query
        // and writes nothing. First and last two apart means three queries.
        for (tt in (rItems.first()?.year ?: 0)..(rItems.last()?.year ?: 0)) { //年ごと
            val list = realm.where<Report>().equalTo("year", tt).sort("month").findAll()
            for(l in list) { // 月ごと
                // 47 comma fields in the order `str2data` reads them: year at 0, month at 1,
                // payment at 2, payment0 to F at 3 to 18, deduction at 19, deduction0 to F at 20
                // to 35, net at 36 and service0 to 9 at 37 to 46.
                sb.append(tt.toString() + "," + l.month + "," +l.payment + "," +
                        l.payment0 + "," +l.payment1 + "," +l.payment2 + "," +l.payment3 + "," +
                        l.payment4 + "," +l.payment5 + "," +l.payment6 + "," +l.payment7 + "," +
                        l.payment8 + "," +l.payment9 + "," +l.paymentA + "," +l.paymentB + "," +
                        l.paymentC + "," +l.paymentD + "," +l.paymentE + "," +l.paymentF + "," +

                        l.deduction + "," +l.deduction0 + "," +l.deduction1 + "," +l.deduction2 + "," +l.deduction3 + "," +
                        l.deduction4 + "," +l.deduction5 + "," +l.deduction6 + "," +l.deduction7 + "," +
                        l.deduction8 + "," +l.deduction9 + "," +l.deductionA + "," +l.deductionB + "," +
                        l.deductionC + "," +l.deductionD + "," +l.deductionE + "," +l.deductionF + "," +

                        l.net + "," +l.service0 + "," +l.service1 + "," +
                        l.service2 + "," +l.service3 + "," +l.service4+ "," +
                        l.service5 + "," +l.service6 + "," +l.service7 + "," +
                        l.service8 + "," +l.service9 + "\n")
                // The memo goes on its own line with newlines turned into tabs, so a multi-line
                // memo stays one line; `str2data` turns tabs back into newlines.
                sb.append(l.memo?.replace("\n", "\t") + "\n") // メモ 改行をタブに
            }
        }
        // Returns the complete text; callers write it to a file or send it to Drive unchanged.
        return sb.toString()
    }

    /**
     * str to Pref
     */
    fun str2pref3(setting: List<String>): Boolean {
        // Reads the settings list of the 2-token layout. Indexes follow the 41/47-token header:
        // names at j and j+10, on flags at j+20 and j+30, and preferences at 40 to 45. A short
        // list returns false.
        return try {
            logD("Prefの配列サイズ" + setting.size)
            // pref_item SのデータをRealmItemに移行
            realm.executeTransaction {
                for (j in 0 until 10) {
                    pItems[j]?.let { item ->
                        item.name = setting[j]
                        // A value other than "1" leaves the item off.
                        item.isOn = setting[j + 20] == "1"
                        item.wert = 0
                    }
                    mItems[j]?.let { item ->
                        item.name = setting[j + 10]
                        item.isOn = setting[j + 30] == "1"
                        item.wert = 0
                    }
                }
                // 特別収入
                if (setting.size > 47) {
                    // バージョンからの変換（設定があるかどうか）
                    for (j in 0 until 6) {
                        // Lists longer than 47 entries also carry items 10 to 15: income names 46
                        // to 51, deduction names 52 to 57, on flags 58 to 63 and 64 to 69. For
                        // j=0, `pItems[10]` gets its name from index 46 and its state from 58.
                        pItems[j + 10]?.let { item ->
                            item.name = setting[j + 46]
                            item.isOn = setting[j + 58] == "1"
                            item.wert = 0
                        }
                        mItems[j + 10]?.let { item ->
                            item.name = setting[j + 52]
                            item.isOn = setting[j + 64] == "1"
                            item.wert = 0
                        }
                    }
                } else {
                    // Shorter lists clear positions 10 to 15, keeping the income and deduction
                    // `isPlus` values.
                    for (j in 10 until 16) {
                        pItems[j]?.let { item ->
                            item.isPlus = true
                            item.name = ""
                            item.isOn = false
                            item.wert = 0
                        }
                        mItems[j]?.let { item ->
                            item.isPlus = false
                            item.name = ""
                            item.isOn = false
                            item.wert = 0
                        }
                    }
                }
            }
            // Preferences are written after the transaction, so a list too short for the items
            // throws before any preference changes; Realm cancels the transaction and the catch
            // returns false.
            val preEditor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            preEditor.putString("BONUS0", setting[40])
            preEditor.putString("BONUS1", setting[41])
            preEditor.putString("BONUS2", setting[42])
            preEditor.putInt("special", setting[43].toInt())
            preEditor.putInt("summer", setting[44].toInt())
            preEditor.putInt("winter", setting[45].toInt())
            // This layout carries no `fiscal` value.
            preEditor.putInt("fiscal", 0)
            preEditor.apply()
            // True means every index used above existed.
            true
        } catch (e: IndexOutOfBoundsException) {
            false
        }
    }

    /**
     * file to data Report
     */
    fun str2data(lines: List<String>): Boolean {
        // Becomes false when any pair fails; later pairs are still imported.
        var ret = true
        // Lines come in pairs: even index is the report, the next line is its memo. With an odd
        // count the last report has no memo line, so that record is removed and `ret` turns false.
        for(i in 0 until lines.size step 2) {
            // Report fields are split on ",", not on "^".
            val numbers: List<String> = lines[i].split(",")
            logD("$i ${lines[i]}")
            realm.executeTransaction {
                // The maximum id is read inside the transaction, so each new record follows the
                // one committed before it.
                val id = realm.where<Report>().max("id")?.toLong()?.plus(1) ?: 0L
                val nReport: Report = realm.createObject(Report::class.java, id)
                // The catch sits inside the transaction: the record created above is deleted again
                // and ret turns false.
                try {
                    // The memo is read first, so a missing memo line fails before any number is
                    // set; tabs are turned back into the newlines `data2Str` replaced.
                    nReport.memo = lines[i + 1].replace("\t", "\n")// メモ
                    nReport.year = text2Int(numbers[0])
                    nReport.month = text2Int(numbers[1])
                    nReport.payment = text2Int(numbers[2])
                    nReport.payment0 = text2Int(numbers[3])
                    nReport.payment1 = text2Int(numbers[4])
                    nReport.payment2 = text2Int(numbers[5])
                    nReport.payment3 = text2Int(numbers[6])
                    nReport.payment4 = text2Int(numbers[7])
                    nReport.payment5 = text2Int(numbers[8])
                    nReport.payment6 = text2Int(numbers[9])
                    nReport.payment7 = text2Int(numbers[10])
                    nReport.payment8 = text2Int(numbers[11])
                    nReport.payment9 = text2Int(numbers[12])
                    nReport.paymentA = text2Int(numbers[13])
                    nReport.paymentB = text2Int(numbers[14])
                    nReport.paymentC = text2Int(numbers[15])
                    nReport.paymentD = text2Int(numbers[16])
                    nReport.paymentE = text2Int(numbers[17])
                    nReport.paymentF = text2Int(numbers[18])

                    nReport.deduction = text2Int(numbers[19])
                    nReport.deduction0 = text2Int(numbers[20])
                    nReport.deduction1 = text2Int(numbers[21])
                    nReport.deduction2 = text2Int(numbers[22])
                    nReport.deduction3 = text2Int(numbers[23])
                    nReport.deduction4 = text2Int(numbers[24])
                    nReport.deduction5 = text2Int(numbers[25])
                    nReport.deduction6 = text2Int(numbers[26])
                    nReport.deduction7 = text2Int(numbers[27])
                    nReport.deduction8 = text2Int(numbers[28])
                    nReport.deduction9 = text2Int(numbers[29])
                    nReport.deductionA = text2Int(numbers[30])
                    nReport.deductionB = text2Int(numbers[31])
                    nReport.deductionC = text2Int(numbers[32])
                    nReport.deductionD = text2Int(numbers[33])
                    nReport.deductionE = text2Int(numbers[34])
                    nReport.deductionF = text2Int(numbers[35])

                    nReport.net = text2Int(numbers[36])

                    nReport.service0 = text2Int(numbers[37])
                    nReport.service1 = text2Int(numbers[38])
                    nReport.service2 = text2Int(numbers[39])
                    nReport.service3 = text2Int(numbers[40])
                    nReport.service4 = text2Int(numbers[41])

                    // Lines with 42 fields (indexes 0 to 41) leave service5 to 9 unset. A line
                    // with 43 to 46 fields throws at its first missing index and is removed.
                    if(42 < numbers.size) {
                        nReport.service5 = text2Int(numbers[42])
                        nReport.service6 = text2Int(numbers[43])
                        nReport.service7 = text2Int(numbers[44])
                        nReport.service8 = text2Int(numbers[45])
                        nReport.service9 = text2Int(numbers[46])
                    }
                } catch (e: IndexOutOfBoundsException) {
                    realm.where<Report>().equalTo("id", id).findAll().deleteAllFromRealm()
                    // The loop goes on after a failed pair, so one broken record does not stop
                    // later records.
                    ret = false
                }
            }
        }
        // True only when every pair was complete.
        return ret
    }

    /**
     * テキストをIntに変換
     * @param str : 変換前テキスト
     * @return : 変換後数値
     */
    private fun text2Int(str: String): Int {
        // Empty or non-numeric text becomes 0, so "" and "12a" give 0 while "-5" gives -5.
        return try {
            str.toInt()
        } catch (e: NumberFormatException) {
            0
        }
    }

    /**
     * パーミッションリクエスト
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the write-storage request started in the child click handler is handled here.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // if system grants the permission
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The grant is only reported; the user taps the backup or restore row again to run
                // it.
                Toast.makeText(this, R.string.available, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, R.string.permission, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Checks if external storage is available for read and write
     * @return boolean
     */
    private val isExternalStorageWritable: Boolean
        get() {
            // Writing needs the medium mounted read-write.
            val state = Environment.getExternalStorageState()
            // Any other state, including read-only, counts as not writable.
            return Environment.MEDIA_MOUNTED == state
        }

    /**
     * 読み取り可能
     */
    private val isExternalStorageReadable: Boolean
        get() {
            val state = Environment.getExternalStorageState()
            // Reading also accepts read-only media, so a restore can work where a backup cannot.
            return Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
        }

    /**
     * Inflates the single hint entry shown in the options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu resource provides `menu_hint`, which is handled below.
        menuInflater.inflate(R.menu.hint, menu)
        return true
    }

    /**
     * Only `menu_hint` is handled here; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_hint -> {
                val hint = DialogHint()
                val bundle = Bundle()
                bundle.putString("title", getString(R.string.hint))
                bundle.putString("meg", getString(R.string.dialog_backup_restore_meg))
                hint.arguments = bundle
                hint.show(supportFragmentManager, "HINT_DIALOG")
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks the hint item as consumed.
        return true
    }

    /**
     * Back is blocked while the progress bar is visible, so the activity is not left while a Drive
     * task is still running.
     */
    override fun onBackPressed() {
        // Progress Barが生きていたら(何もせずに)戻る
        if (findViewById<ProgressBar>(R.id.pBar).visibility == View.VISIBLE) {
            // Tells the user to wait instead of closing the screen.
            Toast.makeText(this, getString(R.string.load_wait), Toast.LENGTH_SHORT).show()
        } else {
            // With no task running, back closes the activity as usual.
            super.onBackPressed()
        }
    }

    /**
     * Releases what `onCreate` acquired.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The ad view is detached from its container before `destroy()`.
        findViewById<FrameLayout>(R.id.adSpaceFile).removeAllViews()
        mAdView?.destroy()
        // Closes the Realm; `pItems`, `mItems` and `sItems` cannot be used after this.
        realm.close()
    }

    /*
        定数定義ここから
     */
    companion object {
        /**
         * Log tag for `logD`.
         */
        const val TAG : String = "A_File"

        // バックアップファイル保存用ディレクトリ
        const val EXPORT_DIRECTORY_NAME = "IncomeBackup"
        /**
         * Request code for the write-storage permission, matched in `onRequestPermissionsResult`.
         */
        const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1
        /**
         * Separator for the header, item, preference and service lines; report lines use ","
         * instead. Splitting on it is literal, not a regex.
         */
        const val deli = "^"
        /**
         * Request code that tells the sign-in result apart in `onActivityResult`.
         */
        const val REQUEST_CODE_SIGN_IN = 804

        // Logcat debug用
        fun logD(text: String) {
            // Logs only in debug builds; release builds skip every `logD` call.
            if (BuildConfig.DEBUG ) Log.d(TAG, text)
        }
    }
}
