/*
 * Restores app data from downloaded backup text, where the number of "^" fields in the first line
 * selects the layout. Settings go to pItems, mItems and SharedPreferences, and services go to
 * sItems, each write as its own Realm transaction. Whatever lines follow the header block become
 * report rows: all Reports are deleted, str2data rebuilds them, and a toast reports success or a
 * broken file.
 */
package com.dradano.gehaltverwalter

import android.widget.Toast

import androidx.core.util.Pair
import androidx.preference.PreferenceManager

import com.google.android.gms.tasks.OnSuccessListener

class RestoreFromCloudListener(val activity: ActivityFile) : OnSuccessListener<Pair<String, String>> {
    override fun onSuccess(pair: Pair<String, String>) {
        // Throws if the pair carries no text; only the second element is used.
        val str : String = pair.second!!
        var strSett : MutableList<String> = str.split("\n").toMutableList()  //1行目はバージョン情報
        val strVers : String = strSett[0]
        val strVersion : List<String> = strVers.split("^")
        var strSettings : List<String>
        lateinit var strService : List<String>
        // The field count picks the layout: 2 is the oldest, while 3 to 5 share 16 settings lines
        // plus a bonus line and differ only in the service lines that follow. Any other count
        // skips both branches, so the later removal drops the version line itself.
        when (strVersion.size) {
            2 -> {
                strSett.removeAt(0)
                strSettings = strSett[0].split("^") //2行目の設定値
                activity.str2pref3(strSettings)
                val strServiceList = activity.resources.getStringArray(R.array.service_arr)
                var i = 0
                for (item in activity.sItems) {
                    activity.realm.executeTransaction(RestoreCloudServiceTransaction(item, strServiceList, i))
                    i++
                }
            }
            5, 4, 3 -> {
                strSett.removeAt(0)
                // Each line runs in its own transaction, so a non-numeric wert throws and stops
                // the restore with earlier lines already committed.
                for (i in 0..15) {  //2-17行目の設定値
                    strSettings = strSett[0].split("^")
                    activity.realm.executeTransaction(RestoreCloudSettingTransaction(this, i, strSettings))
                    strSett.removeAt(0)
                }
                strSettings = strSett[0].split("^") //18行目ボーナス設定およびフラグ
                //SharedPreferencesに保存
                val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                editor.putString("BONUS0", strSettings[0])
                editor.putString("BONUS1", strSettings[1])
                editor.putString("BONUS2", strSettings[2])
                editor.putInt("special", Integer.parseInt(strSettings[3]))
                editor.putInt("summer", Integer.parseInt(strSettings[4]))
                editor.putInt("winter", Integer.parseInt(strSettings[5]))
                // Example: a line of 7 fields stores fiscal 0; index 6 is read only when there are
                // 8 or more fields.
                editor.putInt("fiscal", if(strSettings.size > 7) Integer.parseInt(strSettings[6]) else 0)    //項目がない場合は0
                editor.apply()
                when (strVersion.size) {
                    3 -> {  //サービスは既定の名前で初期化
                        val strServiceList = activity.resources.getStringArray(R.array.service_arr)
                        var i = 0
                        for (item in activity.sItems) {
                            activity.realm.executeTransaction(RestoreCloudServiceTransaction(item, strServiceList, i))
                            i++
                        }
                    }
                    4 -> {
                        // Removal comes before each read, so after the loop strSett[0] is still
                        // the last service line.
                        for (i in 0..4) {   //19-23行目のサービス名リスト
                            strSett.removeAt(0)
                            strService = strSett[0].split("^")
                            activity.realm.executeTransaction(RestoreCloudServiceListTransaction(this, i, strService))
                        }
                        for (i in 5..9) activity.realm.executeTransaction(ClearCloudServiceTransaction(this, i))  //不要項目を消去
                    }
                    5 -> {
                        // Consumes one line per sItems entry, so the header length depends on how
                        // many services exist.
                        for (item in activity.sItems) {   //サービスごとに1行
                            strSett.removeAt(0)
                            strService = strSett[0].split("^")
                            activity.realm.executeTransaction(RestoreCloudSingleServiceTransaction(item, strService))
                        }
                    }
                }
            }
        }

        // strSett[0] is still the last header line consumed, so this drops it. Example for layout
        // 3: the version line, 16 settings lines and the bonus line (indexes 0–17) are gone, so
        // the data starts at index 18; for layout 4 it starts at 23.
        strSett.removeAt(0)
        strSett.removeAt(strSett.size-1)
        ActivityFile.logD("データ行数:${strSett.size}")
        //Realm関連
        activity.realm.executeTransaction(ClearReportsTransaction(this))  //削除（全削除）
        if (activity.str2data(strSett)) {
            Toast.makeText(activity, R.string.restore_done, Toast.LENGTH_SHORT).show()
        } else {
            ActivityFile.logD("配列オーバー例外発生")
            Toast.makeText(activity, R.string.file_broken, Toast.LENGTH_SHORT).show()
        }
    }
}
