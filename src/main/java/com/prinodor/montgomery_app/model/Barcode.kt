/*
 * ORMLite table that ties a scanned barcode to its show code, lead and pending update request,
 * together with attempt timestamps.
 */
package com.prinodor.montgomery_app.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

/**
 * Associate barcode with UpdateRequestBody, show code, lead and metadata
 */

@DatabaseTable
class Barcode : Serializable {

    /**
     * The database assigns this on insert, and the private setter keeps callers from changing it.
     */
    @DatabaseField(generatedId=true )
    var id:Int = 0
    private set

    @DatabaseField()
    var show_code = ""

    /**
     * Stored as a serialized blob, so Lead must stay Serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    var lead: Lead? = null


    @DatabaseField(dataType = DataType.SERIALIZABLE)
    var updateRequestBody: UpdateRequestBody? = null

    /**
     * Metadata
     */

    @DatabaseField()
    var scanned_date = ""

    @DatabaseField()
    var last_attempt = ""

    @DatabaseField()
    var next_attempt = ""

    /**
     * This property has no DatabaseField, so it is never persisted and reads back as false.
     */
    var loading = false


}
