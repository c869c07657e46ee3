/*
 * Base fragment that, in onCreate, takes the presenter and ApiResult from its host
 * EventDetailActivity, so subclasses share the activity's instances rather than making their own.
 */
package com.prinodor.montgomery_app.ui

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity
import com.prinodor.montgomery_app.ui.event_detail.event_detail_lead.EventDetailLeadContract

abstract class BaseFragment : Fragment() {

    lateinit var eventDetailActivity: EventDetailActivity
    lateinit var presenter: EventDetailLeadContract.Presenter
    lateinit var apiResult: ApiResult

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This cast throws ClassCastException under any other host activity. All three fields stay
        // unset until this runs, so reading them earlier throws.
        eventDetailActivity = activity as EventDetailActivity
        presenter = eventDetailActivity.getPresenterFromActivity()
        apiResult = eventDetailActivity.getApiResultFromActivity()
    }
}
