/*
 * Changes the default label's footer to one text line with the production date and weight,
 * followed by a 5 mm SVG mark loaded from the app assets.
 */
package ru.velrevik.boxprinter.domain.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF

import com.caverock.androidsvg.SVG

import ru.velrevik.boxprinter.domain.Label

class RussiaLabelDrawer(context: Context) : DefaultLabelDrawer(context) {

    companion object {
        const val eacSizeMm = 5f
    }

    /**
     * Loaded when the drawer is built, so a missing or broken asset fails in the constructor.
     */
    private val eacSvg = SVG.getFromAsset(context.assets, "eac.svg")

    override val footerHeightMm: Float = 5f

    override fun drawFooter(label: Label, canvas: Canvas) {
        canvas.text("${label.productionDate}. ${label.weight}")
            .at(mmToDots(labelPaddingHorizontalMm), mmToDots(37.6f))
            .typeface(dodoTypeface)
            .textSize(mmToDots(footerTextSizeMm))
            .draw()
        // The mark is 5 mm square (103 to 108 by 32.6 to 37.6). Its bottom edge matches the text's
        // 37.6 mm y position.
        canvas.drawSvg(
            eacSvg,
            RectF(
                mmToDots(103f),
                mmToDots(32.6f),
                mmToDots(108f),
                mmToDots(37.6f)
            ).toRect()
        )
    }
}
