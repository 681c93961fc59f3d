/*
 * Renders a Label as a bitmap for a 110 × 40 mm label at 8 dots per mm: a framed header strip, a
 * block of body text and a one-line footer. getBitmap owns the order of work. prepareCanvas first
 * turns the portrait bitmap so all later drawing uses landscape millimetre coordinates, converted
 * by mmToDots; then drawHeader, drawBody and drawFooter paint onto that shared canvas. drawHeader
 * measures the order number, order type and customization texts once and passes those widths to
 * drawFrame and to each header part, so text boxes and divider lines line up. Subclasses change
 * the layout through the open paints and draw methods.
 */
package ru.velrevik.boxprinter.domain.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import ru.velrevik.boxprinter.domain.Label
import ru.velrevik.gprinter.domain.PrintSpecification
import kotlin.math.max

open class DefaultLabelDrawer(val context: Context) : LabelDrawer() {

    /**
     * Layout sizes in millimetres; mmToDots multiplies by dotsPerMm, so 110 × 40 mm becomes 880 ×
     * 320 dots. The header frame spans 2 to 12.8 mm down and 2 to 108 mm across.
     */
    companion object {
        const val dotsPerMm = 8
        const val labelWidthMm = 110
        const val labelHeightMm = 40
        const val labelPaddingTopMm = 2f
        const val labelPaddingBottomMm = 2.4f
        const val labelPaddingHorizontalMm = 2f

        const val orderNumberPaddingHorizontalMm = 2f
        const val orderTypePaddingHorizontalMm = 2f
        const val productNamePaddingHorizontalMm = 2.4f
        const val productNamePaddingVerticalMm = 0.1f

        const val customizationsPaddingHorizontalMm = 1.6f
        const val minCustomizationsWidthMm = 20f
        const val maxCustomizationsWidthMm = 40f
        const val customizationsPaddingBottomMm = 1.6f
        const val headerFrameHeightMm = 10.8f

        const val productNameTextSizeMm = 6.8f
        const val additionalInfoMaxTextSizeMm = 2.4f
        const val additionalInfoMinTextSizeMm = 1.6f

        const val additionalInfoPaddingMm = 0.4f
        const val footerTextSizeMm = 2.8f

        const val gapBetweenLabelsMm = 5
    }

    /**
     * Built anew on each read from label height 40, width 110 and gap 5, in that order.
     */
    override val printSpecification: PrintSpecification
        get() = PrintSpecification(labelHeightMm, labelWidthMm, gapBetweenLabelsMm)

    /**
     * Both fonts load from the app assets while the drawer is constructed, so those two files must
     * be packaged.
     */
    protected val dodoTypeface: Typeface = Typeface.createFromAsset(context.assets, "dodo.ttf")
    protected val dodoMediumTypeface: Typeface = Typeface.createFromAsset(context.assets, "dodo-medium.ttf")

    /**
     * Only the size is read back when drawing: 7.2 mm is 57.6 dots. Order type text below is 5.1
     * mm, 40.8 dots.
     */
    protected val orderNumberTextPaint: TextPaint = TextPaint().apply {
        typeface = dodoMediumTypeface
        textSize = mmToDots(7.2f)
    }
    protected val orderTypeTextPaint: TextPaint = TextPaint().apply {
        typeface = dodoMediumTypeface
        textSize = mmToDots(5.1f)
    }
    /**
     * drawHeader measures both customization strings with this paint, so its size also decides the
     * width reserved for the customization block; 2.8 mm is 22.4 dots.
     */
    protected open val customizationsTextPaint: TextPaint = TextPaint().apply {
        typeface = dodoMediumTypeface
        textSize = mmToDots(footerTextSizeMm)
    }

