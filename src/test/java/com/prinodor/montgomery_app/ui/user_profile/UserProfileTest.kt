/*
 * Tests UserProfileActivity, opened with a lead or a stored barcode plus its event as Serializable
 * extras. texts reads the eight fields, press answers dialogs and editNotes edits the notes, by
 * default leaving through the on-screen back arrow. Changed notes become a stored Barcode with an
 * alarm; the tests then check the database, the alarms scheduled on the shadow AlarmManager, and
 * what StandIns.backend received once an alarm fires. storedBarcode first waits for MyWorker's
 * start-up run to finish.
 */
package com.prinodor.montgomery_app.ui.user_profile

import android.app.Activity
import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.prinodor.montgomery.R
import com.prinodor.montgomery_app.AppRun
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity
import com.prinodor.montgomery_app.utils.Constants
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.host.AppHost
import standin.host.StandIns

/** The lead profile: its fields, contacts, notes of a lead or of a stored barcode, and the back key. */
class UserProfileTest : AppRun() {
    /**
     * Getters, so each read goes to the current application and database helper.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val barcodes get() = HelperFactory.getHelper()!!.getBarcodeDao()
    /**
     * Events built with only a name and a show code, which is all the profile needs here.
     */
    private val med = Event(show_name = "Medical Devices Fair", show_code = "MED25")
    private val tech = Event(show_name = "Tech Expo 2025", show_code = "TECH25")
    private val dan = Lead(1002, "TX-25-A-100002", name = "Dan Evans", job_title = "Buyer", company = "Globex",
        email = "dan@globex.example", phone = "+1 555 0102", notes = "Bring samples")

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Eight views: name, scan code, company, job, email, phone, mobile and notes; buttons are read
     * as TextViews, since Button extends TextView.
     */
    private fun Activity.texts() = listOf(R.id.userProfileSingleNameTextView, R.id.userProfileSingleScanCodeTextView,
        R.id.userProfileSinglePlaceTextView, R.id.userProfileSingleJobTextView, R.id.userProfileEmailButton,
        R.id.userProfilePhoneButton, R.id.userProfileMobileButton, R.id.userProfileNotesButton)
        .map { findViewById<TextView>(it).text.toString() }

    /** Taps the latest dialog's button [which], checking its label, and lets its handler run. */
    private fun press(which: Int, label: String) {
        // The label is checked before clicking, so a wrong dialog fails here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).apply { assertEquals(label, text) }.performClick()
        // Runs the main-thread work the click queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Starts the profile with one payload extra (lead or barcode) plus the event.
     */
    private fun open(key: String, value: Serializable, event: Event) = start(UserProfileActivity::class.java,
        Intent(app, UserProfileActivity::class.java).putExtra(key, value).putExtra("event", event as Serializable))

    /**
     * Opens the notes editor and replaces the text; unless arrow is false it leaves through the
     * back arrow, where the profile decides whether the notes changed.
     */
    private fun editNotes(profile: Activity, notes: String, arrow: Boolean = true) {
        profile.tap(R.id.userProfileNotesButton)
        profile.findViewById<TextView>(R.id.userProfileNotesEditText).text = notes
        if (arrow) profile.tap(R.id.userProfileArrowBackRelativeLayout)
    }

    /** Checks that [profile] opened the event screen, telling it whether notes [changed]. */
    private fun assertEventOpened(profile: Activity, changed: Boolean) {
        val event = shadowOf(profile).nextStartedActivity
        assertEquals(EventDetailActivity::class.java.name, event.component!!.className)
        // The default is the opposite of changed, so a missing extra fails the check.
        assertEquals(changed, event.getBooleanExtra("didUserDetailChange", !changed))
    }

    /** A MED25 scan of an unknown badge kept as the app keeps it, after its start-up send (MyWorker) ran. */
    private fun storedBarcode(minutes: Int, lead: Lead = Lead(barcode = "ZZ-25-B-888888")): Barcode {
        val work = WorkManager.getInstance(app)
        // takeIf turns false into null, so the wait continues until every MyWorker run has
        // finished.
        waitFor { work.getWorkInfosForUniqueWork("MyWorker").get().all { it.state.isFinished }.takeIf { it } }
        val format = SimpleDateFormat(Constants.DATE_FORMAT)
        val barcode = Barcode().apply {
            show_code = "MED25"
            this.lead = lead
            // Scanned an hour ago, and last attempted at the same time.
            scanned_date = format.format(Date(System.currentTimeMillis() - 3_600_000))
            last_attempt = scanned_date
            // The next attempt is minutes from now; a negative value makes it already due, e.g. -1
            // is a minute ago.
            next_attempt = format.format(Date(System.currentTimeMillis() + minutes * 60_000L))
            updateRequestBody = UpdateRequestBody(0, lead.barcode, "00u-alice", scanned_date, "", "MED25")
        }
        barcodes.writeToDB(barcode)
        // Read back by the id the write assigned.
        return barcodes.loadById(barcode.id)!!
    }

    /**
     * single fails unless exactly one alarm carries this barcode's id.
     */
    private fun alarmOf(barcode: Barcode) =
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra("id", -1) == barcode.id }

