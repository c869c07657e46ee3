/*
 * Gson model of one scan record. SerializedName maps the snake_case JSON keys onto camelCase
 * properties, while scan_id, barcode and notes keep their JSON names.
 */
package com.prinodor.montgomery_app.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Data(
    val scan_id: Int,
    val barcode: String,
    @SerializedName("scanned_by")
    val scannedBy: String,
    @SerializedName("scanned_date")
    val scannedDate: String,
    val notes: String,
    @SerializedName("show_code")
    val showCode: String
) : Serializable
