/*
 * Shows the barcodes stored for the host activity's event in a RecyclerView, loading them from the
 * barcode DAO by the event's show_code. Pull-to-refresh, EventBus work updates and the adapter's
 * listener callbacks all reload from the DAO, rebuild the adapter through initAdapter, and report
 * the new count to EventDetailActivity through updateData. Swiping a row deletes it from both the
 * DAO and the adapter's list. Search filters a snapshot of the unfiltered list by the lead's name,
 * company or notes. The fragment registers on the default EventBus in onCreate and unregisters in
 * onDestroy.
 */
package com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode

import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.ui.BaseFragment
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity
import com.prinodor.montgomery_app.ui.user_profile.UserProfileActivity
import com.prinodor.montgomery_app.utils.SwipeController
import com.prinodor.montgomery_app.utils.SwipeControllerActions
import com.prinodor.montgomery_app.utils.WorkUpdateEvent
import com.vptarasov.montgomery_app.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Locale

/**
 * Acts as the adapter's interaction listener: initAdapter passes this to setInteractionalListener,
 * so row clicks, resends and change or delete notices come back here.
 */
class EventDetailBarcodeFragment : BaseFragment(), BarcodeListInteractionalListener {

    // region Initiation
    private lateinit var barcodeAdapter: EventDetailBarcodeAdapter
    /**
     * Taken from the host activity in onCreateView; its show_code is the key for every DAO load in
     * this class.
     */
    private lateinit var event: Event
    private lateinit var activityEventDetailActivity: EventDetailActivity
    private lateinit var eventDetailSwipeRefresh: SwipeRefreshLayout
    private lateinit var barcodeList: ArrayList<Barcode>
    private lateinit var recyclerView: RecyclerView
    /**
     * Snapshot of the adapter's list, taken when a search starts. It is both the source that is
     * filtered and the list restored when the query is cleared.
     */
    private lateinit var rawBarcodeList: ArrayList<Barcode>
    /**
     * Stays true while a filtered list is shown, so later keystrokes filter the saved snapshot
     * instead of re-snapshotting an already filtered list.
     */
    private var isSearched: Boolean = false
    private var searchedWords: String = ""
    // endregion

