/*
 * Checks whether a scanned string has an accepted barcode shape.
 */
package com.prinodor.montgomery_app.utils

class BarcodeValidationUtil {
    companion object {
        fun isValid(barcode: String): Boolean {
            if (barcode.startsWith("{")) {
                return true
            }
            // For example, "A-B-C-123456" passes, while "A-B-123456" and "A-B-C-12345" fail.
            val barcodeList = barcode.split("-")
            if (barcodeList.size != 4) {
                return false
            }
            val lastBarcodeItem = barcodeList[3]
            if (lastBarcodeItem.length != 6) {
                return false
            }

            return true
        }
    }

}
