/*
 * Sets up app-wide state in onCreate: the Application records itself as the instance that every
 * static accessor goes through, resets AppConfig and makes sure a device id exists. The companion
 * then serves preferences, resources, version data and the base URL from that instance. Reading
 * any of them before onCreate has run throws IllegalStateException. The GraphQL client, the
 * network module and the app component are built lazily on first use and then kept for the life of
 * the process.
 */
package com.aldevex

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.aldevex.util.RuntimeConfigUtil
import com.apollographql.apollo3.ApolloClient
import config.AppConfig
import java.util.UUID

/**
 * The app's Application: settings, the network clients and the app-wide view models.
 */
class BaseApplication : Application(), ViewModelStoreOwner {

    /**
     * View models stored here live as long as the Application object.
     */
    override val viewModelStore = ViewModelStore()

    /** The search context restored at startup when the brand has a dynamic one. */
    var searchContext: String? = null

    val appComponent by lazy { AppComponent(this) }

    /** The GraphQL client of the app's server ({base URL}/graphql). */
    val apolloClient: ApolloClient by lazy {
        // baseUrl is read once, when the client is first used. A later change to server_url does
        // not reach this client within the same process.
        ApolloClient.Builder().serverUrl("$baseUrl/graphql").build()
    }

    private val networkModule by lazy { NetworkModule(baseUrl) }

    fun networkModule(): NetworkModule = networkModule

    override fun onCreate() {
        super.onCreate()
        // This must come first, because preferences below goes through instance.
        current = this
        AppConfig.reset()
        // Only the first start creates the id; later starts keep it.
        if (preferences.getString("deviceId", null) == null) {
            preferences.edit().putString("deviceId", UUID.randomUUID().toString()).apply()
        }
        RuntimeConfigUtil.observeDebugFlag()
    }

    /**
     * Starts the app again from its launcher, reading the brand settings afresh.
     */
    fun restart() {
        AppConfig.reset()
        // Nothing is started when the package has no launch intent.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // NEW_TASK is needed to start an activity from the Application context, and CLEAR_TASK
        // removes the task's old activities first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    companion object {
        /** The preference that points the app at another server than the brand's mraBaseUrl. */
        const val SERVER_URL = "server_url"

        private var current: BaseApplication? = null

        @JvmStatic
        val instance: BaseApplication
            get() = current ?: throw IllegalStateException("BaseApplication not created")

        @JvmStatic
        val preferences: SharedPreferences
            get() = instance.getSharedPreferences(instance.packageName + "_preferences", Context.MODE_PRIVATE)

        @JvmStatic
        val appResources: Resources
            get() = instance.resources

        /** The REST server: the server_url preference when set, else the brand's mraBaseUrl. */
        @JvmStatic
        val baseUrl: String
            get() = preferences.getString(SERVER_URL, null).takeUnless { it.isNullOrEmpty() }
                ?: AppConfig.getInstance().getString("mraBaseUrl")

        /**
         * True when the smallest width is at least 600dp or the screen layout is large or larger.
         * For example, 411dp with a normal layout gives false.
         */
        @JvmStatic
        fun isTablet(): Boolean =
            appResources.configuration.smallestScreenWidthDp >= 600 ||
                (appResources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

        /**
         * A null versionName becomes an empty string.
         */
        @JvmStatic
        fun getVersionName(): String =
            instance.packageManager.getPackageInfo(instance.packageName, 0).versionName ?: ""

        @JvmStatic
        fun getVersionCode(): Int =
            instance.packageManager.getPackageInfo(instance.packageName, 0).longVersionCode.toInt()

        @JvmStatic
        fun getService(name: String): Any? = instance.getSystemService(name)

        @JvmStatic
        fun getAppContext(): Context = instance.applicationContext

        /** Whether the brand reports crashes (mraEnableCrashlytics). */
        @JvmStatic
        fun isCrashlyticsEnabled(): Boolean = AppConfig.getInstance().isEnabled("mraEnableCrashlytics")
    }
}
