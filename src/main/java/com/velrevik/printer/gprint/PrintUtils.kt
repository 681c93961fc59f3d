/*
 * Accepts port parameters only when portType is 4 and bluetoothAddr is non-empty, and converts
 * boxed byte arrays to primitive ones.
 */
package com.velrevik.printer.gprint

import com.velrevik.printer.gprint.io.PrinterParameters

object PrintUtils {
	@JvmStatic
	fun checkPortParameters(param: PrinterParameters): Boolean {
		return param.portType == 4 && param.bluetoothAddr != ""
	}

	private val EMPTY_BYTE_ARRAY = ByteArray(0)

	/**
	 * A null array returns null, an empty one returns the shared empty array, and any other array
	 * is copied element by element.
	 */
	fun Array<Byte?>?.toPrimitive(): ByteArray? {
		if (this == null)
			return null

		if (this.isEmpty())
			return EMPTY_BYTE_ARRAY

		val result = ByteArray(size)

		for (index in indices) {
			result[index] = this[index] as Byte
		}

		return result
	}
}
