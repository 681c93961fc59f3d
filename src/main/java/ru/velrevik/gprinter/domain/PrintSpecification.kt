/*
 * Holds the label's width, height and gap passed to print drawers.
 */
package ru.velrevik.gprinter.domain

data class PrintSpecification(
    val width: Int,
    val height: Int,
    val gap: Int,
)
