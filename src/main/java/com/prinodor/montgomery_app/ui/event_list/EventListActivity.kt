/*
 * Shows events in a searchable, pull-to-refresh RecyclerView and handles logout. On creation it
 * injects the presenter and binds the views. It then either loads events from the local events DAO
 * when offline or asks the presenter to load them over the network. The field eventList holds the
 * full set that search filters, and each query or reload builds a fresh adapter through
 * initAdapter, which switches between the loading, empty and list states. On every start, stored
 * barcodes are passed to AlarmUtil, and logging out by the button or by an info dialog's OK sends
 * the logout request, clears stored auth values and opens the login screen.
 */
package com.prinodor.montgomery_app.ui.event_list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.di.component.DaggerActivityComponent
import com.prinodor.montgomery_app.di.module.ActivityModule
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.ui.BaseActivity
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import com.prinodor.montgomery_app.utils.AlarmUtil
import com.prinodor.montgomery_app.utils.Constants
import com.vptarasov.montgomery_app.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import javax.inject.Inject

import kotlin.math.abs

/**
 * Acts as its own presenter view and as the adapter's interaction listener, so item clicks arrive
 * at onItemClick.
 */
class EventListActivity : BaseActivity(), EventListContract.View, EventListInteractionalListener {

    @Inject
    lateinit var presenter: EventListContract.Presenter
    /**
     * Full unfiltered event list that search reads; onCreate assigns an empty list right after
     * initView so filtering never reads it uninitialised.
     */
    private lateinit var eventList: ArrayList<Event>
    private lateinit var eventListLoading: TextView
    private lateinit var eventListNoEvents: TextView
    private lateinit var eventListSwipeRefresh: SwipeRefreshLayout

    private lateinit var eventListSearch: SearchView
    private lateinit var eventListLogOut: TextView

    private lateinit var eventListAppBar: AppBarLayout
    private lateinit var eventListTitleCollapse: View
    private lateinit var eventListExpandedLinear: LinearLayout

    /**
     * Both flags are set from intent extras, and only when the isFromEventDetail extra is present.
     */
    private var unauthorized = false
    private var isFromEventDetail = false

    override fun onStart() {
        super.onStart()

        // Each stored barcode is passed to AlarmUtil.sendIntent; one scheduled in the future first
        // has next_attempt reset to the current time and saved, so every barcode is sent now.
        val barcodeList = HelperFactory.getHelper()?.getBarcodeDao()?.loadAll()
        // next_attempt strings are parsed with the same Constants.DATE_FORMAT pattern used to
        // write the reset value below.
        val sdf = SimpleDateFormat(Constants.DATE_FORMAT)

        val date = Date()
        val stringDate = sdf.format(date)
        if (!barcodeList?.isNotEmpty()!!) {
            Log.d("EventListActivity:onStart", "0")
        } else {
            Log.d("EventListActivity:onStart", barcodeList.size.toString())
            for (barcode in barcodeList) {
                // compareTo is non-negative when the current date equals or follows the parsed
                // attempt time, e.g. now 12:05 against 12:00 takes this first branch.
                if (date.compareTo(sdf.parse(barcode.next_attempt)) >= 0) {
                    AlarmUtil.sendIntent(this, barcode)
                } else {
                    barcode.next_attempt = stringDate
                    HelperFactory.getHelper()?.getBarcodeDao()?.writeToDB(barcode)
                    AlarmUtil.sendIntent(this, barcode)
                }
            }
        }
    }