    /**
     * drawBody ends its box this far above the 37.6 mm footer line, at 34.8 mm by default; a
     * larger value shrinks the body.
     */
    protected open val footerHeightMm: Float = footerTextSizeMm
    /**
     * Outline one dot (1/8 mm) wide, shared by the frame and all dividers.
     */
    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    /**
     * The bitmap is portrait, 320 dots wide and 880 tall, because the label's height is passed as
     * its width.
     */
    override fun getBitmap(label: Label): Bitmap {
        val bitmap = Bitmap.createBitmap(
                mmToDots(labelHeightMm),
                mmToDots(labelWidthMm),
                Bitmap.Config.RGB_565)

        val canvas = Canvas(bitmap)
        // Must run first: it sets the rotation every later call relies on and fills the bitmap
        // white, which would erase anything drawn earlier. RGB_565 has no alpha, so this fill is
        // the background.
        prepareCanvas(canvas)
        drawHeader(label, canvas)
        drawBody(label, canvas)
        drawFooter(label, canvas)
        return bitmap
    }

    /**
     * After the rotate and the 320-dot translate, a drawing point (x, y) lands on bitmap pixel
     * (320 − y, x), so x runs along the 880-dot length and y across the 320 dots.
     */
    protected open fun prepareCanvas(canvas: Canvas) {
        // поворачиваем на 90 градусов относительно левого верхнего угла, исходный холст более узкий и длинный
        canvas.rotate(90f)
        // ...сдвигаем изображения обратно
        canvas.translate(0f, -mmToDots(labelHeightMm).toFloat())
        canvas.drawPaint(Paint().apply { color = Color.WHITE })
    }

    /**
     * Ingredients list removed ones first, each prefixed with the minus sign U+2212, then added
     * ones with "+", joined by spaces: removed [onion] and added [ham] give "−onion +ham". Sauces
     * join with ", ".
     */
    protected open fun drawHeader(label: Label, canvas: Canvas) {
        val orderNumber = "${label.orderNumber}-${label.boxQuantity}"
        val sauces = label.sauces.joinToString()
        val ingredients = label.removedIngredients.map { "\u2212$it" } + label.addedIngredients.map { "+$it" }
        val ingredientsString = ingredients.joinToString(" ")

        val orderNumberWidth = orderNumberTextPaint.measureText(orderNumber)
        val orderTypeWidth = orderTypeTextPaint.measureText(label.orderType)
        val saucesWidth = customizationsTextPaint.measureText(sauces)
        val ingredientsWidth = customizationsTextPaint.measureText(ingredientsString)
        val customizationsWidth = getCustomizationsWidth(ingredientsWidth, saucesWidth)

        drawFrame(canvas, orderNumberWidth, orderTypeWidth, customizationsWidth)
        drawOrderNumber(orderNumber, orderNumberWidth, canvas)
        // An empty order type measures 0 wide, so drawFrame and drawProductName already leave out
        // its column; only the text needs this check.
        if (label.orderType.isNotEmpty()) {
            drawOrderType(label.orderType, orderNumberWidth, orderTypeWidth, canvas)
        }
        drawProductName(label.clientProductName, orderNumberWidth, orderTypeWidth, customizationsWidth, canvas)
        drawIngredients(ingredientsString, customizationsWidth, canvas)
        drawSauces(sauces, customizationsWidth, canvas)
    }

