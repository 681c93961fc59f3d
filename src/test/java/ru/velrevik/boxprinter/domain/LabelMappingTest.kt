/*
 * Checks how Label.toStickerEntity builds a sticker. The order number and box are joined with a
 * dash, ingredients get plus and minus prefixes, empty information fields are skipped, and font
 * sizes differ between a long, customized label and a short, plain one.
 */
package ru.velrevik.boxprinter.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that turn a received label into the sticker the printer renders. */
class LabelMappingTest {
    /**
     * info fills the three text fields after the ingredient and sauce arrays; the other fields are
     * fixed, with production date 01.01 and weight 500 g.
     */
    private fun label(orderNumber: Int, box: Int, added: List<String>, removed: List<String>, sauces: List<String>, info: List<String>) =
        Label("L", "default", orderNumber, box, "Delivery", "Pepperoni pizza", "tracker", added.toTypedArray(),
            removed.toTypedArray(), sauces.toTypedArray(), info[0], info[1], info[2], "", "", "", "", "", "01.01", "500 g")

    @Test
    fun labelBecomesSticker() {
        val customized = label(1234, 10, listOf("cheese", "ham"), emptyList(), listOf("bbq"), listOf("Flour", "", "3 days")).toStickerEntity()
        // The order number 1234-10, seven characters long, gets font size 36.
        assertEquals("1234-10" to 36L, customized.orderNumber to customized.orderNumberFontSize)
        assertEquals("+cheese +ham" to "bbq", customized.customizations!!.ingredients to customized.customizations!!.sauces)
        assertEquals(32L, customized.productNameFontSize)
        // Date and weight are joined with a period and a space.
        assertEquals("01.01. 500 g", customized.productionDateAndWeight)
        // The empty middle information field is skipped, and the other two are joined with a
        // period and a space.
        assertEquals("Flour. 3 days" to 14L, customized.additionalInformation to customized.additionalInformationFontSize)

        // 2101 characters of information and no customizations, ingredients or sauces.
        val plain = label(1, 1, emptyList(), emptyList(), emptyList(), listOf("x".repeat(2101), "", "")).toStickerEntity()
        assertEquals("1-1" to 56L, plain.orderNumber to plain.orderNumberFontSize)
        assertNull(plain.customizations)
        assertEquals(42L, plain.productNameFontSize)
        // With this long information text, the font size drops to 13.
        assertEquals(13L, plain.additionalInformationFontSize)
    }
}
