/*
 * Reads, writes and deletes Barcode rows through OrmLite, keyed by an Int id. Every method catches
 * SQLException and prints its stack trace instead of rethrowing, so callers get null or an empty
 * list on failure and cannot tell a failed query from one with no matches. Each call logs its
 * input, and several also log fields of each returned row's lead.
 */
package com.prinodor.montgomery_app.database

import android.util.Log
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import com.prinodor.montgomery_app.model.Barcode
import java.sql.SQLException

class BarcodeDao @Throws(SQLException::class) constructor(connectionSource: ConnectionSource, dataClass: Class<Barcode>) : BaseDaoImpl<Barcode, Int>(connectionSource, dataClass) {

    /**
     * createOrUpdate inserts when no row with this id exists and updates it otherwise; the row is
     * then read back by id so its lead's notes and barcode can be logged.
     */
    fun writeToDB(barcode: Barcode) {
        try {
            Log.e(">BarcodeDao:writeToDB", "createOrUpdate")
            createOrUpdate(barcode)
            val recalled = loadById(barcode.id)
            Log.d(">BarcodeDao:writeToDB:recall", "notes:" + recalled?.lead?.notes)
            Log.d(">BarcodeDao:writeToDB:recall", "barcode:" + recalled?.lead?.barcode)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    fun deleteBarcode(barcode: Barcode) {
        try {
            Log.e(">BarcodeDao:deleteBarcode", "delete")
            delete(barcode)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    fun loadById(id: Int): Barcode? {
        try {
            Log.e(">BarcodeDao:loadById", id.toString())
            return queryForId(id)
        } catch (e: SQLException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Matches scanId against the column named "id"; a failed query yields a new empty ArrayList.
     */
    fun loadByScanId(scanId: Int): MutableList<Barcode> {
        try {
            Log.e(">BarcodeDao:loadByScanId", scanId.toString())

            var result = queryForEq("id", scanId)
            Log.d("BarcodeDao:loadByScanId", result.size.toString())

            return result
        } catch (e: SQLException) {
            e.printStackTrace()
            return ArrayList()
        }
    }

    /**
     * scanned_date is compared as an exact string, so the caller must pass the same format that
     * was stored.
     */
    fun loadByScannedDate(scanned_date: String): MutableList<Barcode> {
        try {
            Log.e(">BarcodeDao:loadByScannedDate", scanned_date)

            var result = queryForEq("scanned_date", scanned_date)
            Log.d("BarcodeDao:loadByScannedDate", result.size.toString())

            return result
        } catch (e: SQLException) {
            e.printStackTrace()
            return ArrayList()
        }
    }

    /**
     * The three loops walk the result separately, so log lines are grouped by field (all
     * companies, then all barcodes, then all notes) rather than by row.
     */
    fun loadAllWithShowCode(show_code: String): List<Barcode> {
        try {
            Log.e(">BarcodeDao:loadAllWithShowCode", show_code)
            var result = queryForEq("show_code", show_code)
            Log.d("BarcodeDao:loadAllWithShowCode", result.size.toString())
            result.forEach {
                Log.d("BarcodeDao:loadAllWithShowCode[it]company", it.lead?.company.toString())
            }
            result.forEach {
                Log.d("BarcodeDao:loadAllWithShowCode[it]barcode", it.lead?.barcode.toString())
            }
            result.forEach {
                Log.d("BarcodeDao:loadAllWithShowCode[it]notes", it.lead?.notes.toString())
            }
            return result
        } catch (e: SQLException) {
            e.printStackTrace()
            return ArrayList()
        }
    }

    /**
     * queryForAll loads every row into memory at once.
     */
    fun loadAll(): List<Barcode> {
        try {
            Log.e(">BarcodeDao:loadAll", "")
            var result = queryForAll()
            Log.d("BarcodeDao:loadAll", result.size.toString())
            result.forEach {
                Log.d("BarcodeDao:loadAll[it]", it.lead?.notes.toString())
            }
            return result
        } catch (e: SQLException) {
            e.printStackTrace()
            return ArrayList()
        }
    }
}
