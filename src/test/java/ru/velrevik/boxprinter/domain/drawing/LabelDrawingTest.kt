/*
 * Checks the label drawers under Robolectric with native graphics, so pixels are really rendered.
 * The factory picks a drawer class from the label's template id. That drawer turns a Label into
 * label data and draws a 320 by 880 dot printer image, and toLabel maps the data back to an equal
 * Label. A separate test draws text through CanvasDrawTextBuilder into bitmaps and compares their
 * pixel arrays to see which text size it settles on.
 */
package ru.velrevik.boxprinter.domain.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.velrevik.boxprinter.domain.Label
import ru.velrevik.gprinter.domain.PrinterBinaryImage

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelDrawingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val factory = LabelDrawerFactory(app)

    /**
     * Every field is fixed except the template, the order number and the sauces, which the tests
     * vary.
     */
    private fun label(templateId: String, orderNumber: Int = 123, sauces: Array<String> = arrayOf("BBQ", "Ranch")) =
        Label(
            "L1", templateId, orderNumber, 2, "Delivery", "Pepperoni", "Pep", arrayOf("bacon"), arrayOf("onion"),
            sauces, "Dough, cheese", "Moscow", "24 h", "250 kcal", "Milk", "LLC Pizza", "Lenina 1", "hi@pizza.example",
            "17.12.2024", "500 g"
        )

    /**
     * Draws the label data with the print specification of the drawer the factory chose.
     */
    private fun draw(label: Label): PrinterBinaryImage {
        val drawer = factory.getDrawerFor(label)
        return drawer.draw(drawer.printSpecification, drawer.toLabelData(label))
    }

    /** Whether every dot of the portrait image in the given rows and columns is black. */
    private fun PrinterBinaryImage.allBlack(rows: IntRange, columns: IntRange) =
        rows.all { y -> columns.all { x -> data[y * width + x].toInt() == 1 } }

    @Test
    fun factoryPicksTheDrawerByTemplateAndDrawsThePrintersImage() {
        assertTrue(factory.getDrawerFor(label("Russia")) is RussiaLabelDrawer)
        assertTrue(factory.getDrawerFor(label("GreatBritain")) is GreatBritainLabelDrawer)
        // The exact class is compared, so a lower-case template id must give plain
        // DefaultLabelDrawer, not RussiaLabelDrawer.
        assertEquals(DefaultLabelDrawer::class.java, factory.getDrawerFor(label("russia")).javaClass)

        val plain = draw(label("Default"))
        assertEquals(320 to 880, plain.width to plain.height)
        assertEquals(320 * 880, plain.data.size)
        // Changing only the order number must change the dots, which shows the number is drawn.
        assertFalse(plain.data.contentEquals(draw(label("Default", orderNumber = 124)).data))

        // The EAC mark: 5 mm at 103 mm along the label and 32.6 mm across, i.e. rows 824-863, columns 20-59.
        val mark = 830..855 to 30..55
        // The checked square sits 4 to 10 dots inside the mark on each side, so rounding at the
        // mark's edges can't decide the result; the Default drawing must not fill it.
        assertTrue(draw(label("Russia")).allBlack(mark.first, mark.second))
        assertFalse(plain.allBlack(mark.first, mark.second))
    }

    @Test
    fun toLabelGivesTheLabelBack() {
        val drawer = factory.getDrawerFor(label("Default"))
        // The second label checks that an empty sauce array comes back empty.
        for (label in listOf(label("Default"), label("Default", sauces = arrayOf()))) {
            val back = drawer.toLabel(drawer.toLabelData(label))
            // Label's equals compares array fields by reference, so the copy puts the original
            // arrays back and their contents are checked one by one below.
            assertEquals(label, back.copy(addedIngredients = label.addedIngredients,
                removedIngredients = label.removedIngredients, sauces = label.sauces))
            assertArrayEquals(label.addedIngredients, back.addedIngredients)
            assertArrayEquals(label.removedIngredients, back.removedIngredients)
            assertArrayEquals(label.sauces, back.sauces)
        }
    }

    /**
     * Draws "Pepperoni" into a box 400 wide and the given height tall on a white 400 by 100
     * bitmap, and returns its pixels so that two size settings can be compared dot for dot.
     */
    private fun render(height: Int, sizes: CanvasDrawTextBuilder.() -> CanvasDrawTextBuilder): IntArray {
        val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        CanvasDrawTextBuilder(Canvas(bitmap), "Pepperoni").within(0, 0, 400, height).sizes().draw()
        return IntArray(400 * 100).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 100) }
    }

    @Test
    fun textBuilderPicksTheLargestSizeThatFits() {
        val paint = TextPaint().apply { typeface = Typeface.DEFAULT; textSize = 20f }
        // This is the height of "Pepperoni" (characters 0 to 9) at size 20 in width 400. A box of
        // exactly this height must make the builder choose 20 from the range 30 down to 10.
        val height20 = StaticLayout.Builder.obtain("Pepperoni", 0, 9, paint, 400).build().height
        assertArrayEquals(render(height20) { textSize(20f) }, render(height20) { textSizeBetween(30f, 10f) })
        // Nothing fits: the smallest size is used.
        assertArrayEquals(render(1) { textSize(10f) }, render(1) { textSizeBetween(30f, 10f) })
    }
}
