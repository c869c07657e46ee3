/*
 * Shows one lead's contact card, built from a lead or from a stored barcode scan passed in the
 * intent, and saves edited notes when the screen is left. onCreate injects the presenter, binds
 * the views and then fills them, so the views exist before setUserProfileInfo writes to them.
 * Clicking email, phone or mobile opens a dialog that can email, dial or copy the value. Leaving
 * through the arrow runs finishEditNotes. If the notes changed, a scan is stored in the database
 * and sent now if due, while a lead goes to the presenter and the cached show data.
 */
package com.prinodor.montgomery_app.ui.user_profile

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.di.component.DaggerActivityComponent
import com.prinodor.montgomery_app.di.module.ActivityModule
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.BaseActivity
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity
import com.prinodor.montgomery_app.utils.AlarmUtil
import com.prinodor.montgomery_app.utils.Constants
import com.prinodor.montgomery_app.utils.DialogUtil
import com.vptarasov.montgomery_app.R
import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.Inject

class UserProfileActivity : BaseActivity(), UserProfileContract.View {

    @Inject
    lateinit var presenter: UserProfileContract.Presenter

    private lateinit var lead: Lead
    private lateinit var barcode: Barcode
    private lateinit var event: Event
    private lateinit var userProfileArrowBack: RelativeLayout

    private lateinit var userProfileEmail: TextView
    private lateinit var userProfilePhone: TextView
    private lateinit var userProfileMobile: TextView

    private lateinit var userProfileNotesBtn: TextView
    private lateinit var userProfileNotes: EditText

    private lateinit var userProfileSingleName: TextView
    private lateinit var userProfileSingleScanCode: TextView
    private lateinit var userProfileSinglePlace: TextView
    private lateinit var userProfileSingleJob: TextView
    /**
     * Notes as loaded. finishEditNotes compares the edit field against this to decide whether
     * anything changed.
     */
    private lateinit var textNotes: String

    /**
     * Chooses the save path in finishEditNotes: the barcode branch when true, the lead and
     * presenter branch when false.
     */
    private var isFromBarcode: Boolean = false
    private lateinit var userProfileNotesL: LinearLayout

    private lateinit var userProfileProgressBar:ProgressBar

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        injectDependency()
        initView()

