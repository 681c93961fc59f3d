/*
 * Builds on DefaultLabelDrawer by overriding only the customization paint and the two
 * customization draw methods; the frame, other header parts, body and footer stay unchanged.
 * Because drawHeader measures both strings with the overridden paint, the larger size also widens
 * the block, up to the 36.8 mm text cap of getCustomizationsWidth.
 */
package ru.velrevik.boxprinter.domain.drawing

import android.content.Context
import android.graphics.Canvas
import android.text.TextPaint

/**
 * Рисует этикетку для Великобритании.
 *
 * Основное отличие от [DefaultLabelDrawer] заключается в том,
 * что состав пиццы и соусы вписываются каждый в свою половину
 * блока состава, более крупным шрифтом.
 */
class GreatBritainLabelDrawer(context: Context) : DefaultLabelDrawer(context) {

    companion object {
        /**
         * Gap between each text box and the frame edge or half-height line.
         */
        private const val customizationsPaddingVerticalMm = 0.4f
    }

    /**
     * 3.8 mm is 30.4 dots; width is measured in the medium typeface, while drawing uses the
     * regular one.
     */
    override val customizationsTextPaint: TextPaint = TextPaint().apply {
        typeface = dodoMediumTypeface
        textSize = mmToDots(3.8f)
    }

    /**
     * Box from the block's text start to 106.4 mm, 2.4 to 7.0 mm down: the upper half less 0.4 mm
     * each side, size at most 30.4 dots.
     */
    override fun drawIngredients(ingredients: String, customizationsWidth: Float, canvas: Canvas) {
        canvas.text(ingredients)
                .within(
                        left = mmToDots(labelWidthMm - labelPaddingHorizontalMm - customizationsPaddingHorizontalMm) - customizationsWidth,
                        top = mmToDots(labelPaddingTopMm + customizationsPaddingVerticalMm),
                        right = mmToDots(labelWidthMm - labelPaddingHorizontalMm - customizationsPaddingHorizontalMm),
                        bottom = mmToDots(labelPaddingTopMm + headerFrameHeightMm / 2 - customizationsPaddingVerticalMm)
                )
                .typeface(dodoTypeface)
                .textSizeAtMost(customizationsTextPaint.textSize)
                .alignMiddle()
                .draw()
    }

    /**
     * Same span across; 7.8 to 12.4 mm down, the lower half less 0.4 mm each side.
     */
    override fun drawSauces(sauces: String, customizationsWidth: Float, canvas: Canvas) {
        canvas.text(sauces)
                .within(
                        left = mmToDots(labelWidthMm - labelPaddingHorizontalMm - customizationsPaddingHorizontalMm) - customizationsWidth,
                        top = mmToDots(labelPaddingTopMm + headerFrameHeightMm / 2 + customizationsPaddingVerticalMm),
                        right = mmToDots(labelWidthMm - labelPaddingHorizontalMm - customizationsPaddingHorizontalMm),
                        bottom = mmToDots(labelPaddingTopMm + headerFrameHeightMm - customizationsPaddingVerticalMm)
                )
                .typeface(dodoTypeface)
                .textSizeAtMost(customizationsTextPaint.textSize)
                .alignMiddle()
                .draw()
    }
}
