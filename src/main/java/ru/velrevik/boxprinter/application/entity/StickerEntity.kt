/*
 * Sticker payload that can be passed between components as a Parcelable. The parcel constructor
 * and writeToParcel must handle the fields in exactly the same order, including the nullable
 * customizations. If the two orders differ, values are read into the wrong properties.
 */
package ru.velrevik.boxprinter.application.entity

import android.os.Parcel
import android.os.Parcelable

import com.velrevik.printer.core.entity.Payload

import java.text.SimpleDateFormat
import java.util.Date

data class StickerEntity(
    val orderNumber: String,
    val orderNumberFontSize: Long,
    val orderType: String,
    val productNameFontSize: Long,
    val productName: String,
    val customizations: Customizations?,
    val productionDateAndWeight: String,
    val additionalInformationFontSize: Long,
    val additionalInformation: String
): Payload {
    /**
     * Declared outside the constructor, so it is not parceled and not part of equals or hashCode;
     * a recreated instance gets the current time.
     */
    val time: String = SimpleDateFormat("HH:mm").format(Date())
    companion object CREATOR : Parcelable.Creator<StickerEntity> {
        private const val CUSTOMIZATION_PARCELABLE_FLAG = 0xA
        override fun createFromParcel(parcel: Parcel) = StickerEntity (parcel)
        override fun newArray(size: Int) = arrayOfNulls<StickerEntity>(size)
    }

    /**
     * Each readString() result goes through toString(), so a string written as null comes back as
     * the text "null".
     */
    constructor(
        parcel: Parcel
    ): this(
        parcel.readString().toString(),
        parcel.readLong(),
        parcel.readString().toString(),
        parcel.readLong(),
        parcel.readString().toString(),
        parcel.readParcelable(Customizations::class.java.classLoader),
        parcel.readString().toString(),
        parcel.readLong(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderNumber)
        parcel.writeLong(orderNumberFontSize)
        parcel.writeString(orderType)
        parcel.writeLong(productNameFontSize)
        parcel.writeString(productName)
        // Writes a null marker or the class name and contents, and readParcelable turns the marker
        // back into null.
        parcel.writeParcelable(customizations, CUSTOMIZATION_PARCELABLE_FLAG)
        parcel.writeString(productionDateAndWeight)
        parcel.writeLong(additionalInformationFontSize)
        parcel.writeString(additionalInformation)
    }

    override fun describeContents(): Int = 0
}
