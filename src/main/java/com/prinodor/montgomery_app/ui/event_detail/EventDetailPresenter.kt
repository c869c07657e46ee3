/*
 * Presenter for an event detail screen that loads leads, exports a lead file, scans and resends
 * barcodes, and keeps a local barcode store in step with the barcode list. Network work is
 * launched in viewModelScope and handed to background functions that receive this presenter and
 * the ApiResult callback. Parsed leads are stored per show code by getLeadListFromJson, and
 * startAdapterIfSuccess pushes them to the view. Barcodes saved locally get attempt times and an
 * alarm intent, then the barcode fragment is refreshed, so getEventDetailBarcodeFragment must run
 * first.
 */
package com.prinodor.montgomery_app.ui.event_detail

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.Show
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.BasePresenter
import com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode.EventDetailBarcodeAdapter
import com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode.EventDetailBarcodeFragment
import com.prinodor.montgomery_app.ui.event_detail.event_detail_lead.EventDetailLeadContract
import com.prinodor.montgomery_app.utils.AlarmUtil
import com.prinodor.montgomery_app.utils.Constants
import com.prinodor.montgomery_app.utils.WorkUpdateEvent
import com.vptarasov.montgomery_app.R

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.launch

import org.apache.commons.lang3.time.DateUtils
import org.json.JSONObject