    /**
     * Replaces the list that showSearchedChoice filters; it does not rebuild the adapter by
     * itself.
     */
    override fun setEventList(eventList: ArrayList<Event>) {
        this.eventList = eventList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_list)
        // Injection must precede any presenter use, and initView must precede showLoadingText,
        // since both touch lateinit fields.
        injectDependency()
        initView()
        eventList = arrayListOf()
        showLoadingText()
        if (intent.hasExtra("isFromEventDetail")) {
            isFromEventDetail = intent.getBooleanExtra("isFromEventDetail", false)
            unauthorized = intent.getBooleanExtra("unauthorized", false)
            // An unauthorized flag shows a session-expired dialog whose OK button logs the user
            // out.
            if (unauthorized) {
                showInfoMessage(App.instance?.resources?.getString(R.string.error).toString(),
                        App.instance?.resources?.getString(R.string.session_expired).toString())
            }
        }
        // Offline, cached events from the DAO are shown at once; online, the loading text stays
        // visible until the adapter is built.
        if (!App.instance?.isNetworkAvailable()!!) {

            Toast.makeText(this, getString(R.string.check_internet_connection) + "[2]", Toast.LENGTH_SHORT).show()

            val events = HelperFactory.getHelper()!!.getEventsDao().loadAll() as ArrayList<Event>
            eventList = events
            initAdapter(events)
        } else {
            Log.d("EventListActivity:onCreate", "loadEvents")
            presenter.loadEvents(apiResult)
            showLoadingText()
        }
    }

    override fun showLogInActivity() {

        val intent = Intent(this, LogInActivity::class.java)
        startActivity(intent)
    }

    /**
     * The logout request is issued first, then stored auth values are cleared, the login screen
     * opens and this activity finishes so Back does not return here.
     */
    override fun onLogOutPress() {

        presenter.sentLogOut(apiResult)
        clearPreferencies()
        showLogInActivity()
        finish()

    }

    /**
     * commit writes synchronously, so the cleared login state is saved before the login screen
     * starts.
     */
    override fun clearPreferencies() {
        val sharedPref = getSharedPreferences(Constants.PREF_STORAGE_AUTH, Context.MODE_PRIVATE) ?: return
        with(sharedPref.edit()) {
            putBoolean(getString(R.string.is_logged_in), false)
            putString(getString(R.string.id_token), "")
            putString(getString(R.string.user_id), "")
            commit()
        }
    }

    /**
     * Builds a new adapter on each call, including every search keystroke; an empty list leaves
     * the RecyclerView as it was and shows the no-events text instead.
     */
    override fun initAdapter(eventListInAdapter: ArrayList<Event>) {
        hideLoadingText()
        // hideLoadingText has just made the refresh layout visible, so for an empty list
        // showNoEventsText has to hide it again.
        if (eventListInAdapter.size > 0) {
            hideNoEventsText()
            val adapter = EventListAdapter(eventListInAdapter)
            adapter.setListener(this)
            adapter.setInteractionalListener(this)
            findViewById<RecyclerView>(com.prinodor.montgomery.R.id.eventListRecyclerView)?.let {
                it.layoutManager = LinearLayoutManager(this)
                it.adapter = adapter
            }

        } else {
            showNoEventsText()
        }
    }

    /**
     * Opens the detail screen with the clicked event in the event extra.
     */
    override fun onItemClick(event: Event) {
        val nextActivity = Intent(this, EventDetailActivity::class.java)
        Log.d("EventListActivity", "onItemClick:startActivity(EventDetailActivity)")
        nextActivity.putExtra("event", event)
        startActivity(nextActivity)
    }

    private fun injectDependency() {
        DaggerActivityComponent.builder()
                .activityModule(ActivityModule(this))
                .build()
                .inject(this)
        presenter.attach(this)
    }

    /**
     * These four helpers pair a text view with the swipe-refresh layout so that only one of the
     * loading, empty or list states is visible.
     */
    override fun showLoadingText() {
        eventListLoading.visibility = View.VISIBLE
        eventListSwipeRefresh.isVisible = false
    }

    override fun hideLoadingText() {
        eventListSwipeRefresh.isVisible = true
        eventListLoading.visibility = View.GONE
    }

    override fun showNoEventsText() {
        eventListSwipeRefresh.isVisible = false
        eventListNoEvents.visibility = View.VISIBLE
    }

    override fun hideNoEventsText() {
        eventListSwipeRefresh.isVisible = true
        eventListNoEvents.visibility = View.GONE
    }

    override fun initView() {
        eventListLoading = findViewById(com.prinodor.montgomery.R.id.eventListLoadingTextView)
        eventListNoEvents = findViewById(com.prinodor.montgomery.R.id.eventListNoEventsTextView)
        eventListLogOut = findViewById(com.prinodor.montgomery.R.id.eventListLogOutTextView)
        eventListLogOut.setOnClickListener { onLogOutPress() }
        eventListExpandedLinear = findViewById(com.prinodor.montgomery.R.id.eventListExpandedLayout)
        eventListTitleCollapse = findViewById(com.prinodor.montgomery.R.id.eventListTitleCollapseTextView)

        eventListSearch = findViewById(com.prinodor.montgomery.R.id.eventListSearchView)
        // Filtering runs on every text change, not on submit; returning false keeps the
        // SearchView's default handling.
        eventListSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Log.d("eventListSearch", "onQueryTextSubmit - $query")
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                initAdapter(showSearchedChoice(newText))
                Log.d("eventListSearch", "onQueryTextChange - $newText")
                return false
            }
        })
        eventListAppBar = findViewById(com.prinodor.montgomery.R.id.eventListAppBarLayout)

        // Only a fully expanded bar at offset 0 shows the search row; any partial or full collapse
        // hides it, e.g. offset -40 with a range of 120 hides it.
        eventListAppBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (abs(verticalOffset) == appBarLayout.totalScrollRange) {
                hideSearchView()
            } else if (verticalOffset == 0) {
                //expanded
                showSearchView()
            } else {
                hideSearchView()
            }

        })



        eventListSwipeRefresh = findViewById(com.prinodor.montgomery.R.id.eventListSwipeRefreshLayout)
        // Refresh reloads from the network when it is available, otherwise from the DAO. It then
        // clears the query without submitting it and stops the spinner at once, without waiting
        // for the load.
        eventListSwipeRefresh.setOnRefreshListener {
            if (App.instance?.isNetworkAvailable()!!) {
                presenter.loadEvents(apiResult)
            } else {
                Toast.makeText(this, getString(R.string.check_internet_connection) + "[3]",
                        Toast.LENGTH_SHORT).show()

                val events = HelperFactory.getHelper()!!.getEventsDao().loadAll() as ArrayList<Event>
                eventList = events
                initAdapter(events)
            }

            eventListSearch.setQuery("", false)
            eventListSearch.clearFocus()

            eventListSwipeRefresh.isRefreshing = false
        }
    }


    private fun showSearchView() {
        eventListTitleCollapse.isVisible = false
        eventListExpandedLinear.isVisible = true
    }

    private fun hideSearchView() {
        // Setting isGone to false makes the collapsed title visible while the search row is
        // hidden.
        eventListTitleCollapse.isGone = false
        eventListExpandedLinear.isVisible = false
    }

    /**
     * Case-insensitive substring match on show_name using Locale.ROOT, so an empty query keeps
     * every event; e.g. the query JAZZ keeps a show named Late jazz set.
     */
    fun showSearchedChoice(query: String): ArrayList<Event> {
        var i = 0
        val list = ArrayList<Event>()
        // The size check keeps the do-while from indexing into an empty list.
        if (eventList.size > 0) {

            do {
                if (eventList[i].show_name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                    list.add(eventList[i])
                }
            } while (++i < eventList.size)
        }

        return list
    }

    /**
     * Any dialog shown here logs the user out when OK is pressed, not only the session-expired
     * one.
     */
    override fun showInfoMessage(title: String, message: String) {

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton("Ok") { dialogInterface, _ ->
            dialogInterface.cancel()
            dialogInterface.dismiss()
            onLogOutPress()
        }
        alertDialog.create()
        alertDialog.show()

    }

    override fun onLastItemReached() {
    }

}
