/*
 * Converts a Label into the StickerEntity that describes a printed sticker. toStickerEntity is the
 * only public entry. Private helpers build the order number, the customization line and the joined
 * additional information. Each font size shrinks as its text grows longer.
 */
package ru.velrevik.boxprinter.domain

import ru.velrevik.boxprinter.application.entity.Customizations
import ru.velrevik.boxprinter.application.entity.StickerEntity

fun Label.toStickerEntity(): StickerEntity {
    val customizations = getCustomizations(
        getIngredients(addedIngredients, removedIngredients),
        getSauces(sauces)
    )
    // Order number and box quantity are joined by a dash, e.g. 42 and 3 give "42-3". Its length
    // then picks the font size.
    val fullOrderNumber = getOrderNumber(orderNumber, boxQuantity)
    return StickerEntity(
        orderNumber = fullOrderNumber,
        orderNumberFontSize = getOrderNumberFontSize(fullOrderNumber),
        orderType = orderType,
        productNameFontSize = getProductNameFontSize(clientProductName, customizations != null),
        productName = clientProductName,
        customizations = customizations,
        productionDateAndWeight = "$productionDate. $weight",
        additionalInformationFontSize = getAdditionalInformationFontSize(this),
        additionalInformation = getAdditionalInformation(this)
    )
}

/**
 * Returns null when both strings are empty, so the sticker has no customization block and the
 * product name keeps its larger font.
 */
private fun getCustomizations(ingredients: String, sauces: String): Customizations? {
    return when (ingredients.isNotEmpty() || sauces.isNotEmpty()) {
        true -> Customizations(ingredients, sauces)
        else -> null
    }
}

/**
 * Example: a 10-character name gets 42 with customizations and 52 without. Names of 30 or more
 * characters get 26 either way.
 */
private fun getProductNameFontSize(productName: String, hasCustomizations: Boolean): Long {
    return when (productName.length) {
        in 0..7 -> if (hasCustomizations) 48L else 56L
        in 8..14 -> if (hasCustomizations) 42L else 52L
        in 15..21 -> if (hasCustomizations) 32L else 42L
        in 22..29 -> if (hasCustomizations) 30L else 38L
        else -> 26L
    }
}

private fun getOrderNumberFontSize(orderNumber: String) =
    when (orderNumber.length) {
        in 0..3 -> 56L
        in 4..5 -> 46L
        else -> 36L
    }

private fun getOrderNumber(orderNumber: Int, boxQuantity: Int): String = "$orderNumber-$boxQuantity"

/**
 * Rebuilds the joined text only to measure it. Above 2100 characters the font drops from 14 to 13.
 */
private fun getAdditionalInformationFontSize(label: Label) =
    when (getAdditionalInformation(label).length) {
        in 0..2100 -> 14L
        else -> 13L
    }

/**
 * Empty fields are dropped first, so no doubled ". " separators appear.
 */
private fun getAdditionalInformation(label: Label) = arrayOf(
    label.composition,
    label.productionPlace,
    label.shelfLife,
    label.nutritionFacts,
    label.allergens,
    label.legalEntity,
    label.legalAddress,
    label.feedback
)
    .filter { it.isNotEmpty() }
    .joinToString(". ")

/**
 * Joins with ", " and no trailing separator. An empty array gives an empty string.
 */
private fun getSauces(sauces: Array<String>): String {
    var result = ""
    sauces.forEachIndexed { index, it ->
        result += it
        if (index != sauces.lastIndex) {
            result += ", "
        }
    }
    return result
}

/**
 * Example: added [a, b] and removed [c] give "+a +b -c". With no removals, the last added item has
 * no trailing space.
 */
private fun getIngredients(addedIngredients: Array<String>, removedIngredients: Array<String>): String {
    var result = ""
    if (removedIngredients.isEmpty()) {
        addedIngredients.forEachIndexed { index, it ->
            result += "+$it"
            if (index != addedIngredients.lastIndex) {
                result += " "
            }
        }
    } else {
        addedIngredients.forEach {
            result += "+$it "
        }
        removedIngredients.forEachIndexed { index, it ->
            result += "-$it"
            if (index != removedIngredients.lastIndex) {
                result += " "
            }
        }
    }
    return result
}
