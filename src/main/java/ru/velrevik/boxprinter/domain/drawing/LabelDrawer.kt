/*
 * Turns a label into a printable bitmap. The printing base class passes in a
 * DrawableLayoutResourceData, which getBitmapBadge turns back into a Label with toLabel and hands
 * to the subclass's getBitmap. toLabelData and toLabel are a matched pair over integer keys 0 to
 * 19, so any field added or moved must change in both with the same key. The canvas helpers for
 * text, SVG and rect conversion are for subclasses to use while drawing.
 */
package ru.velrevik.boxprinter.domain.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF

import com.caverock.androidsvg.SVG

import java.util.HashMap

import ru.velrevik.boxprinter.domain.Label
import ru.velrevik.gprinter.domain.BasePrintDrawer
import ru.velrevik.gprinter.domain.DrawableLayoutResourceData
import ru.velrevik.gprinter.domain.PrintSpecification

abstract class LabelDrawer : BasePrintDrawer() {

    abstract val printSpecification: PrintSpecification

    /**
     * The printSpecification argument is not used here. Being final, this method leaves subclasses
     * only getBitmap to implement.
     */
    final override fun getBitmapBadge(
        printSpecification: PrintSpecification,
        resourceData: DrawableLayoutResourceData
    ): Bitmap {
        return getBitmap(toLabel(resourceData))
    }

    protected abstract fun getBitmap(label: Label): Bitmap

    /**
     * List fields are joined with commas, so ["cheese","ham"] becomes "cheese,ham", and an empty
     * array becomes "". toLabel only gives back the same list if no item has a comma in it. The
     * layout id is always 0.
     */
    fun toLabelData(label: Label): DrawableLayoutResourceData {
        val map = HashMap<Int, String>()

        map[0] = label.labelId
        map[1] = label.templateId
        map[2] = label.orderNumber.toString()
        map[3] = label.boxQuantity.toString()

        map[4] = label.orderType
        map[5] = label.clientProductName
        map[6] = label.trackerProductName
        map[7] = label.addedIngredients.joinToString(",")
        map[8] = label.removedIngredients.joinToString(",")
        map[9] = label.sauces.joinToString(",")
        map[10] = label.composition
        map[11] = label.productionPlace
        map[12] = label.shelfLife
        map[13] = label.nutritionFacts
        map[14] = label.allergens
        map[15] = label.legalEntity
        map[16] = label.legalAddress
        map[17] = label.feedback
        map[18] = label.productionDate
        map[19] = label.weight

        return DrawableLayoutResourceData(0, map)
    }

    /**
     * getValue throws if a key from 0 to 19 is missing. Keys 2 and 3 throw NumberFormatException
     * if the text is not an integer. An empty string at 7, 8 or 9 gives an empty array rather than
     * an array holding one empty item.
     */
    fun toLabel(data: DrawableLayoutResourceData): Label {
        return Label(
            labelId = data.layoutResourcesMap.getValue(0),
            templateId = data.layoutResourcesMap.getValue(1),
            orderNumber = data.layoutResourcesMap.getValue(2).toInt(),
            boxQuantity = data.layoutResourcesMap.getValue(3).toInt(),
            orderType = data.layoutResourcesMap.getValue(4),
            clientProductName = data.layoutResourcesMap.getValue(5),
            trackerProductName = data.layoutResourcesMap.getValue(6),
            addedIngredients = data.layoutResourcesMap.getValue(7).let { if (it == "") arrayOf() else it.split(",").toTypedArray() },
            removedIngredients = data.layoutResourcesMap.getValue(8).let { if (it == "") arrayOf() else it.split(",").toTypedArray() },
            sauces = data.layoutResourcesMap.getValue(9).let { if (it == "") arrayOf() else it.split(",").toTypedArray() },

            composition = data.layoutResourcesMap.getValue(10),
            productionPlace = data.layoutResourcesMap.getValue(11),
            shelfLife = data.layoutResourcesMap.getValue(12),
            nutritionFacts = data.layoutResourcesMap.getValue(13),
            allergens = data.layoutResourcesMap.getValue(14),
            legalEntity = data.layoutResourcesMap.getValue(15),
            legalAddress = data.layoutResourcesMap.getValue(16),
            feedback = data.layoutResourcesMap.getValue(17),
            productionDate = data.layoutResourcesMap.getValue(18),
            weight = data.layoutResourcesMap.getValue(19)
        )
    }

    protected fun Canvas.text(text: String): CanvasDrawTextBuilder {
        return CanvasDrawTextBuilder(this, text)
    }

    protected fun Canvas.drawSvg(svg: SVG, rect: Rect) {
        // The scale is document units per pixel, so drawing at 1/scale fits the SVG to whichever
        // side of the rect runs out first. A 100x50 document in a 40x40 rect has ratios 2 and 1,
        // so the width is used: scale = 100/40 = 2.5 and the drawing is 40x20, placed at the
        // rect's top-left corner rather than centred.
        val docAspRatio = svg.documentWidth / svg.documentHeight
        val rctAspRatio = rect.width().toFloat() / rect.height().toFloat()
        // Fit the SVG into the rect while keeping its aspect ratio
        val scale = if (rctAspRatio > docAspRatio) {
            svg.documentHeight / rect.height().toFloat()
        } else {
            svg.documentWidth / rect.width().toFloat()
        }
        // save and restore keep the translate and scale from affecting what the caller draws next.
        this.save()
        this.translate(rect.left.toFloat(), rect.top.toFloat())
        this.scale(1 / scale, 1 / scale)
        svg.renderToCanvas(this)
        this.restore()
    }

    /**
     * toInt cuts off the fraction, so 10.9 becomes 10.
     */
    protected fun RectF.toRect(): Rect {
        return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
    }
}
