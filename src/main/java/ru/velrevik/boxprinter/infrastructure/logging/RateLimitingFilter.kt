/*
 * A Logback filter that lets at most six events through per wall-clock second and denies the rest,
 * leaving allowed events to later filters.
 */
package ru.velrevik.boxprinter.infrastructure.logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.spi.FilterReply

private const val LimitEventsPerSecond = 6

class RateLimitingFilter : Filter<ILoggingEvent>() {
    private var windowOffset = 0L
    private var windowEventCount = 0

    override fun decide(event: ILoggingEvent?): FilterReply {
        if (event == null) {
            return FilterReply.NEUTRAL
        }

        val now = System.currentTimeMillis() / 1000

        // The first event in a new second resets the count to 1. Events 2 to 6 raise it to 6, so
        // the seventh in that second is denied.
        if (now > windowOffset) {
            windowOffset = now
            windowEventCount = 1
            return FilterReply.NEUTRAL
        }

        if (windowEventCount >= LimitEventsPerSecond) {
            return FilterReply.DENY
        }

        windowEventCount++

        return FilterReply.NEUTRAL
    }


}
