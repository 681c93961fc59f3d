package ru.velrevik.gprinter.domain

/**
 * Данные для печати, которые может воспринимать принтер
 */
data class PrinterBinaryImage(
    val width: Int,  // Ширина изображения
    val height: Int,  // Высота изображения
    val data: ByteArray  // Данные изображения в виде массива байтов
)