    /**
     * The box runs from 4 mm (label plus number padding) to the first divider, 2 mm past the
     * measured width in dots.
     * Its bottom is the frame bottom at 12.8 mm.
     */
    protected open fun drawOrderNumber(orderNumber: String, orderNumberWidth: Float, canvas: Canvas) {
        canvas.text(orderNumber)
                .within(
                        left = mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm),
                        top = mmToDots(labelPaddingTopMm),
                        right = mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm) + orderNumberWidth + mmToDots(orderTypePaddingHorizontalMm),
                        bottom = mmToDots(labelPaddingTopMm + headerFrameHeightMm)
                )
                .typeface(dodoMediumTypeface)
                .textSize(orderNumberTextPaint.textSize)
                .alignMiddle()
                .draw()
    }

    /**
     * The box runs from 2 mm past the first divider to the second divider; with a 100-dot number
     * and an 80-dot type that is 32 + 100 + 32 = 164 to 164 + 80 + 16 = 260 dots.
     */
    protected open fun drawOrderType(orderType: String, orderNumberWidth: Float, orderTypeWidth: Float, canvas: Canvas) {
        canvas.text(orderType)
                .within(
                        left = mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm) +
                                orderNumberWidth +
                                mmToDots(orderNumberPaddingHorizontalMm + orderTypePaddingHorizontalMm),
                        top = mmToDots(labelPaddingTopMm),
                        right = mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm) +
                                orderNumberWidth +
                                mmToDots(orderNumberPaddingHorizontalMm + orderTypePaddingHorizontalMm) +
                                orderTypeWidth +
                                mmToDots(orderTypePaddingHorizontalMm),
                        bottom = mmToDots(labelPaddingTopMm + headerFrameHeightMm)
                )
                .typeface(dodoMediumTypeface)
                .textSize(orderTypeTextPaint.textSize)
                .alignMiddle()
                .draw()
    }

    protected open fun drawProductName(
            productName: String,
            orderNumberWidth: Float,
            orderTypeWidth: Float,
            customizationsWidth: Float,
            canvas: Canvas
    ) {
        // Starts 2.4 mm past the last divider: the second when an order type exists, else the
        // first. With 100-dot number and 80-dot type: 32 + 100 + 16 + 19.2 + 16 + 80 + 16 = 279.2
        // dots; without the type, 167.2.
        val productNameLeft = mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm) +
                orderNumberWidth +
                mmToDots(orderNumberPaddingHorizontalMm) +
                mmToDots(productNamePaddingHorizontalMm) + (if (orderTypeWidth > 0) {
            mmToDots(orderTypePaddingHorizontalMm) +
                    orderTypeWidth +
                    mmToDots(orderTypePaddingHorizontalMm)
        } else {
            0f
        })

        // The right edge sits 2.4 mm left of the customization divider, or at 102.4 mm (819.2
        // dots) when there are no customizations. Vertically the frame is inset by 0.1 mm, and 6.8
        // mm (54.4 dots) is the upper size limit.
        canvas.text(productName)
                .within(
                        left = productNameLeft,
                        top = mmToDots(labelPaddingTopMm + productNamePaddingVerticalMm),
                        right = mmToDots(labelWidthMm -
                                labelPaddingHorizontalMm -
                                customizationsPaddingHorizontalMm
                        ) -
                                customizationsWidth -
                                mmToDots(customizationsPaddingHorizontalMm + productNamePaddingHorizontalMm),
                        bottom = mmToDots(labelPaddingTopMm + headerFrameHeightMm - productNamePaddingVerticalMm)
                )
                .typeface(dodoMediumTypeface)
                .textSizeAtMost(mmToDots(productNameTextSizeMm))
                .alignMiddle()
                .draw()
    }

    /**
     * Drawn at a point: x is 1.6 mm right of the customization divider (851.2 dots minus the block
     * width), y is 5.8 mm, 1.6 mm above the half-height line at 7.4 mm.
     */
    protected open fun drawIngredients(ingredients: String, customizationsWidth: Float, canvas: Canvas) {
        canvas.text(ingredients)
                .at(
                        x = mmToDots(labelWidthMm -
                                labelPaddingHorizontalMm -
                                customizationsPaddingHorizontalMm
                        ) -
                                customizationsWidth,
                        y = mmToDots(labelPaddingTopMm +
                                headerFrameHeightMm / 2 -
                                customizationsPaddingBottomMm
                        )
                )
                .typeface(dodoTypeface)
                .textSize(customizationsTextPaint.textSize)
                .draw()
    }

    /**
     * Same x as drawIngredients; y is 11.2 mm, 1.6 mm above the frame bottom, so sauces fill the
     * lower half. An empty string is still drawn.
     */
    protected open fun drawSauces(sauces: String, customizationsWidth: Float, canvas: Canvas) {
        canvas.text(sauces)
                .at(
                        x = mmToDots(labelWidthMm -
                                labelPaddingHorizontalMm -
                                customizationsPaddingHorizontalMm
                        ) -
                                customizationsWidth,
                        y = mmToDots(labelPaddingTopMm +
                                headerFrameHeightMm -
                                customizationsPaddingBottomMm
                        )
                )
                .typeface(dodoTypeface)
                .textSize(customizationsTextPaint.textSize)
                .draw()
    }

    /**
     * Box from 2 to 108 mm across and 13.2 to 34.8 mm down, between the header and the footer
     * band; text size is allowed between 19.2 and 12.8 dots, with 1.1 line spacing.
     */
    protected open fun drawBody(label: Label, canvas: Canvas) {
        canvas.text(getBody(label))
                .within(
                        left = mmToDots(labelPaddingHorizontalMm),
                        top = mmToDots(labelPaddingTopMm +
                                headerFrameHeightMm +
                                additionalInfoPaddingMm
                        ),
                        right = mmToDots(labelWidthMm -
                                labelPaddingHorizontalMm
                        ),
                        bottom = mmToDots(labelHeightMm -
                                labelPaddingBottomMm -
                                footerHeightMm
                        )
                )
                .typeface(dodoTypeface)
                .textSizeBetween(
                        maxSize = mmToDots(additionalInfoMaxTextSizeMm),
                        minSize = mmToDots(additionalInfoMinTextSizeMm)
                )
                .spacingMult(1.1f)
                .draw()
    }

    /**
     * Date and weight joined by ". ", drawn at 2 mm across and 37.6 mm down, just above the 2.4 mm
     * bottom padding, in the 2.8 mm footer size.
     */
    protected open fun drawFooter(label: Label, canvas: Canvas) {
        canvas.text("${label.productionDate}. ${label.weight}")
                .at(
                        x = mmToDots(labelPaddingHorizontalMm),
                        y = mmToDots(labelHeightMm -
                                labelPaddingBottomMm
                        )
                )
                .typeface(dodoTypeface)
                .textSize(mmToDots(footerTextSizeMm))
                .draw()
    }

    /**
     * Clamps the wider text to 134.4..294.4 dots (16.8..36.8 mm); with 1.6 mm padding each side
     * the block spans 20 to 40 mm. Widest 100 gives 134.4, 200 stays 200, 350 gives 294.4. Both
     * empty gives 0, which hides the block's dividers and lets the product name reach 102.4 mm.
     */
    private fun getCustomizationsWidth(ingredientsWidth: Float, saucesWidth: Float): Float {
        val minCustomizationsWidth = mmToDots(minCustomizationsWidthMm - customizationsPaddingHorizontalMm * 2)
        val maxCustomizationsWidth = mmToDots(maxCustomizationsWidthMm - customizationsPaddingHorizontalMm * 2)

        return when {
            max(ingredientsWidth, saucesWidth) == 0f -> 0f
            max(ingredientsWidth, saucesWidth) < minCustomizationsWidth -> minCustomizationsWidth
            max(ingredientsWidth, saucesWidth) > maxCustomizationsWidth -> maxCustomizationsWidth
            else -> max(ingredientsWidth, saucesWidth)
        }
    }

    /**
     * Each x here repeats the expression used by the matching text box; changing one without the
     * other lets text cross the lines.
     */
    private fun drawFrame(canvas: Canvas, orderNumberWidth: Float, orderTypeWidth: Float, customizationsWidth: Float) {
        // рамка шапки этикетки
        canvas.drawRect(
                /* left */ mmToDots(labelPaddingHorizontalMm),
                /* top */ mmToDots(labelPaddingTopMm),
                /* right */ mmToDots(labelWidthMm - labelPaddingHorizontalMm),
                /* bottom */ mmToDots(labelPaddingTopMm + headerFrameHeightMm),
                framePaint
        )
        // разделитель номера заказа, типа заказа и названия блюда
        canvas.drawLine(
                mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm) + orderNumberWidth + mmToDots(orderTypePaddingHorizontalMm),
                mmToDots(labelPaddingTopMm),
                mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm) + orderNumberWidth + mmToDots(orderTypePaddingHorizontalMm),
                mmToDots(labelPaddingTopMm + headerFrameHeightMm),
                framePaint
        )
        // разделитель типа заказа и названия блюда
        if (orderTypeWidth > 0) {
            // Lies at the order type box's right edge, number width plus type width plus 10 mm.
            canvas.drawLine(
                    mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm) +
                            orderNumberWidth +
                            mmToDots(orderTypePaddingHorizontalMm) +
                            mmToDots(orderTypePaddingHorizontalMm) +
                            orderTypeWidth +
                            mmToDots(orderTypePaddingHorizontalMm),
                    mmToDots(labelPaddingTopMm),
                    mmToDots(labelPaddingHorizontalMm + orderNumberPaddingHorizontalMm) +
                            orderNumberWidth +
                            mmToDots(orderTypePaddingHorizontalMm) +
                            mmToDots(orderTypePaddingHorizontalMm) +
                            orderTypeWidth +
                            mmToDots(orderTypePaddingHorizontalMm),
                    mmToDots(labelPaddingTopMm + headerFrameHeightMm),
                    framePaint
            )
        }
        // разделители состава
        if (customizationsWidth > 0) {
            // At 104.8 mm minus the block width, 1.6 mm left of where ingredients and sauces
            // start.
            canvas.drawLine(
                    /* startX */ mmToDots(
                            labelWidthMm -
                                    labelPaddingHorizontalMm -
                                    customizationsPaddingHorizontalMm
                    ) -
                            customizationsWidth -
                            mmToDots(customizationsPaddingHorizontalMm),
                    /* startY */ mmToDots(labelPaddingTopMm),
                    /* stopX */ mmToDots(
                            labelWidthMm -
                                    labelPaddingHorizontalMm -
                                    customizationsPaddingHorizontalMm
                    ) -
                            customizationsWidth -
                            mmToDots(customizationsPaddingHorizontalMm),
                    /* stopY */ mmToDots(labelPaddingTopMm + headerFrameHeightMm),
                    framePaint
            )
            // Horizontal line at 7.4 mm, half the frame height, from the block's divider to the
            // frame edge, splitting ingredients above from sauces below.
            canvas.drawLine(
                    /* startX */ mmToDots(
                            labelWidthMm -
                                    labelPaddingHorizontalMm -
                                    customizationsPaddingHorizontalMm
                    ) -
                            customizationsWidth -
                            mmToDots(customizationsPaddingHorizontalMm),
                    /* startY */ mmToDots(labelPaddingTopMm + headerFrameHeightMm / 2),
                    /* stopX */ mmToDots(labelWidthMm - labelPaddingHorizontalMm),
                    /* stopY */ mmToDots(labelPaddingTopMm + headerFrameHeightMm / 2),
                    framePaint
            )
        }
    }

    /**
     * Fixed field order; empty fields are dropped so no stray ". " appears, and all-empty fields
     * give an empty body.
     */
    protected fun getBody(label: Label): String = listOf(
            label.composition,
            label.productionPlace,
            label.shelfLife,
            label.nutritionFacts,
            label.allergens,
            label.legalEntity,
            label.legalAddress,
            label.feedback
    )
            .filterNot(String::isEmpty)
            .joinToString(separator = ". ")

    protected fun mmToDots(mm: Float) = mm * dotsPerMm
    /**
     * Int overload keeps Int dots, as the bitmap size needs; 40 mm gives 320.
     */
    protected fun mmToDots(mm: Int) = mm * dotsPerMm
}
