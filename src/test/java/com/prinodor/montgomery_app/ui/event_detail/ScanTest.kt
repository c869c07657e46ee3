/*
 * Drives scanning on the MED25 detail screen and the barcodes stored for a later resend. scan
 * grants the camera, taps the scan button, and feeds a result back as the capture screen would.
 * stored reads what the database holds for MED25. Codes that do not become a lead are stored with
 * a next attempt 10 minutes after the last one and an alarm at that time. The tests resend them by
 * tap, by firing alarms, or through WorkManager, and follow the count in the Barcodes tab.
 */
package com.prinodor.montgomery_app.ui.event_detail

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.tabs.TabLayout
import com.prinodor.montgomery.R
import com.prinodor.montgomery_app.AppRun
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.ui.user_profile.UserProfileActivity
import com.prinodor.montgomery_app.utils.MyWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.host.AppHost
import standin.host.StandIns
import java.text.SimpleDateFormat
import java.time.Duration

/** Scanning badges into MED25, the stored barcodes' tab, their resend, alarms and worker. */
class ScanTest : AppRun() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Parses the stored attempt times so the gap between them can be measured in milliseconds.
     */
    private val dates = SimpleDateFormat("yyyy/M/dd HH:mm:ss")
    /**
     * The first active network seen by online. It is kept so online(true) can restore it after
     * online(false) has cleared it.
     */
    private var network: NetworkInfo? = null

    /**
     * Without the camera permission the tap only requests it and starts no activity. Once the
     * permission is granted, the same tap starts the capture activity.
     */
    @Test
    fun scanAsksForTheCameraThenStartsTheScanner() {
        val activity = open()
        activity.tapScan()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Drains every started intent; none of them may name an activity.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component != null })

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.tapScan()
        assertEquals(EventDetailBarCodeCaptureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * A badge the backend knows becomes exactly one new MED25 lead. Its row shows the scan date
     * and Kara Lane, and nothing is stored for resend.
     */
    @Test
    fun knownBadgeBecomesALead() {
        val activity = open()
        val before = StandIns.backend.leads("MED25")
        activity.scan("MD-25-A-300001")
        // Subtracting the earlier leads leaves only the one this scan made.
        val lead = waitFor { (StandIns.backend.leads("MED25") - before).singleOrNull() }
        val row = waitFor { activity.leads().find(lead["scanned_date"]) }
        // The name is looked up in the same row as the date, through the date view's parent.
        assertNotNull((row.parent as View).find("Kara Lane"))
        assertTrue(stored().isEmpty())
    }

    /**
     * An unknown badge and a code that is not in badge form are both stored. The second also shows
     * a dialog naming the code.
     */
    @Test
    fun unknownAndInvalidCodesAreStoredWithRetryAlarms() {
        val activity = open()
        activity.scan("ZZ-25-A-999999")
        val barcode = stored(1).single()
        assertEquals("ZZ-25-A-999999", barcode.lead!!.barcode)
        assertRetriesIn10Minutes(barcode)
        val list = barcodes(activity)
        // The stored barcode's row must show both its scan date and its next attempt.
        for (date in listOf(barcode.scanned_date, barcode.next_attempt)) waitFor { list.find(date) }
        assertEquals("Barcodes (1)", tab(activity))

        activity.scan("NOT-A-BADGE")
        val dialog = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        assertTrue(shadowOf(dialog).message.contains("The code NOT-A-BADGE is not"))
        assertEquals("NOT-A-BADGE", stored(2)[1].lead!!.barcode)
        assertEquals("Barcodes (2)", tab(activity))
    }

    /**
     * Offline, even a known badge is stored with a retry alarm and the connection toast. Back
     * online, its resend button shows progress; the lead then appears, the store empties, and the
     * tab drops its count.
     */
    @Test
    fun offlineScanIsStoredAndResendMakesItALead() {
        val activity = open()
        online(false)
        activity.scan("MD-25-A-300001")
        assertEquals("Check your internet connection[1]", ShadowToast.getTextOfLatestToast())
        val barcode = stored(1).single()
        assertRetriesIn10Minutes(barcode)
        online(true)

        val row = waitFor { barcodes(activity).getChildAt(0) }
        row.findViewById<View>(R.id.barcodeItemResendButton).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.barcodeItemResendProgressBar).visibility)
        // The new lead's row is found by the scanned date held in the barcode's request body.
        waitFor { activity.leads().find(barcode.updateRequestBody!!.scannedDate) }
        stored(0)
        waitFor { "Barcodes".takeIf { it == tab(activity) } }
    }

    /**
     * A failed resend moves the attempt times forward by 10 minutes again, and only the alarm at
     * the new next attempt remains.
     */
    @Test
    fun failedResendMovesTheNextAttempt() {
        val activity = open()
        activity.scan("ZZ-25-A-999999")
        val first = stored(1).single()
        // The attempt times have one-second resolution, so waiting a second makes the new
        // last_attempt differ from the first.
        Thread.sleep(1000)
        waitFor { barcodes(activity).getChildAt(0) }.findViewById<View>(R.id.barcodeItemResendButton).performClick()
        val again = waitFor { stored().single().takeIf { it.last_attempt != first.last_attempt } }
        assertRetriesIn10Minutes(again)
        assertEquals(1, alarms.scheduledAlarms.size)
        waitFor { barcodes(activity).find(again.next_attempt) }
    }

    /**
     * Firing the alarms sends both stored barcodes. The known one becomes a lead and leaves the
     * store; the unknown one stays with its attempts moved on, and the tab count follows.
     */
    @Test
    fun alarmsSendStoredBarcodesAndTheTabFollows() {
        val activity = open()
        val unknown = activity.storeKnownAndUnknown()
        val list = barcodes(activity)
        waitFor { list.takeIf { it.childCount == 2 } }

        AppHost.fireAlarms(app)
        // One task at a time: the row shows progress between the send and the reload
        val looper = shadowOf(Looper.getMainLooper())
        // Runs single tasks, at most 20, and stops as soon as row 0 shows progress, to catch the
        // state between the send and the reload.
        repeat(20) { if (list.progressShown() != true) looper.runOneTask() }
        assertEquals(true, list.progressShown())
        // A changed last_attempt marks the end of the unknown badge's send.
        val left = waitFor { stored().singleOrNull()?.takeIf { it.last_attempt != unknown.last_attempt } }
        assertEquals(unknown.id, left.id)
        assertRetriesIn10Minutes(left)
        waitFor { list.takeIf { it.childCount == 1 && tab(activity) == "Barcodes (1)" } }
        waitFor { list.find(left.next_attempt) }
        assertEquals(false, list.progressShown())
    }

    /**
     * Swiping row 0 open and tapping its right end deletes that barcode. Tapping the remaining row
     * opens its profile showing the code.
     */
    @Test
    fun swipedRowDeletesAndTappedRowOpensProfile() {
        val activity = open()
        activity.scan("ZZ-25-A-999999")
        stored(1)
        activity.scan("ZZ-25-A-999998")
        stored(2)
        val list = barcodes(activity)
        waitFor { list.takeIf { it.childCount == 2 } }
        assertEquals(2, list.itemDecorationCount) // one swipe helper and its painter, however often the list reloads
        AppHost.swipe(list.getChildAt(0))
        // Lets the swiped row settle open over one simulated second before its right end is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppHost.tapEnd(list.getChildAt(0))
        // Row 0 held the first code, so only the second code is left.
        assertEquals(listOf("ZZ-25-A-999998"), stored().map { it.lead!!.barcode })
        assertEquals("Barcodes (1)", tab(activity))
        waitFor { list.takeIf { it.childCount == 1 } }.getChildAt(0).performClick()
        val profile = next(activity) as UserProfileActivity
        assertEquals("ZZ-25-A-999998", profile.findViewById<TextView>(R.id.userProfileSingleScanCodeTextView).text.toString())
    }

    /**
     * The worker run at app start finds nothing stored and succeeds. After two barcodes are
     * stored, a new KEEP request runs it again: the known code is sent as a lead, and the unknown
     * one keeps the worker retrying.
     */
    @Test
    fun workerSendsStoredBarcodesAndRetriesWhileAnyRemain() {
        val activity = open()
        val work = WorkManager.getInstance(app)
        // Enqueued where the app started; with nothing stored it succeeded
        val atStart = waitFor { work.getWorkInfosForUniqueWork("MyWorker").get().takeIf { it.all { w -> w.state.isFinished } } }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), atStart.map { it.state })
        val unknown = activity.storeKnownAndUnknown()
        val before = StandIns.backend.leads("MED25").size

        // As the app's next start does; the worker asks to retry while barcodes remain
        work.enqueueUniqueWork("MyWorker", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(MyWorker::class.java))
        // An attempt count of 1 while ENQUEUED means the first run finished by asking to retry.
        waitFor { work.getWorkInfosForUniqueWork("MyWorker").get().singleOrNull { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        val left = waitFor { stored().singleOrNull()?.takeIf { it.last_attempt != unknown.last_attempt } }
        assertEquals(unknown.id, left.id)
        assertEquals(before + 1, StandIns.backend.leads("MED25").size)
    }

    private fun open() = openEvent("Medical Devices Fair")

    private fun EventDetailActivity.scan(code: String) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tapScan()
        // Returns RESULT_OK with the code under SCAN_RESULT for the intent the tap started.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
    }

    /** The known badge scanned offline, then an unknown one (returned, a second old). */
    private fun EventDetailActivity.storeKnownAndUnknown(): Barcode {
        // Offline, the known badge is stored rather than sent; back online, the unknown badge is
        // stored as well.
        online(false)
        scan("MD-25-A-300001")
        online(true)
        scan("ZZ-25-A-999999")
        // The sleep makes any later attempt time differ from this one at one-second resolution.
        return stored(2)[1].also { Thread.sleep(1000) }
    }

    private fun Activity.tapScan() = findViewById<View>(R.id.eventDetailScanButton).performClick()

    /**
     * The leads list as a plain view, so find can search its rows by text.
     */
    private fun Activity.leads() = findViewById<View>(R.id.eventDetailRecyclerView)

    private fun online(on: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Remembers the network only on the first call, so it is taken before any online(false).
        if (network == null) network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(if (on) network else null)
    }

    private fun stored(): List<Barcode> = HelperFactory.getHelper()!!.getBarcodeDao().loadAllWithShowCode("MED25")

    /**
     * Waits for exactly count barcodes, so stored(0) waits until the store is empty.
     */
    private fun stored(count: Int) = waitFor { stored().takeIf { it.size == count } }

    private fun assertRetriesIn10Minutes(barcode: Barcode) {
        val next = dates.parse(barcode.next_attempt)!!.time
        // The next attempt must be 600000 ms, or 10 minutes, after the last one, and an alarm must
        // be set for that moment.
        assertEquals(10 * 60_000L, next - dates.parse(barcode.last_attempt)!!.time)
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtMs == next })
    }

    private fun tab(activity: Activity) = activity.findViewById<TabLayout>(R.id.eventDetailTabs).getTabAt(1)!!.text.toString()

    private fun barcodes(activity: Activity): RecyclerView {
        // The barcodes list sits on the pager's second page. Switching to that page first lets its
        // rows be laid out.
        activity.findViewById<ViewPager>(R.id.eventDetailPager).currentItem = 1
        return activity.findViewById(R.id.eventDetailErrorRecyclerView)
    }

    /**
     * Null when no row is bound; otherwise whether row 0's progress bar is shown.
     */
    private fun RecyclerView.progressShown() = getChildAt(0)?.findViewById<View>(R.id.barcodeItemResendProgressBar)?.isShown
}