class EventDetailPresenter : BasePresenter<EventDetailLeadContract.View>(),
    EventDetailLeadContract.Presenter {


    /**
     * Set only by getEventDetailBarcodeFragment; both barcode write methods read it, and doing so
     * before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var eventDetailBarcodeFragment: EventDetailBarcodeFragment

    override fun getEventDetailBarcodeFragment(eventDetailBarcodeFragment: EventDetailBarcodeFragment) {

        this.eventDetailBarcodeFragment = eventDetailBarcodeFragment
    }

    override fun loadUsers(
        show_code: String,
        start: String,
        apiResult: ApiResult,
        filter: String,
        order: String
    ) {
        Log.d("EventDetailPresenter", "loadUsers")


        // The presenter itself is passed in, so the background function can call back into it.
        viewModelScope.launch {
            loadUsersInBackground(
                this@EventDetailPresenter,
                apiResult,
                show_code,
                start,
                filter,
                order
            )
        }
    }

    override fun exportXLS(show_code: String, apiResult: ApiResult) {
        // The progress bar shown here is hidden by handleExportStatus.
        view?.showProgressBar()
        viewModelScope.launch {
            exportXlsInBackground(apiResult, show_code)
        }
    }

    /**
     * Shows the export result; runs on the main thread.
     */
    fun handleExportStatus(status: String, presenter: EventDetailPresenter) {
        // Any status other than exactly "ok" shows the generic error. If App.instance is null,
        // toString turns the missing text into the string "null".
        if (status == "ok")
            presenter.view?.showInfoMessage(
                App.instance?.getString(R.string.message).toString(),
                App.instance?.getString(R.string.lead_file_generated).toString()
            ) else
            presenter.view?.showInfoMessage(
                App.instance?.getString(R.string.error).toString(),
                App.instance?.getString(R.string.unexpected_error).toString()
            )
        // Runs after either branch, so the progress bar is hidden on success and on failure.
        presenter.view?.hideProgressBar()
    }

    override fun scanBarcode(
        requestBody: UpdateRequestBody,
        show_code: String,
        apiResult: ApiResult,
        context: Context
    ) {
        viewModelScope.launch {
            scanBarcodeTask(this@EventDetailPresenter, apiResult, requestBody, show_code, context)
        }
    }

    override fun reSendBarcode(barcode: Barcode, apiResult: ApiResult, context: Context) {


        // The resend reuses the payload and show code stored with the barcode, not fresh input.
        val requestBody = barcode.updateRequestBody
        val show_code = barcode.show_code

        viewModelScope.launch {

            reSendBarcodeInBackground(
                this@EventDetailPresenter,
                apiResult,
                requestBody,
                barcode,
                context,
                show_code
            )

        }
    }

    override fun writeBarcodeToDataBase(
        requestBody: UpdateRequestBody,
        show_code: String,
        context: Context
    ) {

        Log.d("EventDetailPresenter", "writeBarcodeToDataBase")
        val barcode = Barcode()
        val dateFormat = SimpleDateFormat(Constants.DATE_FORMAT)
        val date = Date()

        val currentDate = dateFormat.format(date)
        // The next attempt is now plus Constants.ADDED_TIME minutes. If ADDED_TIME were 5 and a
        // scan happened at 10:00, next_attempt would be 10:05.
        val next_attempt = dateFormat.format(DateUtils.addMinutes(date, Constants.ADDED_TIME))


        barcode.scanned_date = currentDate

        // On the first write, the last attempt equals the scan time.
        barcode.last_attempt = currentDate
        barcode.next_attempt = next_attempt


        barcode.show_code = show_code
        barcode.updateRequestBody = requestBody

        // The lead carries only the barcode from the request, so the stored barcode can be tied to
        // a lead before any server reply.
        val lead = Lead()
        lead.barcode = requestBody.barcode


        barcode.lead = lead

        // Safe calls skip the write silently if the helper or DAO is null, but the alarm below is
        // still sent.
        HelperFactory.getHelper()?.getBarcodeDao()?.writeToDB(barcode)

        // An alarm is scheduled for this barcode using its new attempt times.
        AlarmUtil.sendIntent(context, barcode)

        eventDetailBarcodeFragment.notifyChangesBarcodeAdapter()

    }

    /**
     * Retry path: scanned_date, lead and payload are kept, only the attempt times move forward,
     * and the same object is written again.
     */
    fun reWriteBarcodeToDataBase(barcode: Barcode, context: Context) {

        Log.d("EventDetailPresenter", "reWriteBarcodeToDataBase")


        val dateFormat = SimpleDateFormat(Constants.DATE_FORMAT)
        val date = Date()

        val currentDate = dateFormat.format(date)
        val next_attempt = dateFormat.format(DateUtils.addMinutes(date, Constants.ADDED_TIME))

        barcode.last_attempt = currentDate
        barcode.next_attempt = next_attempt

        HelperFactory.getHelper()?.getBarcodeDao()?.writeToDB(barcode)

        AlarmUtil.sendIntent(context, barcode)

        eventDetailBarcodeFragment.notifyChangesBarcodeAdapter()

    }


    /**
     *  Make list of users from loaded json. Set loaded data to Database
     */
    internal fun getLeadListFromJson(jsonObject: JSONObject, show_code: String): ArrayList<Lead> {


        val gson = Gson()
        val userArray = ArrayList<Lead>()
        // Throws JSONException if the "data" key is missing or is not an array.
        val jsonUsersArray = jsonObject.getJSONArray("data")

        val arrayLength = jsonUsersArray.length()
        // An empty array skips the loop, so an empty list is stored and returned.
        if (arrayLength > 0) {
            var i = 0
            while (true) {
                val user = gson.fromJson(jsonUsersArray[i].toString(), Lead::class.java)
                // The name is split at its first space: "Ann Lee Smith" gives first "Ann" and last
                // "Lee Smith". With no space, substringAfter returns the whole string, so "Ann"
                // becomes both first and last name.
                user.first_name = user.name.substringBefore(" ")
                user.last_name = user.name.substringAfter(" ")
                userArray.add(user)
                i++
                if (i >= arrayLength) {
                    break
                }
            }
        }
        val show = Show()
        show.show_code = show_code
        show.data = userArray
        Log.d("getLeadListFromJson:count", "" + show.data!!.size)
        for (it in show.data!!) {
            Log.d("getLeadListFromJson:writeToDB[it]barcode", it.barcode.toString())
        }

        //Clear existing users from database and save loaded
        HelperFactory.getHelper()!!.getShowDao().clear(show_code)
        // The !! calls throw NullPointerException if no helper is available. The clear above runs
        // before this write, so the stored list for this show code is replaced, not merged.
        HelperFactory.getHelper()!!.getShowDao().writeToDB(show)
        return userArray
    }

    /**
     * Sets result info to view and hides the loading text.
     * Sets resultList to contact adapter and initializes it
     *
     * @param jsonObject jsonObjects
     * @param userList   userList
     * @param show_code  show_code
     */
    internal fun startAdapterIfSuccess(
        jsonObject: JSONObject,
        userList: ArrayList<Lead>,
        show_code: String
    ) {

        // Throws JSONException if "total" is missing, and ClassCastException if the value is not
        // an Int, such as a Long or a String.
        view?.setTotalUsers(jsonObject["total"] as Int)
        view?.hideLoadingText()
        view?.setUserList(userList) // set loaded users List to View
        view?.initAdapter(userList, show_code)
    }


    override fun changeItemOfAdapter(barcodeAdapter: EventDetailBarcodeAdapter, event: WorkUpdateEvent) {

        viewModelScope.launch {


            val id = event.id
            // A linear search by id; only the first matching item is updated.
            val countBefore = barcodeAdapter.getBarcodeList().size

            if (countBefore > 0) {
                for (i in 0 until countBefore) {
                    if (barcodeAdapter.getBarcodeList()[i].id == id) {

                        // save changed current item
                        val changedBarcode = barcodeAdapter.getBarcodeList()[i]
                        changedBarcode.loading = event.loading


                        // The whole list is redrawn, not just the changed row.
                        barcodeAdapter.notifyDataSetChanged()

                        break
                    }
                }
            }


        }
    }

}
