/*
 * Drives the leads tab of an event's detail screen against StandIns.backend. Each test signs in
 * through AppRun, opens a show from the event list, and polls the main looper until rows, dialogs
 * or requests appear. The helpers read the lead list's adapter, the GET /scans requests logged
 * after a recorded count, and the show cached in the database under code TECH25. The tests cover
 * paging and caching, opening a lead's profile, the offline fallback, the sort dialog, search,
 * export, and the session-expired dialog.
 */
package com.prinodor.montgomery_app.ui.event_detail

import android.app.Activity
import android.net.ConnectivityManager
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.prinodor.montgomery.R
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.AppRun
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.Show
import com.prinodor.montgomery_app.ui.event_detail.event_detail_lead.EventDetailLeadAdapter
import com.prinodor.montgomery_app.utils.Constants
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.host.StandIns

/** The leads tab on show TECH25-svat (TECH25 in the app), read only. */
class LeadsTabTest : AppRun() {

    /**
     * The event list shows the show by this name, so this opens the TECH25 detail screen.
     * beforeTap runs while the list is on screen, before the tap.
     */
    private fun openTechExpo(beforeTap: () -> Unit = {}) = openEvent("Tech Expo 2025", beforeTap)

    /**
     * Drops the first since requests. A test records the backend's request count before acting, so
     * it sees only the scan loads caused by its own steps.
     */
    private fun scans(since: Int) = StandIns.backend.requests().drop(since).filter { it.startsWith("GET /scans") }
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.eventDetailRecyclerView)
    private fun leads(a: Activity) = (list(a).adapter as EventDetailLeadAdapter).userList
    /**
     * Returns the adapter once it exists and holds exactly n items. A null adapter before the
     * first load just keeps the wait going.
     */
    private fun waitForLeads(a: Activity, n: Int) =
        waitFor { (list(a).adapter as EventDetailLeadAdapter?)?.takeIf { it.itemCount == n } }
    /**
     * A view holder exists only once its row is laid out and bound, so this waits until position i
     * is on screen.
     */
    private fun row(a: Activity, i: Int) = waitFor { list(a).findViewHolderForAdapterPosition(i)?.itemView }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun db() = HelperFactory.getHelper()!!
    /**
     * The leads cached under TECH25. The !! makes the test fail if no show was cached.
     */
    private fun cached() = db().getShowDao().getSingleItem("TECH25").data!!
    /**
     * Null until an alert dialog has been shown, so waitFor can poll it. The result pairs the
     * title with the message, both as strings.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.let { "${shadowOf(it).title}" to "${shadowOf(it).message}" }
    /**
     * The title and message expected whenever the backend refuses the session.
     */
    private val expired = "Error" to "Your session has expired. Please log in again."

    /**
     * The first load asks for 5 leads from start 0 by scan date, descending. Scrolling to row 4
     * loads the page from start 5 and brings the list to 7. Scrolling to row 6 must not cause a
     * third request, so exactly two scan loads are logged.
     */
    @Test
    fun firstPageThenNextPagesUpToTotalAreListedAndCached() {
        val since = StandIns.backend.requests().size
        val detail = openTechExpo()
        // The loading text is visible before the first page arrives and hidden once 5 rows are
        // shown.
        assertEquals(true, shown(detail, R.id.eventDetailLoadingTextView))
        waitForLeads(detail, 5)
        assertEquals(false, shown(detail, R.id.eventDetailLoadingTextView))
        // Row 0 is the latest scan. Its date is written as year/month/day with a 24-hour time.
        assertEquals(listOf("Iris Jones", "00u-alice", "Analyst", "Hooli", "2025/3/12 16:40:00"),
            listOf(R.id.userItemName, R.id.userItemScannedBy, R.id.userItemJob, R.id.userItemCompany, R.id.userItemDate)
                .map { text(row(detail, 0), it) })
        val tabs = detail.findViewById<TabLayout>(R.id.eventDetailTabs)
        assertEquals(listOf("Leads", "Barcodes"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })

        list(detail).scrollToPosition(4)
        waitForLeads(detail, 7)
        list(detail).scrollToPosition(6)
        row(detail, 6)
        assertEquals(listOf("GET /scans?show_code=TECH25&start=0&filter=scan_date&order=desc",
            "GET /scans?show_code=TECH25&start=5&filter=scan_date&order=desc"), scans(since))
        // Both pages are cached as scan ids 1001 to 1007. Writing a bare Show with the same code
        // afterwards still leaves those 7 leads in the cache.
        assertEquals((1001..1007).toSet(), cached().map { it.scanId }.toSet())
        db().getShowDao().writeToDB(Show(show_code = "TECH25"))
        assertEquals((1001..1007).toSet(), cached().map { it.scanId }.toSet())
    }

    /**
     * Notes written into cached lead 1007 show up in the Lead extra of the profile opened from row
     * 0, so the profile gets the cached record. The profile's back arrow starts a new detail
     * screen. A detail screen started offline with the same intent shows the connection toast.
     * Both screens list the cached leads in cached order.
     */
    @Test
    fun leadOpensProfileWithCachedNotesAndBackOrOfflineListsCachedShow() {
        val detail = openTechExpo()
        waitForLeads(detail, 5)
        // This edits the stored show, not the list on screen, so the notes can reach the profile
        // only from the cache.
        val show = db().getShowDao().getSingleItem("TECH25")
        show.data!!.first { it.scanId == 1007 }.notes = "Met at the booth"
        db().getShowDao().writeToDB(show)

        row(detail, 0).performClick()
        val profile = next(detail)
        val lead = profile.intent.getSerializableExtra("lead") as Lead
        assertEquals(1007 to "Met at the booth", lead.scanId to lead.notes)

        profile.findViewById<View>(R.id.userProfileArrowBackRelativeLayout).performClick()
        val back = next(profile)
        // With no active network, the next detail screen takes the offline path. The toast text is
        // matched exactly as written.
        shadowOf(App.instance!!.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = start(EventDetailActivity::class.java, detail.intent)
        assertEquals("Check your internet connection[5]", ShadowToast.getTextOfLatestToast())
        // Both screens must list the cache in its stored order, with Iris Jones in row 0.
        for (a in listOf(back, offline)) {
            assertEquals(cached().map { it.scanId }, leads(a).map { it.scanId })
            assertEquals("Iris Jones", text(row(a, 0), R.id.userItemName))
        }
    }

    /**
     * Picking Company and the button now labelled Z-A sets the bar to "Company, Z-A", reorders the
     * loaded rows, and reloads from start 0 with company_name and order desc. A later cancelled
     * dialog changes nothing, and the next page keeps the same order.
     */
    @Test
    fun sortDialogSetsBarSortsAndReloadsFromStartThenPagesInThatOrder() {
        val detail = openTechExpo()
        waitForLeads(detail, 5)
        val since = StandIns.backend.requests().size
        detail.findViewById<View>(R.id.eventDetailRelativeLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun labels(vararg ids: Int) = ids.map { dialog.findViewById<TextView>(it)!!.text.toString() }
        fun tap(id: Int) = dialog.findViewById<View>(id)!!.performClick()
        // Each label is read by radio id, in the order the ids are listed.
        assertEquals(listOf("Date", "Company", "First Name", "Last Name"), labels(R.id.eventDetailDateRadioButton,
            R.id.eventDetailCompanyRadioButton, R.id.eventDetailNameRadioButton, R.id.eventDetailJobRadioButton))
        assertEquals(listOf("Oldest", "Latest"), labels(R.id.eventDetailAscending, R.id.eventDetailDescending))
        // Choosing Company relabels the two order buttons, so the one with id eventDetailAscending
        // now reads "Z-A".
        tap(R.id.eventDetailCompanyRadioButton)
        assertEquals(listOf("Z-A", "A-Z"), labels(R.id.eventDetailAscending, R.id.eventDetailDescending))
        tap(R.id.eventDetailAscending)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // waitFor { true } runs the main looper once, so the work posted by OK is applied before
        // the checks.
        waitFor { true }

        assertEquals("Company, Z-A", text(detail.window.decorView, R.id.eventDetailTextView))
        // The 5 rows already shown are reordered on screen at once; the new request from start 0
        // is awaited separately below.
        assertEquals(listOf("Wayne Tech", "Umbrella Labs", "Stark Works", "Initech", "Hooli"), leads(detail).map { it.company })
        assertEquals("GET /scans?show_code=TECH25&start=0&filter=company_name&order=desc",
            waitFor { scans(since).firstOrNull() })
        // A second dialog picks Date but is cancelled, so the bar must still read "Company, Z-A".
        detail.findViewById<View>(R.id.eventDetailRelativeLayout).performClick()
        val cancelled = ShadowDialog.getLatestDialog() as AlertDialog
        cancelled.findViewById<View>(R.id.eventDetailDateRadioButton)!!.performClick()
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        list(detail).scrollToPosition(4)
        // The page from start 5 adds the last two companies, still in descending order.
        assertEquals(listOf("Globex", "Acme Robotics"), waitForLeads(detail, 7).userList.drop(5).map { it.company })
        assertEquals("GET /scans?show_code=TECH25&start=5&filter=company_name&order=desc", scans(since).last())
        assertEquals("Company, Z-A", text(detail.window.decorView, R.id.eventDetailTextView))
    }

    /**
     * On MED25, which has no leads, the search leaves the list without an adapter. OK on Company
     * with the order left untouched shows "Company, A-Z" and loads from start 0 with order asc.
     */
    @Test
    fun withNoLeadsSearchChangesNothingAndSortOkSetsBarAndReloadsInNewOrder() {
        val detail = openEvent("Medical Devices Fair")
        // takeIf turns false into null, so waitFor keeps polling until the no-leads text is
        // visible.
        waitFor { shown(detail, R.id.eventDetailNoLeadsTextView).takeIf { it } }
        val since = StandIns.backend.requests().size
        detail.findViewById<SearchView>(R.id.eventDetailSearchView).setQuery("kara", false)
        // No adapter was ever set, so the query has nothing to filter.
        assertEquals(null, list(detail).adapter)
        detail.findViewById<View>(R.id.eventDetailRelativeLayout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(R.id.eventDetailCompanyRadioButton)!!.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals("Company, A-Z", text(detail.window.decorView, R.id.eventDetailTextView))
        assertEquals("GET /scans?show_code=MED25&start=0&filter=company_name&order=asc",
            waitFor { scans(since).firstOrNull() })
    }

    /**
     * The network is dropped while the event list is showing, before the tap, so the detail screen
     * opens offline on a show with nothing cached.
     */
    @Test
    fun offlinePullToRefreshWithNoCachedLeadsShowsNoLeads() {
        val detail = openEvent("Medical Devices Fair") {
            shadowOf(App.instance!!.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        }
        val refresh = detail.findViewById<SwipeRefreshLayout>(R.id.eventDetailSwipeRefreshLayout)
        (ReflectionHelpers.getField<Any>(refresh, "mListener") as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("Check your internet connection[4]", ShadowToast.getTextOfLatestToast())
        assertEquals(true, shown(detail, R.id.eventDetailNoLeadsTextView))
    }

    /**
     * Two barcodes stored for TECH25 before the tap appear in the tab title as "Barcodes (2)". The
     * search must narrow both the leads and the barcodes, and an empty query must bring every
     * loaded row back.
     */
    @Test
    fun searchFiltersLeadsAndStoredBarcodesAndEmptyQueryRestoresThem() {
        fun store(name: String, company: String, notes: String) = db().getBarcodeDao().writeToDB(Barcode().apply {
            show_code = "TECH25"
            next_attempt = "2099/1/01 00:00:00"
            lead = Lead(name = name, company = company, notes = notes)
        })
        val detail = openTechExpo {
            store("Kara Lane", "City Clinic", "")
            store("Jack King", "Pied Piper", "Call after the show")
        }
        waitForLeads(detail, 5)
        assertEquals("Barcodes (2)", detail.findViewById<TabLayout>(R.id.eventDetailTabs).getTabAt(1)!!.text.toString())
        val barcodes = detail.findViewById<RecyclerView>(R.id.eventDetailErrorRecyclerView).adapter!!
        val search = detail.findViewById<SearchView>(R.id.eventDetailSearchView)

        // The upper-case query keeps Jack King's barcode, whose notes hold "Call", so matching
        // ignores case.
        search.setQuery("CALL", false)
        waitFor { cached().takeIf { it.size == 7 } } // the filtered list's last row loaded the next page
        // The sleep gives background work time to finish, and the following waitFor runs the
        // looper once to apply what it posted.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(listOf("Grace Hall") to 1, leads(detail).map { it.name } to barcodes.itemCount)
        // Clearing the query shows all 7 loaded leads again, newest first, along with both
        // barcodes.
        search.setQuery("", false)
        assertEquals(listOf("Iris Jones", "Henry Ito", "Grace Hall", "Frank Green", "Erin Fox", "Dan Evans",
            "Carla Diaz") to 2, leads(detail).map { it.name } to barcodes.itemCount)
    }

    /**
     * Tapping export shows the progress bar straight away. The bar is hidden again once the
     * success message dialog is shown.
     */
    @Test
    fun exportShowsProgressThenFileGeneratedMessage() {
        val detail = openTechExpo()
        waitForLeads(detail, 5)
        detail.findViewById<View>(R.id.eventDetailSaveXLSLayout).performClick()
        assertEquals(true, shown(detail, R.id.eventDetailProgressBar))
        assertEquals("Message" to "The leads file has been generated and sent to you.", waitFor { dialog() })
        assertEquals(false, shown(detail, R.id.eventDetailProgressBar))
    }

    /**
     * A MockWebServer answers the export with a JSON error body, which must produce the generic
     * error dialog. Back on StandIns.backend with okta_id blanked, the refused export must add
     * exactly one dialog, the session-expired one.
     */
    @Test
    fun exportOtherAnswerShowsUnexpectedErrorAndA401OnlySessionExpired() {
        val detail = openTechExpo()
        waitForLeads(detail, 5)
        val other = MockWebServer() // a backend that answers the export with another status
        other.enqueue(MockResponse().setBody("""{"status":"error","message":"No leads to export"}"""))
        other.start()
        // BASE_URL points at the mock server before the tap, so the export request goes there; it
        // is set back below.
        Constants.BASE_URL = other.url("/").toString()
        detail.findViewById<View>(R.id.eventDetailSaveXLSLayout).performClick()
        assertEquals("Error" to "An unexpected error occurred.", waitFor { dialog() })
        other.shutdown()

        Constants.BASE_URL = StandIns.backend.url()
        // With okta_id blank, the export request is refused as unauthorised.
        App.instance!!.loginUser.okta_id = ""
        // Counting the shown dialogs before the tap lets the last check prove that only one more
        // appeared.
        val before = ShadowDialog.getShownDialogs().size
        detail.findViewById<View>(R.id.eventDetailSaveXLSLayout).performClick()
        waitFor { ShadowDialog.getShownDialogs().size.takeIf { it > before } }
        // The sleep and the extra looper run give any second dialog time to show up before the
        // count is compared.
        Thread.sleep(500)
        waitFor { true }
        assertEquals(expired to before + 1, dialog() to ShadowDialog.getShownDialogs().size)
    }

    /**
     * Blanking okta_id while the event list is showing makes the detail screen's first load
     * unauthorised, which must end in the session-expired dialog.
     */
    @Test
    fun unauthorisedLoadShowsSessionExpired() {
        openTechExpo { App.instance!!.loginUser.okta_id = "" }
        assertEquals(expired, waitFor { dialog() })
    }
}
