/*
 * Stores one show's leads in a single serialized column keyed by show_code; data stays null until
 * assigned.
 */
package com.prinodor.montgomery_app.model

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.ArrayList

@DatabaseTable
data class Show(

    @DatabaseField(id = true)
    var show_code: String = "",

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    var data: ArrayList<Lead>? = null
)
