/*
 * A data holder for label fields. Nullable types let a JSON reader leave absent fields null, while
 * orderNumber and boxQuantity are non-null Ints.
 */
package ru.velrevik.boxprinter.infrastructure.api

data class LabelDto(
    val labelId: String?,
    val templateId: String?,
    val orderNumber: Int,
    val boxQuantity: Int,
    val orderType: String?,
    val clientProductName: String?,
    val trackerProductName: String?,
    val addedIngredients: Array<String>?,
    val removedIngredients: Array<String>?,
    val sauces: Array<String>?,
    val composition: String?,
    val productionPlace: String?,
    val shelfLife: String?,
    val nutritionFacts: String?,
    val allergens: String?,
    val legalEntity: String?,
    val legalAddress: String?,
    val feedback: String?,
    val productionDate: String?,
    val weight: String?
)
