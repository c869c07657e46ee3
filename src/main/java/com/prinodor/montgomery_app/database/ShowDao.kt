/*
 * Persists Show rows through ORMLite, keyed by show code, and merges an incoming show's leads into
 * the stored copy instead of overwriting them. Two leads count as equal when scanned_date and
 * barcode match. inLeads applies that test across a list, and writeToDB uses it to deduplicate,
 * append and copy notes.
 */
package com.prinodor.montgomery_app.database

import android.util.Log
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.Show
import java.sql.SQLException

class ShowDao(connectionSource: ConnectionSource, dataClass: Class<Show>) : BaseDaoImpl<Show, String>(connectionSource, dataClass) {
    /**
     * Only scanned_date and barcode are compared; notes are ignored, so a lead with edited notes
     * still counts as the same lead.
     */
    fun equalLeads(lead1: Lead, lead2: Lead): Boolean {
        if (lead1.scanned_date == lead2.scanned_date && lead1.barcode == lead2.barcode) {
            Log.d("lead1:scanned_date", lead1.scanned_date)
            Log.d("lead2:scanned_date", lead1.scanned_date)
            Log.d("lead1:barcode", lead1.barcode)
            Log.d("lead2:barcode", lead1.barcode)
            return true
        }
        return false
    }

    /**
     * This is a linear scan, so the merge in writeToDB is quadratic in the number of leads.
     */
    fun inLeads(lead: Lead, leadList: ArrayList<Lead>): Boolean {
        for (it in leadList) {
            if (equalLeads(it, lead)) return true
        }
        return false
    }

    fun writeToDB(show: Show?) {
        try {
            // A show without data brings no leads, and a stored one without data has none yet.
            var leadList = show?.data ?: ArrayList()
            // A new show code is created exactly as given. For a stored code, only the incoming
            // leads are merged into the stored row; the other fields of the incoming show are not
            // written.
            if (exists(show?.show_code.toString())) {
                val responseShow = getSingleItem(show?.show_code.toString())
                val oldLeads = responseShow.data ?: ArrayList()

                val clean = ArrayList<Lead>()

                // The first pass drops duplicates already stored and keeps the first copy of each.
                oldLeads.forEach {
                    if (!inLeads(it, clean)) {
                        Log.e(">ShowDoa:writeToDB", "add:" + it.scanned_date)
                        clean.add(it)
                    }
                }

                Log.e(">ShowDoa:writeToDB", "existing:" + oldLeads.size.toString())
                Log.e(">ShowDoa:writeToDB", "cleaned:" + clean.size.toString())

                for (newlead in leadList) {

                    if (!inLeads(newlead, clean)) {
                        Log.e(">ShowDoa:writeToDB", "add lead")
                        clean.add(newlead)
                    }
                }

                // Notes are copied after the append so that incoming notes win. For example,
                // stored [A, A, B] and incoming [B with new notes, C] end as [A, B, C], with B
                // carrying the new notes.
                for (newlead in leadList) {

                    for ((i, it) in clean.withIndex()) {
                        if (equalLeads(it, newlead)) {
                            Log.e(">ShowDoa:writeToDB", "update notes on " + i.toString() + " to " + newlead.notes)
                            clean[i].notes = newlead.notes
                        }
                    }

                }

                responseShow.data = clean

                Log.e(">ShowDoa:writeToDB", "createOrUpdate")

                createOrUpdate(responseShow)
            }
            else {
                Log.e(">ShowDoa:writeToDB", "raw create")
                create(show)
            }
        }
        catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * A failed lookup is logged and treated as absent, so writeToDB then takes the create path.
     */
    private fun exists(showCode: String): Boolean {
        return try {
            idExists(showCode)
        } catch (e: SQLException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns an empty Show rather than null when the code is not stored.
     */
    fun getSingleItem(showCode: String): Show {
        return if (exists(showCode)) {
            Log.e(">>ShowDoa:getSingleItem", showCode)
            queryForId(showCode).also {
                it.data?.forEach {
                    Log.e(">>>ShowDoa:getSingleItem[it]notes", it.notes)
                }
            }
        } else {
            Show()
        }
    }

    fun clear(showCode: String){
    }
}
