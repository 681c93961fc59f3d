/*
 * Launches MainActivity from the launcher intent and then inspects the root logback logger. Its
 * "logcat" appender must be a LogcatAppender with a RateLimitingFilter as its single filter, and
 * the activity's start message must reach logcat as ShadowLog captures it. A second test drives
 * the filter directly with blank events, first within one wall-clock second and then after it.
 */
package ru.velrevik.boxprinter.infrastructure.logging

import android.util.Log
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.core.spi.FilterReply.DENY
import ch.qos.logback.core.spi.FilterReply.NEUTRAL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.slf4j.LoggerFactory
import ru.velrevik.boxprinter.application.MainActivity

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    @Test
    fun appLogGoesToLogcatThroughTheRateLimitingFilter() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup()

        val logcat = (LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as Logger).getAppender("logcat")
        assertTrue(logcat is LogcatAppender)
        assertTrue(logcat.copyOfAttachedFiltersList.single() is RateLimitingFilter)
        assertTrue(ShadowLog.getLogsForTag("MainActivity")
            .any { it.type == Log.DEBUG && it.msg == "BoxPrinter activity is starting" })
    }

    @Test
    fun filterPassesSixEventsASecondAndDeniesTheSeventh() {
        val filter = RateLimitingFilter()
        // Starts early in a second, so that the burst stays within it.
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(5)
        // Six NEUTRAL replies leave the decision to the other rules, and the seventh event in the
        // same second is denied.
        assertEquals(List(6) { NEUTRAL } + DENY, List(7) { filter.decide(LoggingEvent()) })
        // Sleeps to about 5 ms into the next second; for example, at ms 300 of a second it sleeps
        // 705 ms. There the filter must pass events again.
        Thread.sleep(1005 - System.currentTimeMillis() % 1000)
        assertEquals(NEUTRAL, filter.decide(LoggingEvent()))
    }
}
