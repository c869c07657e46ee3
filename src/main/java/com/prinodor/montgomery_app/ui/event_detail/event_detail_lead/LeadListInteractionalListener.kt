/*
 * Callbacks that a lead list uses to report a tapped lead and reaching its last item.
 */
package com.prinodor.montgomery_app.ui.event_detail.event_detail_lead

import com.prinodor.montgomery_app.model.Lead

interface LeadListInteractionalListener {

    fun onItemClicked(lead: Lead)
    fun onLastItemReached()

}
