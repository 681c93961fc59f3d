/*
 * Binds the main-thread Looper as a singleton so injected code can target the main thread.
 */
package ru.velrevik.gprinter.di.modules

import android.os.Looper
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class DomainModule {

    @Provides
    @Singleton
    fun provideLooper(): Looper = Looper.getMainLooper()

}
