/*
 * Holds pending print commands keyed by sticker id and hands them out in insertion order.
 * addCommand and extractFirstActualCommend share one lock. Each extraction first rebuilds the map
 * without commands whose storeTimestamp falls outside a window around the current time. It then
 * removes and returns the first remaining command.
 */
package com.velrevik.printer.core

import com.velrevik.printer.core.entity.ServiceCommand
import org.slf4j.Logger
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class CommandBuffer(private val logger: Logger) {

    private val modifyBufferLock = ReentrantLock()

    /**
     * Reassigned on each extraction to a filtered copy, which keeps the original insertion order.
     */
    private var printCommandBuffer = LinkedHashMap<String, ServiceCommand.PrintPictureCommand>()

    /**
     * Returns null when no command survives the filtering.
     */
    fun extractFirstActualCommend(): ServiceCommand.PrintPictureCommand? {
        return modifyBufferLock.withLock {
            logger.info("Buffer size before clean: ${printCommandBuffer.size}")
            printCommandBuffer = checkPrintCommandBufferForActual(printCommandBuffer)
            val entry = printCommandBuffer.entries.firstOrNull()
            entry?.let { printCommandBuffer.remove(it.key) }
            val command = entry?.value
            logger.info("Extract from buffer:  ${command?.stickerId}  Size:  ${printCommandBuffer.size}")
            command
        }.also { logger.info("Buffer size after clean: ${printCommandBuffer.size}") }
    }

    fun addCommand(command: ServiceCommand.PrintPictureCommand) {
        modifyBufferLock.withLock {
            // A repeated stickerId is ignored, so the first command keeps its position and its
            // timestamp.
            if (!printCommandBuffer.containsKey(command.stickerId)) {
                printCommandBuffer[command.stickerId] = command
                logger.info("Add to buffer:  ${command.stickerId}  Size:  ${printCommandBuffer.size}")
            }
        }
    }

    fun getSize(): Int = printCommandBuffer.size

    companion object {

        private const val BUFFER_TIME_STORING_PAST = 1000 * 60 * 15L    // 15 minutes
        private const val BUFFER_TIME_STORING_FUTURE = 1000 * 60 * 60L  // in future
        fun checkPrintCommandBufferForActual(
            commands: LinkedHashMap<String, ServiceCommand.PrintPictureCommand>
        ): LinkedHashMap<String, ServiceCommand.PrintPictureCommand> {
            val timeNow = System.currentTimeMillis()
            return LinkedHashMap(commands
                .filter { checkRelevanceCommandTimestamp(timeNow, it.value.storeTimestamp) })
        }

        fun checkRelevanceCommandTimestamp(
            currentTimestamp: Long,
            commandTimestamp: Long
        ): Boolean {
            // A command is kept if it was stored up to 3600000 ms ahead of now or up to 900000 ms
            // behind now. For example, a command stored 10 minutes ago gives timeToInBuffer
            // 600000, below 900000, so it is kept; one stored 20 minutes ago gives 1200000 and is
            // dropped.
            val timeFromInBuffer = commandTimestamp - currentTimestamp
            val timeToInBuffer = currentTimestamp - commandTimestamp
            return (BUFFER_TIME_STORING_FUTURE > timeFromInBuffer && timeFromInBuffer >= 0)
                    || (BUFFER_TIME_STORING_PAST > timeToInBuffer && timeToInBuffer >= 0)
        }

    }
}
