package com.dradano.gehaltverwalter

import android.app.Application
import android.util.Log
import com.google.android.gms.ads.MobileAds
import io.realm.Realm
import io.realm.RealmConfiguration

class IncomeManagerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Realm must be initialised before the default configuration is set or any Realm is
        // opened.
        Realm.init(this)
        Realm.setDefaultConfiguration(
            //スキーマ変更
            RealmConfiguration.Builder()
                .schemaVersion(11)
                .migration(MyMigration())
                .build()
        )
        //AdMob初期化
        MobileAds.initialize(applicationContext) {
            Log.d("Admob", "Initialized")
        }
    }
}
