/*
 * Creates and versions the SQLite database appdata.db for the Show, Event, UpdateRequestBody and
 * Barcode tables, and hands out one lazily built DAO per table. Each DAO is cached in a field on
 * first request and reused until close() clears the cache, after which the next getter call builds
 * a fresh DAO on the current connection source. Schema errors in onCreate or onUpgrade are logged
 * and rethrown as RuntimeException, so opening the database fails instead of continuing with
 * missing tables.
 */
package com.prinodor.montgomery_app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.model.Show
import com.prinodor.montgomery_app.model.UpdateRequestBody
import java.sql.SQLException

class DataBaseHelper(context: Context) :
        OrmLiteSqliteOpenHelper( context, DB_NAME_EVENT, null, DATABASE_VERSION){

    /**
     * Each of these is null until its getter first runs, and again after close().
     */
    private var eventsDao: EventsDao? = null
    private var showDao: ShowDao? = null
    private var updateRequestDao: UpdateRequestDao? = null
    private var barcodeDao: BarcodeDao? = null

    override fun onCreate(db: SQLiteDatabase, connectionSource: ConnectionSource) {
        try {
            TableUtils.createTable(connectionSource, Show::class.java);
            TableUtils.createTable(connectionSource, Event::class.java);
            TableUtils.createTable(connectionSource, UpdateRequestBody::class.java);
            TableUtils.createTable(connectionSource, Barcode::class.java);
        } catch (  e: SQLException ) {
            Log.e( TAG, "error creating DB appdata.db")
            throw RuntimeException(e)
        }
    }

    /**
     * Any version change drops all four tables and recreates them empty, so stored rows are
     * discarded rather than migrated; the true argument makes dropTable ignore errors for tables
     * that don't exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, connectionSource: ConnectionSource, oldVer: Int, newVer: Int) {
        try {
            TableUtils.dropTable<Event, Any>(connectionSource, Event::class.java, true);
            TableUtils.dropTable<Show, Any>(connectionSource, Show::class.java, true);
            TableUtils.dropTable<UpdateRequestBody, Any>(connectionSource, UpdateRequestBody::class.java, true);
            TableUtils.dropTable<Barcode, Any>(connectionSource, Barcode::class.java, true);
            onCreate(db, connectionSource);
        } catch ( e: SQLException) {
            Log.e( TAG, "error upgrading db appdata.dbfrom ver $oldVer");
            throw RuntimeException(e)
        }

    }


    /**
     * Deletes every row of the Event table but keeps the table and its schema.
     */
    @Throws(SQLException::class)
    fun clearEventTable() {
        TableUtils.clearTable(connectionSource, Event::class.java)
    }

    @Throws(SQLException::class)
    fun clearUpdateRequestTable() {
        TableUtils.clearTable(connectionSource, UpdateRequestBody::class.java)
    }


    /**
     * The cast cannot fail, since the field was assigned just above whenever it was null.
     */
    @Throws(SQLException::class)
    fun getEventsDao() : EventsDao {
        if (eventsDao == null){
            eventsDao = EventsDao(getConnectionSource(), Event::class.java);
        }
        return eventsDao as EventsDao;
    }

    @Throws(SQLException::class)
    fun getShowDao() : ShowDao {
        if (showDao == null){
            showDao = ShowDao(getConnectionSource(), Show::class.java);
        }
        return showDao as ShowDao
    }

    @Throws(SQLException::class)
    fun getUpdateRequestDao() : UpdateRequestDao {
        if (updateRequestDao == null){
            updateRequestDao = UpdateRequestDao(getConnectionSource(),
                    UpdateRequestBody::class.java);
        }
        return updateRequestDao as UpdateRequestDao
    }

    @Throws(SQLException::class)
    fun getBarcodeDao() : BarcodeDao {
        if (barcodeDao == null){
            barcodeDao = BarcodeDao(getConnectionSource(), Barcode::class.java);
        }
        return barcodeDao as BarcodeDao
    }

    /**
     * super.close() runs first, then the cached DAOs are dropped so none outlives the connection
     * source it was built on.
     */
    override fun close() {
        super.close()
        eventsDao = null
        showDao = null
        updateRequestDao = null
        barcodeDao = null
    }
    companion object {

        private val TAG = "DataBaseHelper"
        private const val DB_NAME_EVENT = "appdata.db"
        /**
         * Raising this number makes SQLite call onUpgrade on the next open, which wipes all four
         * tables.
         */
        private const val DATABASE_VERSION = 1
    }
}
