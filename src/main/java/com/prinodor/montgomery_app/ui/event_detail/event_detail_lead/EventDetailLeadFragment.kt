/*
 * Shows the leads scanned at one event as a searchable, sortable, paged list and opens a lead's
 * profile when it is tapped. onCreate takes the event from the activity. onCreateView then either
 * replays stored offline scan requests and asks the presenter for the first page after a
 * one-second timer, or fills the list from the locally cached show. The presenter answers through
 * the contract methods: initAdapter builds or extends the adapter, setUserList grows leadList,
 * setTotalUsers records the server total, and onLastItemReached uses both to request the next
 * page. sortedCond and orderCond are shared by the sort dialog, refresh, paging and the adapter's
 * local sort, and rawLeadList keeps the unfiltered leads while a search is active.
 */
package com.prinodor.montgomery_app.ui.event_detail.event_detail_lead

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.Show
import com.prinodor.montgomery_app.ui.BaseFragment
import com.prinodor.montgomery_app.ui.event_list.EventListActivity
import com.prinodor.montgomery_app.ui.user_profile.UserProfileActivity
import com.prinodor.montgomery_app.utils.DialogUtil
import com.vptarasov.montgomery_app.R

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Serves both as the presenter's contract view and as the adapter's interaction listener, so list
 * taps and end-of-list events come back into this fragment.
 */