    @Test
    fun showsLeadOpenedFromLeadOrStoredBarcode() {
        // An empty mobile shows as an empty string.
        assertEquals(listOf("Dan Evans", "TX-25-A-100002", "Globex", "Buyer", "dan@globex.example", "+1 555 0102", "",
            "Bring samples"), open("lead", dan, tech).texts())

        val zoe = Lead(0, "ZZ-25-B-888888", "", "", "", "Zoe", "Nurse", "Zed", "z@zed.example", "1", "2", "Gloves")
        // A stored barcode shows the fields of its lead.
        assertEquals(listOf("Zoe", "ZZ-25-B-888888", "Zed", "Nurse", "z@zed.example", "1", "2", "Gloves"),
            open("barcode", storedBarcode(10, zoe), med).texts())
    }

    @Test
    fun contactsOfferSendDialAndCopyAndEmptyOnesIgnoreTaps() {
        // Erin Fox has an e-mail and a mobile but no phone.
        val profile = open("lead", Lead(1003, name = "Erin Fox", email = "erin@initech.example", mobile = "+1 555 0203"), tech)

        profile.tap(R.id.userProfileEmailButton)
        // Send Email opens a chooser wrapping a SENDTO mailto intent.
        press(DialogInterface.BUTTON_POSITIVE, "Send Email")
        val chooser = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Uri.decode undoes the escaping in the address.
        assertEquals(Intent.ACTION_SENDTO to "mailto:erin@initech.example", send.action to Uri.decode("${send.data}"))

        profile.tap(R.id.userProfileMobileButton)
        press(DialogInterface.BUTTON_POSITIVE, "Dial mobile")
        val dial = shadowOf(profile).nextStartedActivity
        // The dial intent keeps the number, spaces included, as its scheme-specific part.
        assertEquals(Intent.ACTION_DIAL to "+1 555 0203", dial.action to dial.data!!.schemeSpecificPart)

        profile.tap(R.id.userProfileMobileButton)
        // COPY puts the number on the clipboard under the label user_data.
        press(DialogInterface.BUTTON_NEGATIVE, "COPY")
        val clip = (profile.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("user_data" to "+1 555 0203", clip.description.label to clip.getItemAt(0).text)

        profile.tap(R.id.userProfileEmailButton)
        val cancelled = ShadowAlertDialog.getLatestAlertDialog()
        // Cancel only closes the dialog.
        press(DialogInterface.BUTTON_NEUTRAL, "Cancel")
        assertFalse(cancelled.isShowing)

        // The phone field is empty, so the tap opens no dialog: the latest dialog is still the
        // cancelled one, and nothing starts.
        profile.tap(R.id.userProfilePhoneButton)
        assertSame(cancelled, ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(profile).nextStartedActivity)
    }

    @Test
    fun unchangedNotesReturnToEventWritingNothing() {
        val profile = open("lead", dan, tech)
        // Typing the same text counts as unchanged.
        editNotes(profile, "Bring samples")

        assertEventOpened(profile, false)
        // Neither a barcode nor an alarm is written.
        assertEquals(0L, barcodes.countOf())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun changedNotesOfLeadAreStoredCachedAndSentByTheAlarm() {
        val detail = openEvent("Tech Expo 2025")
        val leads = detail.findViewById<RecyclerView>(R.id.eventDetailRecyclerView)
        // Scrolling to the end of the first page loads the page with Dan Evans.
        waitFor { leads.adapter?.takeIf { it.itemCount >= 5 } }
        // Each pass scrolls to the last item, which loads the next page, until find returns the
        // row.
        val row = waitFor { leads.scrollToPosition(leads.adapter!!.itemCount - 1); leads.find("Dan Evans") }
        // Climbs from the matched view to the RecyclerView's direct child, the row that takes the
        // click.
        generateSequence(row) { it.parent as? View }.first { it.parent === leads }.performClick()
        val profile = next(detail)

        // The timestamp makes the notes differ from any earlier value.
        val notes = "Follow up " + System.currentTimeMillis()
        val now = System.currentTimeMillis()
        editNotes(profile, notes)

        // A lead edit becomes one barcode for the show, with scan id 1002 and the new notes.
        val stored = barcodes.loadAllWithShowCode("TECH25").single()
        assertEquals(1002 to notes, stored.updateRequestBody!!.scan_id to stored.updateRequestBody!!.notes)
        // The alarm is set for about now: from one second before the edit to two seconds after it.
        assertTrue(alarmOf(stored).triggerAtTime in now - 1000..now + 2000)
        // The cached lead list for TECH25 gets the new notes too.
        val cached = HelperFactory.getHelper()!!.getShowDao().getSingleItem("TECH25").data!!
        assertEquals(notes, cached.single { it.scanId == 1002 }.notes)
        assertEventOpened(profile, true)

        // Firing the alarms sends the edit; the wait ends when the backend's lead 1002 holds the
        // new notes.
        AppHost.fireAlarms(app)
        waitFor { StandIns.backend.leads("TECH25").single { it["scan_id"] == 1002 }.takeIf { it["notes"] == notes } }
    }

    @Test
    fun changedNotesOfStoredBarcodeAreKeptAndSentWhenDue() {
        val detail = openEvent("Medical Devices Fair")
        // Waits until the event screen's loading text is gone.
        waitFor { detail.findViewById<View>(R.id.eventDetailLoadingTextView).takeIf { it.visibility == View.GONE } }

        // Not yet due: the edit is kept on the barcode (with the scan's time) for its own alarm.
        val later = storedBarcode(10)
        editNotes(open("barcode", later, med), "Later notes")
        // Both the request body and the barcode's lead get the notes.
        val kept = barcodes.loadById(later.id)!!
        assertEquals("Later notes" to "Later notes", kept.updateRequestBody!!.notes to kept.lead!!.notes)
        // The request keeps the scan's time, not the time of the edit.
        assertEquals(later.scanned_date, kept.updateRequestBody!!.scannedDate)

        // Due: its alarm is set at once and sends the edit; the backend refuses the unknown badge,
        // so the barcode stays with the edited notes and is retried ten minutes on.
        val due = storedBarcode(-1)
        editNotes(open("barcode", due, med), "Due notes")
        // Counts the scan updates sent so far.
        fun puts() = StandIns.backend.requests().count { it.startsWith("PUT /scans") }
        val before = puts()
        // Fires only this barcode's alarm.
        alarms.fireAlarm(alarmOf(due))
        waitFor { puts().takeIf { it > before } }
        // A refused send leaves the barcode in place with a new next_attempt.
        val retried = waitFor { barcodes.loadById(due.id)?.takeIf { it.next_attempt != due.next_attempt } }
        assertEquals("Due notes", retried.updateRequestBody!!.notes)
    }

    @Test
    fun backKeyDoesNothing() {
        val profile = open("lead", dan, tech)
        editNotes(profile, "Unsent", arrow = false)
        // The back key is ignored: edited notes are not saved, and the screen neither finishes nor
        // opens another.
        profile.onBackPressed()

        assertFalse(profile.isFinishing)
        assertNull(shadowOf(profile).nextStartedActivity)
        assertEquals(0L, barcodes.countOf())
    }
}
