/*
 * Stores and reads UpdateRequestBody rows through ORMLite, keyed by a string id. Both methods
 * print and swallow SQLException, so callers never see a database failure.
 */
package com.prinodor.montgomery_app.database

import android.util.Log
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import com.prinodor.montgomery_app.model.UpdateRequestBody
import java.sql.SQLException

class UpdateRequestDao(connectionSource: ConnectionSource, dataClass: Class<UpdateRequestBody>) : BaseDaoImpl<UpdateRequestBody, String>(connectionSource, dataClass) {

    fun writeToDB(requestBody: UpdateRequestBody?) {
        try {
            Log.e(">-UpdateRequestDao:writeToDB", "createOrUpdate")
            // Inserts the row, or replaces the stored row that has the same id.
            createOrUpdate(requestBody)
        }
        catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    fun loadAll(): List<UpdateRequestBody> {
        var results = ArrayList<UpdateRequestBody>()
        try {
            Log.e(">-UpdateRequestDao:loadAll", "")
            var result = queryForAll();
            Log.d("UpdateRequestDao:loadAll", result.size.toString())
            for (it in result) {
                Log.d("UpdateRequestDao:loadAll[it]barcode", it.barcode.toString())
            }
            for (it in result) {
                Log.d("UpdateRequestDao:loadAll[it]notes", it.notes.toString())
            }
            // On success the queried list is returned. The empty list below is reached only after
            // an SQLException.
            return result
        }
        catch (e: SQLException) {
            e.printStackTrace()
        }
        return results
    }
}