class EventDetailLeadFragment : BaseFragment(), LeadListInteractionalListener,
    EventDetailLeadContract.View {

    /**
     * Leads gathered for paging. Its size is the offset sent by onLastItemReached and is compared
     * with totalUsers; the offline paths replace it with the cached list.
     */
    private lateinit var leadList: ArrayList<Lead>
    /**
     * The leads without search filtering. Searches filter this list, and an empty query puts it
     * back into the adapter.
     */
    private lateinit var rawLeadList: ArrayList<Lead>
    /**
     * Set in onCreate. Its show_code keys every load, export and cache lookup, so it must be
     * assigned before onCreateView runs.
     */
    lateinit var event: Event
    private lateinit var recyclerView: RecyclerView
    private lateinit var eventDetailLoading: TextView
    private lateinit var eventDetailNoLeads: TextView
    private lateinit var eventDetailProgress: ProgressBar
    private lateinit var eventDetailLayout: RelativeLayout
    private lateinit var eventDetailText: TextView
    /**
     * Label shown in eventDetailText as "filter, order", for example "Date, Latest" at start.
     */
    private var textInSortLayout: String = ""
    private lateinit var eventDetailSaveXLS: LinearLayout
    private lateinit var eventDetailSwipeRefresh: SwipeRefreshLayout
    private lateinit var leadAdapter: EventDetailLeadAdapter
    /**
     * Stays -1 until setTotalUsers runs. No list size is below -1, so onLastItemReached requests
     * nothing before the total arrives.
     */
    private var totalUsers: Int = -1

    /**
     * Holds a Filter request string such as "scan_date". It is sent to the server and used for the
     * adapter's local sort.
     */
    private var sortedCond: String = Filter.DATE.requestOfFilter
    /**
     * Holds the order the user picked, "desc" by default. requestedOrder() derives the value that
     * paging and the sort dialog send.
     */
    private var orderCond: String = Order.DESCENDING.requestOfFilter
    /**
     * True while a non-empty query filters the list; initAdapter then applies searchedWords again
     * to every new page.
     */
    private var isSearched: Boolean = false
    private var searchedWords: String = ""

    /**
     * Copied from the activity in onCreate; together with network state it picks the branch
     * onCreateView takes.
     */
    private var isFromUserDetail = false
    private var didUserDetailChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read here, before onCreateView, because every later step uses event.show_code.
        event = eventDetailActivity.getEventFromActivity()
        isFromUserDetail = eventDetailActivity.isFromUserDetail
        didUserDetailChange = eventDetailActivity.didUserDetailChange
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_event_detail_main, container, false)
        // Attached before any request so the presenter's callbacks can reach this view.
        presenter.attach(this)
        initView(root)
        // Online and not flagged as coming from the user detail screen: replay stored requests,
        // then fetch fresh leads.
        if (App.instance!!.isNetworkAvailable() && !isFromUserDetail) {
            Log.e("> EventDetailLeadFragment", "NOT from Detail (from Event!?)")
            // send the requests stored while offline
            val storedRequests = HelperFactory.getHelper()!!.getUpdateRequestDao().loadAll()
            // Each stored request is sent as a scan for this show. A missing context skips that
            // request through continue, and an exception skips it silently.
            if (storedRequests.isNotEmpty()) {
                for (request in storedRequests) {
                    try {
                        presenter.scanBarcode(
                            request,
                            event.show_code,
                            apiResult,
                            this.context ?: continue
                        )
                    } catch (e: Exception) {
                    }
                }
                // The stored table is cleared once after the loop, whatever each replay did.
                HelperFactory.getHelper()!!.clearUpdateRequestTable()
            }
            // The loading text is shown and leadList emptied so the first page, requested at
            // offset "0", starts from an empty list.
            showLoadingText()
            leadList = ArrayList()
            // A non-daemon Timer runs the task once on its own thread after 1000 ms, so the load
            // request starts off the main thread.
            val timer = Timer("RefreshLeadList", false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    Log.d(
                        "EventDetailLead:onCreate",
                        "from UserDetail without UserDetailChange - loadUsers"
                    )
                    presenter.loadUsers(
                        event.show_code,
                        "0",
                        apiResult,
                        sortedCond,
                        orderCond
                    ) //0 - because we just enter Detail Screen
                }
            }, 1000)
            // Installs the swipe-to-refresh handler for this event.
            setEventDetailInfo(event)
        } else {
            // The offline toast carries the tag "[5]"; when this branch is taken online, no toast
            // is shown.
            if (!App.instance!!.isNetworkAvailable()) Toast.makeText(
                context,
                getString(R.string.check_internet_connection) + "[5]",
                Toast.LENGTH_SHORT
            ).show()
            // The cached show for this event. Only a show with data fills leadList and builds the
            // adapter.
            val singleItem: Show =
                HelperFactory.getHelper()!!.getShowDao().getSingleItem(event.show_code)
            if (singleItem.data != null) {
                leadList = singleItem.data as ArrayList<Lead>
                Log.e(">initAdapter[1]", leadList.size.toString())
                initAdapter(leadList, event.show_code)
            }
            setEventDetailInfo(event)

            if (isFromUserDetail && didUserDetailChange) {
                val timer = Timer("RefreshLeadList", false)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        Log.d(
                            "EventDetailLead:onCreate",
                            "from UserDetail with UserDetailChange - loadUsers XX"
                        )
                    }
                }, 1000)
            }
        }
        return root
    }

    /**
     * Binds the views and sets the initial header label to match the defaults: DATE with
     * DESCENDING gives "Date, Latest". Tapping the header opens the sort dialog, and tapping the
     * XLS layout asks the presenter to export this event's show.
     */
    override fun initView(view: View) {
        recyclerView = view.findViewById(R.id.eventDetailRecyclerView)
        eventDetailLoading = view.findViewById(R.id.eventDetailLoadingTextView)
        eventDetailNoLeads = view.findViewById(R.id.eventDetailNoLeadsTextView)
        eventDetailProgress = view.findViewById(R.id.eventDetailProgressBar)
        eventDetailLayout = view.findViewById(R.id.eventDetailRelativeLayout)
        eventDetailLayout.setOnClickListener { showSortFormDialog() }
        eventDetailText = view.findViewById(R.id.eventDetailTextView)
        textInSortLayout = Filter.DATE.nameOfFilter + ", " +
                Order.DESCENDING.nameOfFilterDate
        eventDetailText.text = textInSortLayout
        eventDetailSaveXLS = view.findViewById(R.id.eventDetailSaveXLSLayout)
        eventDetailSaveXLS.setOnClickListener { presenter.exportXLS(event.show_code, apiResult) }
        // Reset on every view creation, so any saved search base starts empty.
        rawLeadList = ArrayList()
        eventDetailSwipeRefresh = view.findViewById(R.id.eventDetailSwipeRefreshLayout)
    }

    /**
     * An empty list only shows the no-leads text. The first non-empty call, seen as a RecyclerView
     * with no layout manager yet, creates the adapter. Later calls reuse the adapter already on
     * the RecyclerView and add the new leads. Either way the adapter is then sorted by the current
     * conditions, and an active search is applied again.
     */
    override fun initAdapter(leadListInAdapter: ArrayList<Lead>, show_code: String) {
        if (leadListInAdapter.size > 0) {
            // hideNoLeadsText makes the loading text visible, so hideLoadingText must follow it to
            // leave only the list showing.
            hideNoLeadsText()
            hideLoadingText()
            if (recyclerView.layoutManager == null) {
                recyclerView.layoutManager = LinearLayoutManager(context)
                leadAdapter = EventDetailLeadAdapter(leadListInAdapter)
                Log.d("eventDetailLead", "initAdapter if (recyclerView.layoutManager == null)")
                leadAdapter.setInteractionalListener(this)
                recyclerView.adapter = leadAdapter
                leadAdapter.sortList(sortedCond, orderCond)
                if (isSearched) {
                    // When the adapter is first built during a search, its full list is saved
                    // before filtering narrows it.
                    rawLeadList = leadAdapter.userList // save list without search mark up
                    searchUserList(searchedWords)
                }
            } else {
                leadAdapter = recyclerView.adapter as EventDetailLeadAdapter
                Log.d(
                    "eventDetailLead",
                    "initAdapter if (recyclerView.layoutManager != null)"
                )
                leadAdapter.addItems(leadListInAdapter)
                leadAdapter.sortList(sortedCond, orderCond)
                if (isSearched) {
                    // Only leads not yet in rawLeadList are appended, using Lead equality. With 20
                    // saved leads and a page of 20 holding 2 repeats, 18 are added before the list
                    // is filtered again.
                    leadListInAdapter.forEach { if (!rawLeadList.contains(it)) rawLeadList.add(it) } // add the page to the list without search mark up
                    searchUserList(searchedWords)
                }
            }
            // Set after every non-empty call, so the adapter always carries the show code of the
            // latest data.
            leadAdapter.show_code = show_code
        } else {
            showNoLeadsText()
        }
    }

    /**
     * Called by the presenter with the server's lead count; it gates paging in onLastItemReached.
     */
    override fun setTotalUsers(totalLeads: Int) {
        Log.e(">EventDetailLeadFragment:setTotalUsers", totalLeads.toString())
        totalUsers = totalLeads
    }

    override fun onItemClicked(lead: Lead) {
        Log.e(">EventDetailLeadFragment:onItemClicked:barcode", lead.barcode)
        Log.e(">EventDetailLeadFragment:onItemClicked:notes", lead.notes)
        val intent = Intent(activity, UserProfileActivity::class.java)
        // Both objects are passed as Serializable extras.
        intent.putExtra("lead", lead)
        intent.putExtra("event", event)
        startActivity(intent)
    }

    /**
     * Loading state: the loading text is shown, and the list container and no-leads text are
     * hidden.
     */
    override fun showLoadingText() {
        eventDetailLoading.visibility = View.VISIBLE
        eventDetailSwipeRefresh.visibility = View.GONE
        eventDetailNoLeads.visibility = View.GONE
    }

    override fun hideLoadingText() {
        eventDetailLoading.visibility = View.GONE
        eventDetailSwipeRefresh.visibility = View.VISIBLE
        eventDetailNoLeads.visibility = View.GONE
    }

    /**
     * Leaves the loading text as it was and hides only the list container.
     */
    override fun showNoLeadsText() {
        eventDetailNoLeads.visibility = View.VISIBLE
        eventDetailSwipeRefresh.visibility = View.GONE
    }

    /**
     * Makes the loading text visible as well; initAdapter calls hideLoadingText right after to
     * hide it.
     */
    override fun hideNoLeadsText() {
        eventDetailNoLeads.visibility = View.GONE
        eventDetailSwipeRefresh.visibility = View.VISIBLE
        eventDetailLoading.visibility = View.VISIBLE
    }

    /**
     * The dialog needs a context and is skipped without one, but the progress bar is hidden either
     * way.
     */
    override fun showInfoMessage(title: String, message: String) {
        context?.let { DialogUtil.showSimpleDialogMessage(it, title, message) }
        hideProgressBar()
    }

    override fun showProgressBar() {
        eventDetailProgress.visibility = View.VISIBLE
    }

    override fun hideProgressBar() {
        eventDetailProgress.visibility = View.GONE
    }

    /**
     * Only installs the swipe-refresh listener. Online it reloads from offset "0" with orderCond
     * as picked; offline it rebuilds the list from the cache.
     */
    override fun setEventDetailInfo(event: Event) {
        eventDetailSwipeRefresh.setOnRefreshListener {
            if (App.instance!!.isNetworkAvailable()) {
                Log.d("EventDetailLeadFragment", "setEventDetailInfo:swipeRefresh")
                presenter.loadUsers(
                    event.show_code,
                    "0",
                    apiResult,
                    sortedCond,
                    orderCond
                )
            } else {
                // The offline toast carries the tag "[4]" so it can be told apart from the one in
                // onCreateView.
                Toast.makeText(
                    context,
                    getString(R.string.check_internet_connection) + "[4]",
                    Toast.LENGTH_SHORT
                ).show()
                // An event whose leads were never cached gives an empty list.
                leadList =
                    HelperFactory.getHelper()!!.getShowDao().getSingleItem(event.show_code).data ?: ArrayList()
                Log.e(">initAdapter[2]", leadList.size.toString())
                initAdapter(leadList, event.show_code)
            }
            // The spinner is cleared as soon as the request is sent or the cache is read, not when
            // the response arrives.
            eventDetailSwipeRefresh.isRefreshing = false
        }
    }

    /**
     * The first search keeps the unfiltered list in rawLeadList. Every later query filters that
     * list, not the previous result, so shortening "acme" to "ac" widens the results again. Empty
     * text restores the saved list and ends search mode. With no leads listed it does nothing.
     */
    fun searchUserList(searchText: String) {
        // Returns if no adapter has been built yet, which happens when no non-empty list has
        // reached initAdapter.
        if (!this::leadAdapter.isInitialized) return
        searchedWords = searchText
        if (!isSearched) {
            // The full list is saved only on entering search mode; later queries keep filtering
            // this same base.
            rawLeadList = leadAdapter.userList // save list without search mark up
        }
        if (searchedWords == "") {
            // This local refers to the adapter already set on the RecyclerView and shadows the
            // field inside this branch.
            val leadAdapter = recyclerView.adapter as EventDetailLeadAdapter
            leadAdapter.addItems(rawLeadList) // restore list
            leadAdapter.sortList(sortedCond, orderCond)
            isSearched = false
        } else {
            val resultsList: ArrayList<Lead> = showSearchedChoice(searchedWords)
            (recyclerView.adapter as EventDetailLeadAdapter).userList = resultsList
            leadAdapter.sortList(sortedCond, orderCond)
            Log.d("eventDetailLead", "searchUserList")
            isSearched = true
        }
    }

    /**
     * Appends the presenter's page to leadList, skipping leads already present. The adapter is not
     * touched here; leadList's size drives paging.
     */
    override fun setUserList(leadListInAdapter: ArrayList<Lead>) {
        updateUsersList(leadListInAdapter)
    }

    /**
     * Case-insensitive substring match, using Locale.ROOT, over name, company, notes and job_title
     * of every saved lead. For example, "ACME" matches the company "Acme Corp". An empty
     * rawLeadList gives an empty result.
     */
    override fun showSearchedChoice(query: String): ArrayList<Lead> {
        val foundUsers: ArrayList<Lead> = ArrayList<Lead>()
        val size: Int = rawLeadList.size
        if (size > 0) {
            for (i in 0 until size) {
                if (rawLeadList[i].name.lowercase(Locale.ROOT)
                        .contains(query.lowercase(Locale.ROOT))
                    || rawLeadList[i].company.lowercase(Locale.ROOT)
                        .contains(query.lowercase(Locale.ROOT))
                    || rawLeadList[i].notes.lowercase(Locale.ROOT)
                        .contains(query.lowercase(Locale.ROOT))
                    || rawLeadList[i].job_title.lowercase(Locale.ROOT)
                        .contains(query.lowercase(Locale.ROOT))
                ) {
                    foundUsers.add(rawLeadList[i])
                }
            }
        }
        Log.d("eventDetailLead", "showSearchedChoice")
        return foundUsers
    }

    /**
     * Asks for more only while fewer leads are held than the server total. With 40 held and a
     * total of 95, it requests offset "40"; once 95 are held it stops.
     */
    override fun onLastItemReached() {
        if (leadList.size < totalUsers) {
            Log.d(
                "EventDetailLeadFragment",
                "onLastItemReached:still more to load"
            )
            presenter.loadUsers(
                event.show_code,
                leadList.size.toString(),
                apiResult,
                sortedCond,
                // the next page follows the order the first page was requested with
                requestedOrder()
            )
        }
    }

    /**
     * Each contains check scans leadList using Lead equality, so repeats from overlapping pages
     * are dropped.
     */
    private fun updateUsersList(leads: ArrayList<Lead>) {
        for (lead in leads) {
            if (!leadList.contains(lead)) {
                leadList.add(lead)
            }
        }
    }

    override fun showEventListActivity() {
        val intent = Intent(context, EventListActivity::class.java)
        intent.putExtra("isFromEventDetail", true)
        intent.putExtra("unauthorized", true)
        startActivity(intent)
    }

    /**
     * requestOfFilter is the sort key sent to the server and the adapter; nameOfFilter is the text
     * shown in the header label.
     */
    enum class Filter(val requestOfFilter: String, val nameOfFilter: String) {
        DATE("scan_date", "Date"),
        COMPANY("company_name", "Company"),
        FIRST_NAME("first_name", "First Name"),
        LAST_NAME("last_name", "Last Name");
    }

    /**
     * requestOfFilter is the order sent in requests; nameOfFilterDate labels date sorting and
     * nameOfFilterName labels the other filters.
     */
    enum class Order(
        val requestOfFilter: String,
        val nameOfFilterDate: String,
        val nameOfFilterName: String
    ) {
        DESCENDING("desc", "Latest", "Z-A"), ASCENDING("asc", "Oldest", "A-Z");
    }

    /**
     * The order sent with load requests: non-date filters are requested with the opposite order.
     */
    private fun requestedOrder(): String =
        if (sortedCond.equals(Filter.DATE.requestOfFilter)) orderCond else if (orderCond.equals(
                Order.ASCENDING.requestOfFilter)
        ) Order.DESCENDING.requestOfFilter else Order.ASCENDING.requestOfFilter

    /**
     * Builds the sort dialog from the check_box_choice layout and preselects the current filter
     * and order. Nothing changes until OK, which commits the choice, relabels the header, sorts
     * locally and reloads the first page.
     */
    override fun showSortFormDialog() {
        val dialogBuilder = context?.let { AlertDialog.Builder(it) }
        val view: View = layoutInflater.inflate(R.layout.check_box_choice, null)
        dialogBuilder!!.setView(view)
        val sortLayout = view.findViewById<RadioGroup>(R.id.radioGroupSort)
        val eventDetailAscending = view.findViewById<RadioButton>(R.id.eventDetailAscending)
        val eventDetailDescending = view.findViewById<RadioButton>(R.id.eventDetailDescending)
        val valueLayout = view.findViewById<RadioGroup>(R.id.radioGroupValues)
        // The filter picked here takes effect only on OK. For date sorting the buttons read
        // Oldest/Latest. For the other filters the Ascending button is labelled "Z-A" and the
        // Descending button "A-Z"; the request order at the OK handler is flipped to match.
        var chosenCond = sortedCond
        // Runs whenever the filter group changes, including the programmatic checks below. It
        // records the pending filter and relabels the order buttons. It reads
        // checkedRadioButtonId, not checkedId.
        valueLayout.setOnCheckedChangeListener { group, checkedId ->
            when (valueLayout.checkedRadioButtonId) {
                // eventDetailJobRadioButton, further down, selects LAST_NAME.
                R.id.eventDetailDateRadioButton -> {
                    chosenCond = Filter.DATE.requestOfFilter
                    eventDetailAscending.text = Order.ASCENDING.nameOfFilterDate
                    eventDetailDescending.text = Order.DESCENDING.nameOfFilterDate
                }
                R.id.eventDetailCompanyRadioButton -> {
                    chosenCond = Filter.COMPANY.requestOfFilter
                    eventDetailAscending.text = Order.DESCENDING.nameOfFilterName
                    eventDetailDescending.text = Order.ASCENDING.nameOfFilterName
                }
                R.id.eventDetailNameRadioButton -> {
                    chosenCond = Filter.FIRST_NAME.requestOfFilter
                    eventDetailAscending.text = Order.DESCENDING.nameOfFilterName
                    eventDetailDescending.text = Order.ASCENDING.nameOfFilterName
                }
                R.id.eventDetailJobRadioButton -> {
                    chosenCond = Filter.LAST_NAME.requestOfFilter
                    eventDetailAscending.text = Order.DESCENDING.nameOfFilterName
                    eventDetailDescending.text = Order.ASCENDING.nameOfFilterName
                }
            }
        }
        //previous choice
        if (sortedCond.equals(Filter.DATE.requestOfFilter)) {
            // check() fires the listener registered above, so chosenCond and the button captions
            // follow the current filter before the dialog opens.
            valueLayout.check(R.id.eventDetailDateRadioButton)
            view.findViewById<RadioButton>(R.id.eventDetailDateRadioButton).setChecked(true)
        } else if (sortedCond.equals(Filter.COMPANY.requestOfFilter)) {
            valueLayout.check(R.id.eventDetailCompanyRadioButton)
            view.findViewById<RadioButton>(R.id.eventDetailCompanyRadioButton).setChecked(true)
        } else if (sortedCond.equals(Filter.FIRST_NAME.requestOfFilter)) {
            valueLayout.check(R.id.eventDetailNameRadioButton)
            view.findViewById<RadioButton>(R.id.eventDetailNameRadioButton).setChecked(true)
        } else if (sortedCond.equals(Filter.LAST_NAME.requestOfFilter)) {
            valueLayout.check(R.id.eventDetailJobRadioButton)
            view.findViewById<RadioButton>(R.id.eventDetailJobRadioButton).setChecked(true)
        }
        // Checks the button for the current orderCond and sets its captions again to match the
        // current filter.
        if (orderCond.equals(Order.ASCENDING.requestOfFilter)) {
            eventDetailAscending.isChecked = true
            if (sortedCond.equals(Filter.DATE.requestOfFilter)) {
                eventDetailAscending.text = Order.ASCENDING.nameOfFilterDate
                eventDetailDescending.text = Order.DESCENDING.nameOfFilterDate
            } else {
                eventDetailAscending.text = Order.DESCENDING.nameOfFilterName
                eventDetailDescending.text = Order.ASCENDING.nameOfFilterName
            }
        } else if (orderCond.equals(Order.DESCENDING.requestOfFilter)) {
            eventDetailDescending.isChecked = true
            if (sortedCond.equals(Filter.DATE.requestOfFilter)) {
                eventDetailDescending.text = Order.DESCENDING.nameOfFilterDate
                eventDetailAscending.text = Order.ASCENDING.nameOfFilterDate
            } else {
                eventDetailAscending.text = Order.DESCENDING.nameOfFilterName
                eventDetailDescending.text = Order.ASCENDING.nameOfFilterName
            }
        }
        // OK commits the pending filter, then reads the order buttons; if neither is checked,
        // orderCond keeps its old value.
        dialogBuilder.setPositiveButton(getString(R.string.ok),
            DialogInterface.OnClickListener { dialog, id ->
                sortedCond = chosenCond
                when (sortLayout.checkedRadioButtonId) {
                    R.id.eventDetailAscending -> orderCond = Order.ASCENDING.requestOfFilter
                    R.id.eventDetailDescending -> orderCond =
                        Order.DESCENDING.requestOfFilter
                }
                // The label follows the swapped button captions. "desc" gives "Latest" for date
                // and "A-Z" otherwise; "asc" gives "Oldest" for date and "Z-A" otherwise.
                val condText = if (orderCond.equals(Order.DESCENDING.requestOfFilter)) {
                    if (sortedCond.equals(Filter.DATE.requestOfFilter)) Order.DESCENDING.nameOfFilterDate else Order.ASCENDING.nameOfFilterName
                } else {
                    if (sortedCond.equals(Filter.DATE.requestOfFilter)) Order.ASCENDING.nameOfFilterDate else Order.DESCENDING.nameOfFilterName
                }
                // A sort key matching no Filter falls back to "Date" in the label.
                val sortText = if (sortedCond.equals(Filter.DATE.requestOfFilter)) Filter.DATE.nameOfFilter else if (sortedCond.equals(
                        Filter.COMPANY.requestOfFilter)
                ) Filter.COMPANY.nameOfFilter else if (sortedCond.equals(
                        Filter.FIRST_NAME.requestOfFilter)
                ) Filter.FIRST_NAME.nameOfFilter else if (sortedCond.equals(
                        Filter.LAST_NAME.requestOfFilter)
                ) Filter.LAST_NAME.nameOfFilter else Filter.DATE.nameOfFilter
                textInSortLayout = "$sortText, $condText"
                eventDetailText.setText(textInSortLayout)
                // A listed list is re-sorted locally first, then the first page is requested again
                // with the new order.
                if (this::leadAdapter.isInitialized) leadAdapter.sortList(sortedCond, orderCond)
                // For a non-date filter the request order is flipped. COMPANY with "asc" sends
                // "desc"; DATE sends orderCond unchanged.
                val cond = requestedOrder()
                Log.d("EventDetailLeadFragment", "showSortFormDialog:dialogBuilder.setPositiveButton")
                // Offset "0" restarts loading from the first page under the new sort key and
                // order.
                presenter.loadUsers(
                    event.show_code,
                    "0",
                    apiResult,
                    sortedCond,
                    cond
                )
                dialog.cancel()
                dialog.dismiss()
            })
        dialogBuilder.setNegativeButton(getString(R.string.cancel),
            DialogInterface.OnClickListener { dialog, id ->
                dialog.cancel()
                dialog.dismiss()
            })
        // The dialog is created and shown here; both buttons cancel and dismiss it themselves.
        val dialog: AlertDialog = dialogBuilder.create()
        dialog.show()
    }
}
