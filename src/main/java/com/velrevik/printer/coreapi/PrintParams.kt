/*
 * Parcelable carrier for a print rotation angle, so it can cross Android component boundaries.
 */
package com.velrevik.printer.coreapi

import android.os.Parcel
import android.os.Parcelable

data class PrintParams(val rotationAngle: Float) : Parcelable {
    /**
     * Reads the single float written by writeToParcel; both must stay in the same order.
     */
    constructor(parcel: Parcel) : this(parcel.readFloat())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(rotationAngle)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR, as Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<PrintParams> {
        override fun createFromParcel(parcel: Parcel): PrintParams {
            return PrintParams(parcel)
        }

        override fun newArray(size: Int): Array<PrintParams?> {
            return arrayOfNulls(size)
        }
    }
}