    // region onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        Log.e("< EventDetailBarcodeFragment", "onCreate")

    }
    // region onCreateView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_event_detail_barcode, container, false)
        // The host must be an EventDetailActivity; any other host makes this cast throw.
        activityEventDetailActivity = activity as EventDetailActivity
        event = activityEventDetailActivity.getEventFromActivity()

        eventDetailSwipeRefresh = view.findViewById(com.prinodor.montgomery.R.id.eventDetailErrorSwipeRefreshLayout)
        eventDetailSwipeRefresh.setOnRefreshListener {

            barcodeList = HelperFactory.getHelper()!!.getBarcodeDao().loadAllWithShowCode(event.show_code) as ArrayList<Barcode>
            initAdapter(barcodeList)
            eventDetailSwipeRefresh.isRefreshing = false
        }
        recyclerView = view.findViewById(com.prinodor.montgomery.R.id.eventDetailErrorRecyclerView)

        val storedBarcodes: List<Barcode>? = HelperFactory.getHelper()?.getBarcodeDao()?.loadAllWithShowCode(event.show_code)

        // When the helper or DAO yields null, no adapter is built and barcodeAdapter stays
        // uninitialized, which onWorkUpdateEvent tests before touching it.
        if(storedBarcodes != null) {
            barcodeList = HelperFactory.getHelper()?.getBarcodeDao()!!.loadAllWithShowCode(event.show_code) as ArrayList<Barcode>
            initAdapter(barcodeList)
        }
        return view
    }

    /**
     * Example: the adapter holds 10 rows and the query is "ac", so the 10 rows are saved and the
     * matches shown. The query "acm" then filters the same 10 rows. An empty query puts all 10
     * back and clears isSearched.
     */
    fun searchBarcodeList(searchText: String) {
        searchedWords = searchText
        if(!isSearched) {
            rawBarcodeList = barcodeAdapter.getBarcodeList()
        }

        if(searchedWords == "") {
            (recyclerView.adapter as EventDetailBarcodeAdapter).addItems(rawBarcodeList)
            isSearched = false
        }

        else {
            var list = showSearchedChoice(searchedWords)
            (recyclerView.adapter as EventDetailBarcodeAdapter).setBarcodeList(list)
            (recyclerView.adapter as EventDetailBarcodeAdapter).notifyDataSetChanged()
            Log.d("eventDetailBarcode", "searchBarcodeList")
            isSearched = true
        }
    }

    /**
     * Matches are case-insensitive substrings, because both sides are lowercased with Locale.ROOT,
     * and the original order is kept. For example, the query "Ac" matches the company "ACME". Each
     * lead, and its company, must be non-null here, because !! throws otherwise.
     */
    fun showSearchedChoice(query: String): ArrayList<Barcode> {
        val listFilterBarcode = ArrayList<Barcode>()
        val listSize = rawBarcodeList.size
        if (listSize > 0) {
            for (i in 0 until listSize) {
                if (rawBarcodeList[i].lead!!.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                        || rawBarcodeList[i].lead?.company!!.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                        || rawBarcodeList[i].lead!!.notes.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                    listFilterBarcode.add(rawBarcodeList[i])
                }
            }
        }
        Log.d("eventDetailBarcode", "showSearchedChoice")
        return listFilterBarcode
    }

    /**
     * Each call replaces the layout manager and builds a new adapter, so any filter or scroll
     * state held by the old adapter is dropped.
     */
    private fun initAdapter(barcodeList: ArrayList<Barcode>) {
        if (barcodeList.size >= 0) {
            recyclerView.layoutManager = LinearLayoutManager(context)
            barcodeAdapter = EventDetailBarcodeAdapter(barcodeList)
            barcodeAdapter.setInteractionalListener(this)
            recyclerView.adapter = barcodeAdapter
            // The swipe helper and its painter are attached on the first call only: they act on
            // whichever adapter barcodeAdapter holds, so later calls keep them.
            if (recyclerView.itemDecorationCount > 0) return

            val swipeController = SwipeController(object : SwipeControllerActions {
                override fun onRightClicked(position: Int) {
                    // Deletes from the DAO first, then removes the row at the same position from
                    // the adapter's list. notifyItemRemoved then matches the shrunk count, and the
                    // range change rebinds the rows below so their positions stay correct.
                    HelperFactory.getHelper()?.getBarcodeDao()?.deleteBarcode(barcodeAdapter.getBarcodeList()[position])
                    barcodeAdapter.getBarcodeList().removeAt(position)
                    barcodeAdapter.notifyItemRemoved(position)
                    barcodeAdapter.notifyItemRangeChanged(position, barcodeAdapter.itemCount)
                    (activity as EventDetailActivity?)?.updateData(barcodeAdapter.itemCount)
                }
            })
            val itemTouchHelper = ItemTouchHelper(swipeController)
            itemTouchHelper.attachToRecyclerView(recyclerView)

            // Forwards drawing to swipeController so it can paint during a swipe. The decoration
            // also makes itemDecorationCount non-zero, which is what the early return above tests.
            recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    swipeController.onDraw(c)
                }
            })
        }
    }
    //endregion

    //region EventBus
    @Subscribe
    fun onWorkUpdateEvent(event: WorkUpdateEvent) {
        val loading = event.loading
        // Posted to the main looper because the subscriber has no thread mode set and may be
        // called on the thread that posted the event, while adapter changes must happen on the UI
        // thread.
        Handler(Looper.getMainLooper()).post(Runnable {
            val id = event.id
            if (this::barcodeAdapter.isInitialized) {
                // Only the first barcode whose id matches gets its loading flag set before the
                // loop breaks.
                for (i in barcodeAdapter.getBarcodeList().indices)
                    if (barcodeAdapter.getBarcodeList()[i].id == id) {
                        barcodeAdapter.getBarcodeList()[i].loading = loading
                        barcodeAdapter.notifyDataSetChanged()
                        Log.d(
                            "onWorkUpdateEvent",
                            "barcodeAdapter.getBarcodeList()[i].id $id  + event.loading $loading"
                        )
                        break
                    }
                // Once work has finished, the whole list is reloaded from the DAO, so the rows
                // show the stored state and not just the flag.
                if (!loading) {
                    notifyChangesBarcodeAdapter()
                }
            }
        })
        Log.d("onWorkUpdateEvent", "notifyChangesBarcodeAdapter")
    }
    //endregion

    //region EventBarcodeListener
    override fun onItemClicked(barcode: Barcode) {
        Log.e("< EventDetailBarcodeFragment", "onItemClicked")
        showUserDetailActivity(barcode)
    }

    override fun onResendButtonClicked(barcode: Barcode) {
        // presenter and apiResult are inherited from BaseFragment. The resend is skipped when the
        // fragment has no context.
        context?.let { presenter.reSendBarcode(barcode, apiResult, it) }
        Log.d("onResendButtonClicked", "onResendButtonClicked")
    }
    //endregion

    //region Navigation
    private fun showUserDetailActivity(barcode: Barcode) {

        Log.e("< EventDetailBarcodeFragment", "showUserDetailActivity:$barcode")
        val userProfileActivityIntent = Intent(activity, UserProfileActivity::class.java)
        // The barcode and the event travel as extras under the keys "barcode" and "event".
        userProfileActivityIntent.putExtra("barcode", barcode)
        userProfileActivityIntent.putExtra("event", event)
        startActivity(userProfileActivityIntent)
    }
//endregion

    //region Notify
    override fun notifyChangesBarcodeAdapter() {
        // Reloads from the DAO rather than editing the list in place, so the rows and the count
        // sent to the activity both come from stored data.
        barcodeList = HelperFactory.getHelper()!!.getBarcodeDao().loadAllWithShowCode(event.show_code) as ArrayList<Barcode>
        initAdapter(barcodeList)
        barcodeAdapter.notifyDataSetChanged()
        Log.d("EventDetailBarcodeFragment", "notifyChangesBarcodeAdapter=" + barcodeList.size)
        (activity as EventDetailActivity?)?.updateData(barcodeList.size)
    }

    override fun notifyDeleteBarcodeAdapter(barcode: Barcode) {
        // Deletes before reloading, so the reloaded list and the reported count no longer include
        // this barcode.
        HelperFactory.getHelper()!!.getBarcodeDao().deleteBarcode(barcode)
        barcodeList = HelperFactory.getHelper()!!.getBarcodeDao().loadAllWithShowCode(event.show_code) as ArrayList<Barcode>
        initAdapter(barcodeList)
        barcodeAdapter.notifyDataSetChanged()

        Log.d("EventDetailBarcodeFragment", "notifyDeleteBarcodeAdapter=" + barcodeList.size)
        (activity as EventDetailActivity?)?.updateData(barcodeList.size)
    }
    // endregion

    //region onDestroy
    override fun onDestroy() {
        Log.e("< EventDetailBarcodeFragment", "onDestroy")
        super.onDestroy()
        // Pairs with the register call in onCreate, so events stop reaching this fragment once it
        // is destroyed.
        EventBus.getDefault().unregister(this)
    }
    //endregion
}
