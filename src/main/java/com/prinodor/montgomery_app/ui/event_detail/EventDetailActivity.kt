/*
 * Shows one event's detail screen with two tabbed pages, leads and barcodes, and lets the user
 * scan barcodes for that event. onCreate injects the presenter, wires the views, creates both
 * fragments once and hands the barcode fragment to the presenter, then reads the event and the
 * user-detail flags from the launching intent before building the pager. The search view sends
 * each query change to both fragments. A scan starts only after a camera permission check, and its
 * result comes back through onActivityResult, where the presenter either stores it locally when
 * offline or sends it with a fresh ApiResult.
 */
package com.prinodor.montgomery_app.ui.event_detail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.di.component.DaggerActivityComponent
import com.prinodor.montgomery_app.di.module.ActivityModule
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.BaseActivity
import com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode.EventDetailBarcodeFragment
import com.prinodor.montgomery_app.ui.event_detail.event_detail_lead.EventDetailLeadContract
import com.prinodor.montgomery_app.ui.event_detail.event_detail_lead.EventDetailLeadFragment
import com.prinodor.montgomery_app.ui.event_list.EventListActivity
import com.prinodor.montgomery_app.utils.Constants
import com.readystatesoftware.viewbadger.BadgeView
import com.vptarasov.montgomery_app.R

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

import javax.inject.Inject

/**
 * Also supplies the event, presenter and ApiResult to its fragments through the getter methods
 * below.
 */
class EventDetailActivity : BaseActivity() {

    @Inject
    lateinit var presenter: EventDetailLeadContract.Presenter

    private lateinit var eventDetailArrowBack: LinearLayout
    private lateinit var eventDetailScan: Button
    private lateinit var eventDetailSearch: SearchView
    private lateinit var eventDetailMainTitle: TextView

    /**
     * Set only when the intent carries an "event" extra; being lateinit, any read before that
     * throws.
     */
    lateinit var event: Event
    /**
     * Both flags stay false unless the intent contains "isFromUserDetail", and then both are read
     * from the extras.
     */
    var isFromUserDetail: Boolean = false
    var didUserDetailChange: Boolean = false

    private lateinit var eventDetailPager: ViewPager
    private lateinit var eventDetailTabs: TabLayout
    private lateinit var eventDetailBarcodeFragment: EventDetailBarcodeFragment
    private lateinit var eventDetailLeadFragment: EventDetailLeadFragment
    private var badge: BadgeView? = null
    /**
     * Stored barcode count, read when the adapter builds page 0 and used by getPageTitle for the
     * second tab's label.
     */
    private var barcodes: Int = 0

    fun getEventFromActivity(): Event {
        return event
    }

    fun getApiResultFromActivity(): ApiResult {
        return apiResult
    }

    fun getPresenterFromActivity(): EventDetailLeadContract.Presenter {
        return presenter
    }

    /**
     * Relabels the tab at index 1, so the tabs must already be set up. A count of 3 gives the
     * barcodes string followed by " (3)"; zero or less gives the bare string.
     */
    fun updateData(count: Int) {
        Log.d("EventDetailActivity", "updateData=$count")
        var barcodesTab: TabLayout.Tab? = eventDetailTabs.getTabAt(1)
        if (count>0)
            barcodesTab!!.setText(App.instance?.getString(R.string.barcodes) + " ("+  count + ")")
            else barcodesTab!!.setText(App.instance?.getString(R.string.barcodes))
    }

    /**
     * The bitmap is sized from layoutParams, so both must be positive pixel sizes; MATCH_PARENT or
     * WRAP_CONTENT are negative and make createBitmap fail.
     */
    fun loadBitmapFromView(v: View): Bitmap {
        val b: Bitmap = Bitmap.createBitmap(v.layoutParams.width, v.layoutParams.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // Lays the view out at its current bounds so that draw renders it at that size onto the
        // canvas.
        v.layout(v.left, v.top, v.right, v.bottom)
        v.draw(c)
        return b
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        Log.e("-- EventDetailActivity", "onCreate")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_detail)

        // Must run before the presenter is first used at the getEventDetailBarcodeFragment call.
        injectDependency()

        initView()

        eventDetailBarcodeFragment = EventDetailBarcodeFragment()
        eventDetailLeadFragment = EventDetailLeadFragment()

        // The presenter gets the same barcode fragment instance that the pager will show.
        presenter.getEventDetailBarcodeFragment(eventDetailBarcodeFragment)

        val extras: Bundle? = intent.extras

        if (extras != null) {
            if (extras.containsKey("event")) {
                val event: Serializable? = intent.getSerializableExtra("event")
                // A serializable extra that is not an Event makes this cast throw.
                this.event = event as Event
                eventDetailMainTitle.text = this.event.show_name
                Log.d("EventDetailActivity", "onCreate:has Event:" + event.show_name)
            }

            if (extras.containsKey("isFromUserDetail")) {
                Log.d("EventDetailActivity", "onCreate:isFromUserDetail")

                isFromUserDetail = extras.getBoolean("isFromUserDetail", false)
                didUserDetailChange = extras.getBoolean("didUserDetailChange", false)
            }

        }

        eventDetailPager = findViewById(R.id.eventDetailPager)
        eventDetailTabs = findViewById(R.id.eventDetailTabs)

        // Built after the extras are read, so the fragments can already get the event through
        // getEventFromActivity.
        eventDetailPager.adapter = EventDetailPagerAdapter(supportFragmentManager)
        eventDetailTabs.setupWithViewPager(eventDetailPager)

    }

