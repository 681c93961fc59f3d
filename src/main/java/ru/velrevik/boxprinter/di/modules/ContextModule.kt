package ru.velrevik.boxprinter.di.modules

import android.content.Context
import android.content.SharedPreferences

import dagger.Module
import dagger.Provides

@Module
class ContextModule(private val context: Context) {

    @Provides
    fun provideContext(): Context {
        return context
    }

    /**
     * The app's own preferences file: the environment, the token and the app instance id.
     */
    @Provides
    fun providePrefs(): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        private const val PREFS_NAME = "BOX_PRINTER_PREFS"
    }
}
