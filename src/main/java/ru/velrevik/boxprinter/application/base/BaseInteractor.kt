/*
 * Wraps blocking work in RxJava sources that run on the IO scheduler and deliver results on the
 * Android main thread.
 */
package ru.velrevik.boxprinter.application.base

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class BaseInteractor {
    /**
     * Calls f lazily on each subscription, and an exception it throws arrives as onError.
     */
    fun <T> load(f: () -> T): Single<T> {
        return Single.fromCallable { f() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun perform(action: () -> Unit): Completable {
        return Completable.fromRunnable { action() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
