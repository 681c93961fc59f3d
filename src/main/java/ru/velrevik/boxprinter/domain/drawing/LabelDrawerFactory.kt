/*
 * Picks a drawer from the label's templateId: "Russia" and "GreatBritain" get their own drawers,
 * and any other value falls back to DefaultLabelDrawer. Each call builds a new drawer.
 */
package ru.velrevik.boxprinter.domain.drawing

import android.content.Context

import ru.velrevik.boxprinter.domain.Label

class LabelDrawerFactory(val context: Context) {

    fun getDrawerFor(label: Label): LabelDrawer {
        return when (label.templateId) {
            "Russia" -> RussiaLabelDrawer(context)
            "GreatBritain" -> GreatBritainLabelDrawer(context)
            else -> DefaultLabelDrawer(context)
        }
    }
}
