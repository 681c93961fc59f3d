/*
 * Barber DocumentData carrying sticker text fields and font sizes, with ingredients and sauces as
 * two separate strings.
 */
package ru.velrevik.boxprinter.application.entity

import app.cash.barber.models.DocumentData

data class StickerDocumentData(
    val orderNumber: String,
    val orderNumberFontSize: Long,
    val orderType: String,
    val productName: String,
    val productNameFontSize: Long,
    val ingredients: String,
    val sauces: String,
    val productionDateAndWeight: String,
    val additionalInformationFontSize: Long,
    val additionalInformation: String
) : DocumentData
