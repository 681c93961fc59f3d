package ru.velrevik.gprinter.domain

import androidx.annotation.LayoutRes

/**
 * Pairs a layout resource id with integer-keyed strings used when drawing it.
 */
data class DrawableLayoutResourceData(
    @LayoutRes val layoutResId: Int,
    val layoutResourcesMap: Map<Int, String>
)
