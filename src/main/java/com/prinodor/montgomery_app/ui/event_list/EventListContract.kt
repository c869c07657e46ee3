/*
 * Defines both sides of the event list screen's presenter–view contract. The presenter takes an
 * ApiResult when logging out and loading events. The view offers the screen operations: filling
 * and initialising the list, clearing stored preferences, returning to login, toggling loading and
 * empty-list text, and showing messages.
 */
package com.prinodor.montgomery_app.ui.event_list

import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.ui.AppContract

import java.util.ArrayList

public class EventListContract {
    interface Presenter : AppContract.Presenter<EventListContract.View> {
        fun sentLogOut(apiResult: ApiResult)
        fun loadEvents(apiResult: ApiResult)
    }

    interface View : AppContract.View {
        fun setEventList(eventList: ArrayList<Event>)
        fun clearPreferencies()
        fun onLogOutPress()
        fun showLogInActivity()
        fun initAdapter(eventListInAdapter: ArrayList<Event>)
        fun onItemClick(event: Event)
        fun showLoadingText()
        fun hideLoadingText()
        fun showNoEventsText()
        fun hideNoEventsText()
        fun initView()
        fun showInfoMessage(title: String, message: String)
    }
}
