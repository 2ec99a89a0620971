/*
 * Starts the app's shared services in one fixed order when the process starts: preferences first,
 * then the local database, the web-service clients, Firebase, remote config, privacy and the push
 * SDK. The companion holds the application instance and the database so that code without a
 * Context can reach them.
 */
package com.draratra.mytao

import android.app.Application
import androidx.room.Room
import com.draratra.mytao.data.api.catalog.CatalogManager
import com.draratra.mytao.data.api.country.CountryManager
import com.draratra.mytao.data.api.direction.DirectionManager
import com.draratra.mytao.data.api.oauth.OAuthManager
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.api.scan.ScanProductManager
import com.draratra.mytao.data.api.search.SearchManager
import com.draratra.mytao.data.api.socialwall.SocialWallPostManager
import com.draratra.mytao.data.api.store.StoreManager
import com.draratra.mytao.data.api.user.UserManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.utils.TaoDatabase
import com.draratra.mytao.utils.privacy.PrivacyHelper
import com.google.firebase.FirebaseApp
import com.melvarel.sdk.SMManager
import com.melvarel.sdk.SMSettings

class TaoApp : Application() {

    companion object {
        /**
         * lateinit, so reading it before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var app: TaoApp

        /**
         * The local country and language tables; queries may run on the main thread.
         */
        var database: TaoDatabase? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so that every later step that reads TaoApp.app already finds
        // it.
        app = this
        // AppPrefs must be initialised before the counter below is incremented through it.
        AppPrefs.init(this)
        AppPrefs.incrementAppInitCounter()
        // Without allowMainThreadQueries, Room throws IllegalStateException for any query run on
        // the main thread.
        database = Room.databaseBuilder(this, TaoDatabase::class.java, "tao_database")
            .allowMainThreadQueries()
            .build()
        initApi()
        // Returns the default app when the Firebase init provider already made it.
        FirebaseApp.initializeApp(this)
        TaoRemoteConfigManager.init()
        PrivacyHelper.init()
        // The notification activity is assigned before start, so the push SDK already has it when
        // it starts.
        SMManager.NOTIFICATION_ACTIVITY = MainActivity::class.java
        SMManager.getInstance().start(SMSettings().apply { webServiceUrl = BuildConfig.BASE_URL_PUSH }, this)
    }

    /**
     * (Re)creates every web-service client with its base URL.
     */
    fun initApi() {
        // Most clients share the main base URL; OAuth and the social wall each have their own, and
        // DirectionManager takes none.
        CountryManager.init(BuildConfig.BASE_URL_TAO)
        CatalogManager.init(BuildConfig.BASE_URL_TAO)
        OAuthManager.init(BuildConfig.BASE_URL_OAUTH)
        UserManager.init(BuildConfig.BASE_URL_TAO)
        SearchManager.init(BuildConfig.BASE_URL_TAO)
        StoreManager.init(BuildConfig.BASE_URL_TAO)
        ScanProductManager.init(BuildConfig.BASE_URL_TAO)
        SocialWallPostManager.init(BuildConfig.BASE_URL_SOCIAL_WALL)
        DirectionManager.init()
    }
}
