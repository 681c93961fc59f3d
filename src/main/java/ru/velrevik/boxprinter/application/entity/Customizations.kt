/*
 * Parcelize-generated Parcelable holding a product's ingredient and sauce text.
 */
package ru.velrevik.boxprinter.application.entity

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Customizations(val ingredients: String, val sauces: String) : Parcelable
