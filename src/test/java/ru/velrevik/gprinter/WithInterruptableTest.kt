/*
 * Checks withInterruptable, which runs a blocking block inside a coroutine. When the coroutine is
 * cancelled, here by withTimeout, the blocked thread must be interrupted and the cancellation must
 * reach the caller. A normal result or the block's own exception must pass through unchanged.
 */
package ru.velrevik.gprinter

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WithInterruptableTest {
    @Test
    fun timeoutInterruptsTheBlockAndIsRethrown() {
        var interrupted = false
        assertThrows(TimeoutCancellationException::class.java) {
            runBlocking {
                withTimeout(100) {
                    withInterruptable {
                        try {
                            Thread.sleep(10_000)
                        } catch (e: InterruptedException) {
                            interrupted = true
                            // Rethrown so the block ends. The caller must still see the timeout,
                            // not this InterruptedException.
                            throw e
                        }
                    }
                }
            }
        }
        assertTrue(interrupted)
    }

    @Test
    fun blockResultAndOwnExceptionReachTheCaller() {
        assertEquals(42, runBlocking { withInterruptable { 42 } })
        val thrown = assertThrows(IllegalStateException::class.java) {
            runBlocking { withInterruptable { throw IllegalStateException("port closed") } }
        }
        assertEquals("port closed", thrown.message)
    }
}
