/*
 * Runs a blocking block on its own thread while the calling coroutine suspends, and rethrows
 * anything the block throws except InterruptedException. On a coroutine timeout it interrupts that
 * thread and waits for it to finish before rethrowing.
 */
package ru.velrevik.gprinter

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async

suspend fun <T : Any> withInterruptable(block: () -> T): T {
    lateinit var blockResult: T

    val thread = Thread {
        try {
            blockResult = block()
        } catch (e: InterruptedException) {
            // ignore
        }
    }

    return try {
        GlobalScope.async {
            var blockThrowable: Throwable? = null

            // An exception escaping the block ends the thread, is captured here, and is rethrown
            // after join returns.
            thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, throwable ->
                blockThrowable = throwable
            }
            thread.start()
            thread.join()

            blockThrowable?.let { throw it }

            blockResult
        }.await()
    } catch (e: TimeoutCancellationException) {
        thread.interrupt()
        thread.join()

        throw e
    }
}
