/*
 * Gets a per-install id on first use. It reads the id from shared preferences, or creates a random
 * UUID and stores it if none is saved. Later calls return the cached value.
 */
package ru.velrevik.boxprinter.infrastructure

import android.content.SharedPreferences

import java.util.UUID
import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class AppInstanceIdProviderImpl(val prefs: SharedPreferences) : AppInstanceIdProvider {
    private val APP_INSTANCE_ID_KEY = "appinstanceid"
    private val appInstanceIdContext = Executors
        .newSingleThreadExecutor()
        .asCoroutineDispatcher()

    private var appInstanceId: String? = null

    /**
     * runBlocking blocks the calling thread. The lookup runs on a single-thread dispatcher, so two
     * first callers run it one after the other. The second reads back the id the first one stored
     * instead of making a new one.
     */
    override fun get(): String = runBlocking {
        if (appInstanceId == null) {
            withContext(appInstanceIdContext) {
                appInstanceId = prefs.getString(APP_INSTANCE_ID_KEY, null)
                if (appInstanceId != null) return@withContext
                appInstanceId = UUID.randomUUID().toString()
                // commit writes synchronously, so the id is saved before get returns.
                prefs.edit().putString(APP_INSTANCE_ID_KEY, appInstanceId).commit()
            }
        }
        appInstanceId!!
    }
}
