package com.velrevik.printer.core.entity

import android.os.Parcelable

/**
 * The data a print intent carries. Its properties fill the label template.
 */
interface Payload : Parcelable
