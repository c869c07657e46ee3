/*
 * ORMLite table of shows keyed by show_code. Every property has a default, so Kotlin generates the
 * no-argument constructor ORMLite uses when it reads rows.
 */
package com.prinodor.montgomery_app.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.io.Serializable

@DatabaseTable()
data class Event(
    @DatabaseField()
    var show_logo: String = "",

    @DatabaseField()
    var show_name: String = "",

    @DatabaseField()
    var show_start: String = "",

    @DatabaseField()
    var show_end: String = "",

    @DatabaseField(id = true)
    var show_code: String = ""

) : Serializable