    private fun initView() {

        Log.e("-- EventDetailActivity", "initView")

        eventDetailArrowBack = findViewById(com.prinodor.montgomery.R.id.eventDetailArrowBackImageView)
        // Starts EventListActivity with the current event and an isFromEventDetail flag; this
        // needs event to be set.
        eventDetailArrowBack.setOnClickListener {

            showEventListActivity()
        }

        eventDetailScan = findViewById(com.prinodor.montgomery.R.id.eventDetailScanButton)
        eventDetailScan.setOnClickListener {

            setupPermissions()
        }

        eventDetailSearch = findViewById(com.prinodor.montgomery.R.id.eventDetailSearchView)
        eventDetailSearch.setQuery("", false)
        eventDetailSearch.clearFocus()
        // Each change filters both lists at once; returning false leaves the default handling to
        // SearchView, and submitting only logs.
        eventDetailSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {

                eventDetailBarcodeFragment.searchBarcodeList(newText)
                eventDetailLeadFragment.searchUserList(newText)
                Log.d("eventDetailBarcode", "onQueryTextChange - $newText")
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {

                Log.d("eventDetailBarcode", "onQueryTextSubmit - $query")

                return false
            }

        })

        eventDetailMainTitle = findViewById(com.prinodor.montgomery.R.id.eventDetailMainTitleTextView)

    }

    private fun showEventListActivity() {

        val intentMainMenu = Intent(this, EventListActivity::class.java)
        intentMainMenu.putExtra("event", event)
        intentMainMenu.putExtra("isFromEventDetail", true)
        startActivity(intentMainMenu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.e("-- EventDetailActivity", "onActivityResult")
        // parseActivityResult gives null for request codes that are not the scanner's, and those
        // results go to super below. Null contents means the scan was cancelled.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(
            requestCode, resultCode, data)
        if (result != null) {

            if (result.contents == null) {
                Log.e("-- MainActivity", "Cancelled scan")
            } else {

                val barcode_code: String = result.contents
                // The timestamp is taken when the result arrives, formatted with
                // Constants.DATE_FORMAT.
                val currentDate: String = SimpleDateFormat(Constants.DATE_FORMAT).format(Date())
                // With no instance or no logged-in user, toString on the null gives the text
                // "null".
                val userId: String = App.instance?.loginUser?.user_id.toString()
                val show_code: String = event.show_code

                // scan_id 0 marks a new scan record.
                val barcodeRequestBody = UpdateRequestBody(
                        scan_id = 0,
                        barcode = barcode_code,
                        scannedBy = userId,
                        scannedDate = currentDate,
                        showCode = show_code
                )

                Log.e("-- MainActivity", "Scanned")

                // The !! throws if App.instance is null.
                val isNetworkAvailable = App.instance?.isNetworkAvailable()!!

                if (!isNetworkAvailable) {
                    // Offline: keep the scan locally until it can be sent
                    Toast.makeText(this, getString(R.string.check_internet_connection) +"[1]", Toast.LENGTH_SHORT).show()
                    presenter.writeBarcodeToDataBase(barcodeRequestBody, event.show_code, this)
                } else {
                    val apiResult: ApiResult = ApiResult()
                    // Online path: each scan gets its own new ApiResult, which the presenter
                    // fills.
                    presenter.scanBarcode(barcodeRequestBody, event.show_code, apiResult, this)
                }

            }
        } else {
            Log.e("-- MainActivity", "result == null")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupPermissions() {

        val permission = ContextCompat.checkSelfPermission(this@EventDetailActivity,
                Manifest.permission.CAMERA)

        // When the permission is missing, this only requests it, under
        // Constants.CAMERA_REQUEST_CODE.
        if (permission != PackageManager.PERMISSION_GRANTED) {

            makeRequest()

        } else {

            // Opens the custom capture activity with orientation locked; the scanned value returns
            // through onActivityResult.
            IntentIntegrator(this)
                    .setOrientationLocked(true)
                    .setCaptureActivity(EventDetailBarCodeCaptureActivity::class.java)
                    .initiateScan();
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA),
                Constants.CAMERA_REQUEST_CODE)
    }

    private fun injectDependency() {

        DaggerActivityComponent
                .builder()
                .activityModule(ActivityModule(this))
                .build()
                .inject(this)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is resumed.
     */
    private inner class EventDetailPagerAdapter(fm: FragmentManager):
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return Constants.NUM_PAGES
        }

        override fun getItem(position: Int): Fragment {

            if (position == 0) {
                // Building the leads page also re-reads the barcode table count and relabels the
                // barcodes tab. The !! throws if the helper or the DAO is null.
                barcodes = HelperFactory.helper?.getBarcodeDao()?.count()!!
                updateData(barcodes)
            }

            // Position 0 is leads and every other position is barcodes, always returning the
            // instances created in onCreate.
            return if (position == 0) eventDetailLeadFragment else eventDetailBarcodeFragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            var title: CharSequence?
            Log.d("getPageTitle", "updateData=$barcodes")
            // With barcodes 5, the second title is the barcodes string followed by " (5)".
            if (position == 0) title = App.instance?.getString(R.string.leads)
                else if (barcodes>0) title = App.instance?.getString(R.string.barcodes) + " (" +  barcodes + ")"
                    else title = App.instance?.getString(R.string.barcodes)
            return title
        }
    }
}
