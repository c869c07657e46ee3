/*
 * Groups the two interfaces that connect an event's lead-list screen to its presenter. The View
 * side covers showing leads and their count, loading and empty states, progress, dialogs, messages
 * and moving to the event list. The Presenter side loads leads with a start, filter and order,
 * handles scanned barcodes, stores and re-sends them, and exports through exportXLS. Both extend
 * the app-wide AppContract pair, with Presenter typed on this View.
 */
package com.prinodor.montgomery_app.ui.event_detail.event_detail_lead

import android.content.Context

import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.AppContract
import com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode.EventDetailBarcodeAdapter
import com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode.EventDetailBarcodeFragment
import com.prinodor.montgomery_app.utils.WorkUpdateEvent

class EventDetailLeadContract {
    interface View : AppContract.View {
        fun initAdapter(
            leadList: ArrayList<Lead>,
            show_code: String
        )
        fun initView(view: android.view.View)
        fun setTotalUsers(totalLeads: Int)
        fun setEventDetailInfo(event: Event)
        fun setUserList(leadList: ArrayList<Lead>)
        fun hideLoadingText()
        fun showLoadingText()
        fun hideNoLeadsText()
        fun showNoLeadsText()
        fun showProgressBar()
        fun hideProgressBar()
        fun showSortFormDialog()
        fun showInfoMessage(Title: String, message: String)
        fun showSearchedChoice(choice: String): ArrayList<Lead>
        fun showEventListActivity()
    } //withing this contract we define methods for communication between the Fragment View (Boss) and the Presenter (Employee) which works for it

    /**
     * Typed on this contract's View, which ties each presenter to the lead screen's view
     * interface.
     */
    interface Presenter : AppContract.Presenter<View> {
        fun loadUsers(show_code: String, start: String, apiResult: ApiResult, filter: String, order: String)
        fun scanBarcode(scannedBarcode: UpdateRequestBody, show_code: String, apiResult: ApiResult, context: Context)
        fun getEventDetailBarcodeFragment(eventDetailBarcodeFragment: EventDetailBarcodeFragment)
        fun exportXLS(show_code: String, apiResult: ApiResult)
        /**
         * Takes the barcode adapter and a WorkUpdateEvent, so presenters of this contract also
         * update the barcode list, not only leads.
         */
        fun changeItemOfAdapter(adapter: EventDetailBarcodeAdapter, intent: WorkUpdateEvent)
        /**
         * Unlike scanBarcode and reSendBarcode, it takes no ApiResult, so it reports no outcome
         * through one.
         */
        fun writeBarcodeToDataBase(scannedBarcode: UpdateRequestBody, show_code: String, context: Context)
        fun reSendBarcode(reSendBarcode: Barcode, apiResult: ApiResult, context: Context)
    }
}
