/*
 * Maps one scanned contact to an ORMLite table row whose id column is scanId, which Gson reads
 * from the JSON key scan_id; every other field uses its own name as both column and key.
 */
package com.prinodor.montgomery_app.model

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable
data class Lead(
    @DatabaseField(id = true)
    @SerializedName("scan_id")
    var scanId: Int = 0,

    @DatabaseField
    var barcode: String = "",

    @DatabaseField
    var barcode_type: String = "",

    @DatabaseField
    var scanned_date: String = "",

    @DatabaseField
    var scanned_by: String = "",

    @DatabaseField
    var name: String = "",

    @DatabaseField
    var job_title: String = "",

    @DatabaseField
    var company: String = "",

    @DatabaseField
    var email: String = "",

    @DatabaseField
    var phone: String = "",

    @DatabaseField
    var mobile: String = "",

    @DatabaseField
    var notes: String = "",

    @DatabaseField
    var first_name: String = "",

    @DatabaseField
    var last_name: String = ""

) : Serializable {

    /**
     * Hashes the id's decimal text, so it agrees with equals: any two leads with the same scanId
     * hash alike, whatever their other fields.
     */
    override fun hashCode(): Int {
        return this.scanId.toString().hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is Lead && other.scanId.toString() == this.scanId.toString()
    }

}