        // The lead extra is checked first, so an intent carrying both a lead and a barcode is
        // handled as a lead.
        if (intent.hasExtra("lead")) {
            Log.d("onCreate", "is a lead")
            lead = intent.getSerializableExtra("lead") as Lead
            event = intent.getSerializableExtra("event") as Event
            setUserProfileInfo(lead)
        } else if (intent.hasExtra("barcode")) {
            Log.d("onCreate", "is a barcode")
            isFromBarcode = true
            barcode = intent.getSerializableExtra("barcode") as Barcode
            event = intent.getSerializableExtra("event") as Event
            // A barcode opened here must carry a lead; a null lead throws at this line.
            lead = barcode.lead!!
            setUserProfileInfo(lead)
        }
    }

    /**
     * Only looks up views and wires the back arrow. It must run before setUserProfileInfo, whose
     * view fields are lateinit.
     */
    override fun initView() {
        userProfileArrowBack = findViewById(R.id.userProfileArrowBackRelativeLayout)
        userProfileArrowBack.setOnClickListener {
            finishEditNotes()
        }

        userProfileProgressBar = findViewById(R.id.userProfileProgressBarView)

        userProfileEmail = findViewById(R.id.userProfileEmailButton)
        userProfilePhone = findViewById(R.id.userProfilePhoneButton)
        userProfileMobile = findViewById(R.id.userProfileMobileButton)

        userProfileNotesBtn = findViewById(R.id.userProfileNotesButton)
        userProfileNotes = findViewById(R.id.userProfileNotesEditText)

        userProfileSingleName = findViewById(R.id.userProfileSingleNameTextView)
        userProfileSingleScanCode = findViewById(R.id.userProfileSingleScanCodeTextView)
        userProfileSinglePlace = findViewById(R.id.userProfileSinglePlaceTextView)
        userProfileSingleJob = findViewById(R.id.userProfileSingleJobTextView)

        userProfileNotesL = findViewById(R.id.userProfileNotesLayout)
    }

    /**
     * Each contact field's click listener captures the lead passed here. The dialog therefore
     * shows the lead's own value, and the displayed text only decides whether the dialog opens.
     */
    override fun setUserProfileInfo(lead: Lead) {
        userProfileSingleName.text = lead.name
        userProfileSingleScanCode.text = lead.barcode
        userProfileSinglePlace.text = lead.company
        userProfileSingleJob.text = lead.job_title

        userProfileEmail.text = lead.email
        userProfileEmail.setOnClickListener {
            if (userProfileEmail.text != ""){
                showChoiceDialog(Constants.SEND_EMAIL, lead.email)
            }
        }

        userProfilePhone.text = lead.phone
        userProfilePhone.setOnClickListener {
            if (userProfilePhone.text != ""){
                showChoiceDialog(Constants.DIAL_PHONE, lead.phone)
            }
        }

        userProfileMobile.text = lead.mobile
        userProfileMobile.setOnClickListener {
            if (userProfileMobile.text != ""){
                showChoiceDialog(Constants.DIAL_MOBILE, lead.mobile)
            }
        }

        userProfileNotesBtn.text = lead.notes
        userProfileNotesBtn.setOnClickListener {
            Log.d("userProfileNotesBtn.setOnClickListener", userProfileNotesBtn.text.toString())
            presenter.addNotes(userProfileNotesBtn.text.toString())
        }
        // The edit field starts with the same notes as the display, so leaving without typing
        // counts as unchanged.
        userProfileNotes.setText(userProfileNotesBtn.text.toString())
        textNotes = lead.notes
    }

    /**
     * Hides the notes display row and shows the editable field, filled with the given text.
     */
    override fun startEditNotes(notes: String) {
        userProfileNotesL.visibility = View.GONE
        userProfileNotes.visibility = View.VISIBLE

        userProfileNotes.setText(notes)

        Log.d("userProfileNotes", "startEditNotes ${userProfileNotes.text}")
    }

    override fun finishEditNotes() {
        Log.d("userProfileNotes", "finishEditNotes ${userProfileNotes.text}")

        // Example: loaded notes "call back" and field still "call back" leads to the else branch
        // and returns with didUserDetailChange false. Any edit, even whitespace, counts as a
        // change.
        if (textNotes != userProfileNotes.text.toString()) {
            Log.d("userProfileNotes", "changed Notes")
            userProfileNotesBtn.setText(userProfileNotes.text)
            userProfileNotesL.visibility = View.VISIBLE
            userProfileNotes.visibility = View.GONE

            val scanId = lead.scanId
            val barcode = lead.barcode
            // If App.instance or loginUser is null, the safe calls yield null and toString gives
            // the text "null".
            val viewedUser = App.instance?.loginUser?.user_id.toString()
            // A stored scan's lead holds only its barcode; the scan time is in its request.
            val scanned_time = if (isFromBarcode) this.barcode.updateRequestBody?.scannedDate ?: lead.scanned_date else lead.scanned_date
            val notesText = userProfileNotes.text.toString()
            val show_code = event.show_code
            
            val updateRequestBody = UpdateRequestBody(scanId, barcode, viewedUser, scanned_time, notesText, show_code)

            if (isFromBarcode) {
                Log.d("userProfileNotes", "isFromBarcode - unknown scan - retry later")
                // SAVE BARCODE IN DB, RETRY NOW IF DUE + SEND BACK TO EVENT DETAILS
                val currentDate = Date()
                // Parses the stored next_attempt with Constants.DATE_FORMAT; a string in another
                // format makes parse throw ParseException.
                val barcodeNextAttempt = SimpleDateFormat(Constants.DATE_FORMAT).parse(this.barcode.next_attempt)

                // Example: now 10:00 and next attempt 10:05 gives a negative result, so the scan
                // is only stored; at 10:05 or later the result is zero or positive and it is sent
                // now.
                val isAfter: Int = currentDate.compareTo(barcodeNextAttempt)

                // The edited barcode is stored either way. A negative result means the next attempt
                // is still in the future, and the barcode's alarm sends it then. Otherwise it is due
                // now and goes straight to AlarmUtil.
                this.barcode.updateRequestBody = updateRequestBody
                // Keeps the lead stored inside the barcode in step with the notes in the request
                // body written with it.
                this.barcode.lead?.notes = updateRequestBody.notes
                HelperFactory.getHelper()?.getBarcodeDao()?.writeToDB(this.barcode)
                if (isAfter >= 0) {
                    AlarmUtil.sendIntent(this, this.barcode)
                }
                // This branch always returns to event detail with true, whether or not the scan
                // was sent.
                showEventDetailActivity(true)
            } else {
                Log.d("userProfileNotes", "NOT isFromBarcode - lead - have valid data")
                // SAVE CHANGES FOR USER IN DB + SEND IT TO SERVER
                lead.notes = updateRequestBody.notes

                // apiResult is passed through to the presenter together with this view and the
                // edited lead. The cached show below is updated right after this call, without
                // waiting for its outcome.
                presenter.saveChanges(updateRequestBody, event.show_code, apiResult, this, lead)
                val show = HelperFactory.getHelper()?.getShowDao()?.getSingleItem(event.show_code)
                val data = show?.data
                if (data != null) {
                    // Every cached entry whose scanId equals the lead's gets the new notes;
                    // entries are matched by scanId, not barcode.
                    data.forEachIndexed { index, any ->
                        if (data[index].scanId == lead.scanId){
                            data[index].notes = updateRequestBody.notes
                        }
                    }
                    if (show != null) {
                        show.data = data
                        HelperFactory.getHelper()?.getShowDao()?.writeToDB(show)
                    }
                }
            }
        } else {
            Log.d("userProfileNotes", "did NOT change Notes")
            showEventDetailActivity(false)
        }
    }

    /**
     * The event is passed back with flags telling event detail that it was opened from here and
     * whether a save happened.
     */
    override fun showEventDetailActivity(didUserDetailChange: Boolean) {
        val i = Intent(this, EventDetailActivity::class.java)
        i.putExtra("event", event)
        i.putExtra("isFromUserDetail", true)
        i.putExtra("didUserDetailChange", didUserDetailChange)
        startActivity(i)
    }

    /**
     * With system back swallowed, the arrow handler is the way out in this class, and it runs
     * finishEditNotes first.
     */
    override fun onBackPressed() {
        // DOES NOTHING
    }

    override fun showInfoMessage(title: String, message: String) {
        DialogUtil.showSimpleDialogMessage(this, title, message)
    }

    override fun showProgress() {
        userProfileProgressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        userProfileProgressBar.visibility = View.GONE
    }


    /**
     * The dialog title is the value itself, and the positive button is labelled with the action,
     * which the when below dispatches on.
     */
    override fun showChoiceDialog(action: String, value: String) {
        val ad = AlertDialog.Builder(this)
        ad.setTitle(value)

        ad.setPositiveButton(action) { _, _ ->
            when (action) {
                // ACTION_SENDTO with a mailto URI goes through a chooser titled with the action.
                Constants.SEND_EMAIL -> startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null)), action))
                Constants.DIAL_PHONE, Constants.DIAL_MOBILE -> {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$value")
                    startActivity(intent)
                }
            }
        }

        ad.setNegativeButton("COPY") { dialog, _ ->
            val cb = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the value as plain text, labelled with the user_data string resource.
            val clipData = ClipData.newPlainText(this.resources.getString(R.string.user_data), value)
            cb.setPrimaryClip(clipData)

            dialog.cancel()
            dialog.dismiss()
        }

        ad.setNeutralButton("Cancel") { dialog, _ ->
            dialog.cancel()
            dialog.dismiss()
        }
        val dialog = ad.create()
        dialog.show()
    }

    private fun injectDependency() {
        DaggerActivityComponent
                .builder()
                .activityModule(ActivityModule(this))
                .build()
                .inject(this)
        presenter.attach(this)
    }
}
