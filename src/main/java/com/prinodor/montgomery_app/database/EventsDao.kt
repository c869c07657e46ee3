/*
 * Stores and lists Event rows through OrmLite, keyed by String; both methods print and swallow
 * SQLException.
 */
package com.prinodor.montgomery_app.database

import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import com.prinodor.montgomery_app.model.Event
import java.sql.SQLException

class EventsDao @Throws(SQLException::class) constructor(connectionSource: ConnectionSource, dataClass: Class<Event>) : BaseDaoImpl<Event, String> (connectionSource, dataClass){

    fun writeToDB(event: Event?){
        try {
            createOrUpdate(event)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    fun loadAll() : List<Event> {
        // This empty list is what loadAll returns when queryForAll fails.
        var res: List<Event> = ArrayList()
        try {
            res = queryForAll()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return res
    }
}
