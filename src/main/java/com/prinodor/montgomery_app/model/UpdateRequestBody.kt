/*
 * Builds an update request for one lead. The constructor values are copied into one Data entry in
 * data, which Gson writes under key data and ORMLite stores serialized.
 */
package com.prinodor.montgomery_app.model

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable
import java.util.ArrayList

@DatabaseTable
data class UpdateRequestBody(
    @DatabaseField var scan_id: Int = 0,
    @DatabaseField var barcode: String = "",
    @DatabaseField var scannedBy: String = "",
    @DatabaseField var scannedDate: String = "",
    @DatabaseField var  notes:String = "" ,
    @DatabaseField var showCode:String = ""

)   : Serializable {

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("data")
    val data = ArrayList<Data>()

    /**
     * Runs only at construction, so later changes to scan_id, notes or the other properties never
     * reach the Data entry.
     */
    init {
    data.add(Data(scan_id,barcode,scannedBy,scannedDate,notes,showCode))
    }

    @Transient
    @DatabaseField(generatedId = true)
    var id: Int = 0
        private set

}
