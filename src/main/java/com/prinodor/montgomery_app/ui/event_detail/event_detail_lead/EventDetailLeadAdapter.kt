/*
 * Shows a list of scanned leads in a RecyclerView and reports taps and reaching the end of the
 * list to a registered listener. Binding fills each row from a Lead. When a listener is set,
 * binding also stores the lead in the row's tag so onClick can read it back. On a tap, notes saved
 * in the local show database under show_code are copied onto the lead before it is passed on.
 * sortList reorders the list in place and addItems grows it, and both tell the RecyclerView what
 * changed.
 */
package com.prinodor.montgomery_app.ui.event_detail.event_detail_lead

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Lead
import com.vptarasov.montgomery_app.R

class EventDetailLeadAdapter(private var leadList: ArrayList<Lead>) :
    RecyclerView.Adapter<EventDetailLeadAdapter.ViewHolderItem>(), View.OnClickListener {
    /**
     * Set through setInteractionalListener; while it is null, rows get no click handler and no
     * end-of-list callback.
     */
    private var leadListInteractionalListener: LeadListInteractionalListener? =
        null
    /**
     * Show key used in onClick to fetch the locally stored show whose scans hold the notes, so it
     * must be set before rows are tapped.
     */
    var show_code = ""
    override fun getItemCount(): Int {
        return leadList.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolderItem {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user, parent, false)
        return ViewHolderItem(view)
    }

    override fun onBindViewHolder(
        holder: EventDetailLeadAdapter.ViewHolderItem,
        position: Int
    ) {
        val lead = leadList[position]
        holder.userItemName?.text = lead.first_name + " " + lead.last_name
        holder.userItemScannedBy.text = lead.scanned_by
        holder.userItemJob?.text = lead.job_title
        holder.userItemCompany?.text = lead.company
        holder.userItemDate?.text = lead.scanned_date
        // Fires onLastItemReached each time the final position is bound, e.g. position 19 of 20
        // leads, which gives the listener a point to ask for more.
        if (leadListInteractionalListener != null) {
            holder.itemView.tag = lead
            holder.itemView.setOnClickListener(this)
            if (position == leadList.size - 1) {
                leadListInteractionalListener?.onLastItemReached()
            }
        }
    }

    fun setInteractionalListener(listener: LeadListInteractionalListener) {
        this.leadListInteractionalListener = listener
    }

    override fun onClick(view: View) {
        Log.e(">>EventDetailLeadAdapter", "onClick: $show_code")
        // The tag is set in onBindViewHolder together with this click handler, so a tapped row
        // always carries its Lead here.
        val lead = view.tag as Lead
        val helper = HelperFactory.getHelper()
        val singleItem = helper?.getShowDao()?.getSingleItem(show_code)
        val list = singleItem?.data
        if (list != null) {
            // Every scan is checked, so if several share the scanId the last one's notes win; with
            // no match the lead keeps its own notes.
            for (oneItem in list) {
                //Find the matching scanId
                if (oneItem.scanId == lead.scanId) {
                    Log.e(
                        ">>EventDetailLeadAdapter:onClick: found the matching Scan in the local Show DB",
                        "**MATCH"
                    )
                    //Copy the locally stored notes onto the clicked lead
                    lead.notes = oneItem.notes
                    Log.e(">>EventDetailLeadAdapter:onClick: set notes to", oneItem.notes)
                }
            }
        }

        leadListInteractionalListener?.onItemClicked(lead)
    }

    /**
     * Sorts the backing list in place by the key named in filter, comparing names and company in
     * lower case; an unknown filter leaves the order unchanged but still redraws every row.
     */
    fun sortList(filter: String, order: String) {
        if (order == EventDetailLeadFragment.Order.ASCENDING.requestOfFilter) {
            if (filter == EventDetailLeadFragment.Filter.FIRST_NAME.requestOfFilter) {
                // Lists of zero or one item are left as they are.
                if (leadList.size > 1) leadList.sortWith(compareByDescending { it.first_name.lowercase() })
            } else if (filter == EventDetailLeadFragment.Filter.DATE.requestOfFilter) {
                if (leadList.size > 1) leadList.sortWith(compareBy { it.scanned_date })
            } else if (filter == EventDetailLeadFragment.Filter.COMPANY.requestOfFilter) {
                if (leadList.size > 1) leadList.sortWith(compareByDescending { it.company.lowercase() })
            } else if (filter == EventDetailLeadFragment.Filter.LAST_NAME.requestOfFilter) {
                if (leadList.size > 1) leadList.sortWith(compareByDescending { it.last_name.lowercase() })
            }
        } else {
            if (filter == EventDetailLeadFragment.Filter.FIRST_NAME.requestOfFilter) {
                if (leadList.size > 1) leadList.sortWith(compareBy { it.first_name.lowercase() })
            } else if (filter == EventDetailLeadFragment.Filter.DATE.requestOfFilter) {
                if (leadList.size > 1) leadList.sortWith(compareByDescending { it.scanned_date })
            } else if (filter == EventDetailLeadFragment.Filter.COMPANY.requestOfFilter) {
                if (leadList.size > 1) leadList.sortWith(compareBy { it.company.lowercase() })
            } else if (filter == EventDetailLeadFragment.Filter.LAST_NAME.requestOfFilter) {
                if (leadList.size > 1) leadList.sortWith(compareBy { it.last_name.lowercase() })
            }
        }
        notifyDataSetChanged()
    }

    fun addItems(leads: ArrayList<Lead>) {
        Log.d("EventDetailLeadAdapter", "addItems")
        val positionStart = leadList.size
        // Duplicates are judged by Lead equality; e.g. 10 rows plus 3 leads, one already present,
        // gives positionStart 10 and 2 inserted rows.
        for (lead in leads) {
            if (!leadList.contains(lead)) {
                leadList.add(lead)
            }
        }
        notifyItemRangeInserted(positionStart, leadList.size - positionStart)
    }

    inner class ViewHolderItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var userItemName: TextView? =
            itemView.findViewById(com.prinodor.montgomery.R.id.userItemName)
        /**
         * Only this view is non-null, so the row layout must contain it; the other views are
         * written through safe calls.
         */
        var userItemScannedBy: TextView =
            itemView.findViewById(com.prinodor.montgomery.R.id.userItemScannedBy)
        var userItemJob: TextView? = itemView.findViewById(com.prinodor.montgomery.R.id.userItemJob)
        var userItemCompany: TextView? = itemView.findViewById(com.prinodor.montgomery.R.id.userItemCompany)
        var userItemDate: TextView? = itemView.findViewById(com.prinodor.montgomery.R.id.userItemDate)
    }

    /**
     * The getter hands out the live list, not a copy, so changes made through it alter what the
     * adapter shows.
     */
    var userList: ArrayList<Lead>
        get() {
            Log.d("EventDetailLeadAdapter", "getUserList")
            return leadList
        }
        set(leadList) {
            Log.d("EventDetailLeadAdapter", "setUserList")
            this.leadList = leadList
        }
}
