/*
 * Hands out one Room database named "contacts.db", rebuilt only when BaseApplication.instance
 * differs from the instance it was last built for; @Synchronized keeps concurrent callers from
 * building two.
 */
package com.aldevex.contacts.vm

import android.app.Application
import androidx.room.Room
import com.aldevex.BaseApplication
import com.aldevex.db.local.AppDatabase

/** The running app's local contact database, opened once per app. */
internal object ContactDatabase {
    private var application: Application? = null
    private var database: AppDatabase? = null

    @Synchronized
    fun get(): AppDatabase {
        val app = BaseApplication.instance
        if (app !== application) {
            database = Room.databaseBuilder(app, AppDatabase::class.java, "contacts.db").build()
            application = app
        }
        return database!!
    }
}
