/*
 * Holds a belt's height and width as two immutable integers.
 */
package com.velrevik.printer.core.utils

class BeltSize (
    val beltHeight: Int,
    val beltWidth: Int
)
