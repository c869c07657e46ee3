/*
 * Exercises LogInActivity beyond plain sign-in: field and network checks before any request, the
 * remember-me box, the forgot-password dialog and its replies, skipping the form when a session is
 * stored, and start-up work on pending scans and tokens. Tests read the auth_client preferences
 * through prefs, find dialogs with ShadowAlertDialog and check the request log of
 * StandIns.backend. Where a test points Constants.BASE_URL at a closed loopback port to force a
 * network failure, it restores the backend's URL in finally, because the value is global and later
 * tests depend on it.
 */
package com.prinodor.montgomery_app.ui.log_in

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.prinodor.montgomery.R
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.AppRun
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.event_list.EventListActivity
import com.prinodor.montgomery_app.utils.Constants
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.host.StandIns

/** The sign-in screen's other jobs: checks before sending, remember me, forgot password, staying signed in, start-up work. */
class LogInScreenTest : AppRun() {

    /**
     * Read through the application rather than an activity, so it works before any screen starts.
     */
    private fun prefs() = App.instance!!.getSharedPreferences("auth_client", Context.MODE_PRIVATE)

    private fun text(activity: LogInActivity, id: Int) = activity.findViewById<EditText>(id).text.toString()

    /**
     * Opens the dialog, types the address into its EditText and confirms; the dialog is returned
     * so answer can wait for a newer one.
     */
    private fun forgotPassword(activity: LogInActivity, email: String): AlertDialog {
        activity.findViewById<View>(R.id.textViewForgotPassword).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(email)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    /**
     * Waits until an alert dialog other than [after] is the latest one and returns its title and
     * message; identity (!==) is checked because the reply is a separate dialog object.
     */
    private fun answer(after: AlertDialog) = waitFor { ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== after } }
        .let { shadowOf(it).title.toString() to shadowOf(it).message.toString() }

    @Test
    fun emptyFieldsOrNoNetworkSendNothing() {
        // An empty password fails the field check at once, before anything is sent.
        val activity = logIn("alice@example.com", "")
        val progress = activity.findViewById<View>(R.id.progressBarLogIn)
        assertEquals("Must not be null", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(View.GONE, progress.visibility)

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no network the button shows a toast and stops before the progress bar or any
        // request.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.findViewById<EditText>(R.id.editTextPassword).setText("Alice-pass-1")
        activity.findViewById<Button>(R.id.buttonLogIn).performClick()
        assertEquals("Check your internet connection[0]", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)
        // Nothing was sent: no token is stored and no next screen starts.
        assertNull(prefs().getString("ID_TOKEN", null))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun rememberMeFillsTheFieldsOnTheNextStart() {
        val first = start(LogInActivity::class.java)
        first.findViewById<EditText>(R.id.editTextUserName).setText("carol@example.com")
        first.findViewById<EditText>(R.id.editTextPassword).setText("Carol-pass")
        // Checking the box with both fields filled is enough for the next start to fill them in
        // again.
        first.findViewById<CheckBox>(R.id.checkBoxRememberMe).performClick()

        val second = start(LogInActivity::class.java)
        assertEquals("carol@example.com", text(second, R.id.editTextUserName))
        assertEquals("Carol-pass", text(second, R.id.editTextPassword))
        // Unchecking removes the stored password from the activity's own preferences file
        // (getPreferences).
        second.findViewById<CheckBox>(R.id.checkBoxRememberMe).performClick()
        assertFalse(second.getPreferences(Context.MODE_PRIVATE).contains("password"))

        // On the third start the box is unchecked and both fields are empty, so the user name is
        // cleared as well.
        val third = start(LogInActivity::class.java)
        assertFalse(third.findViewById<CheckBox>(R.id.checkBoxRememberMe).isChecked)
        assertEquals("", text(third, R.id.editTextUserName))
        assertEquals("", text(third, R.id.editTextPassword))
    }

    @Test
    fun forgotPasswordSendsTheTypedAddress() {
        val activity = start(LogInActivity::class.java)
        activity.findViewById<EditText>(R.id.editTextUserName).setText("alice@example.com")
        // The dialog's field starts filled with the user name typed on the form.
        activity.findViewById<View>(R.id.textViewForgotPassword).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("alice@example.com", (shadowOf(dialog).view as EditText).text.toString())

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Forgot password" to "A password reset link has been sent to alice@example.com", answer(dialog))
        // The address goes URL-encoded in the query, with @ as %40.
        assertTrue(StandIns.backend.requests().contains("GET /forgot_password?email=alice%40example.com"))
    }

    @Test
    fun forgotPasswordErrors() {
        val activity = start(LogInActivity::class.java)
        // An address without @ fails a local check: a toast, no progress bar and no request.
        forgotPassword(activity, "not-an-address")
        // Runs the queued main-looper tasks so the toast is posted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Email address not valid", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarLogIn).visibility)
        assertTrue(StandIns.backend.requests().none { it.contains("not-an-address") })

        // An unknown address reaches the backend, and the backend's refusal shows in a new dialog.
        val unknown = forgotPassword(activity, "nobody@example.com")
        assertEquals("Error[5]" to "No account for nobody@example.com", answer(unknown))

        // Nothing listens on port 1 of the loopback address, so the connection fails.
        Constants.BASE_URL = "http://127.0.0.1:1/"
        try {
            val failed = forgotPassword(activity, "alice@example.com")
            assertEquals("Error[6]" to "The password reset could not be requested. Try again later.", answer(failed))
        } finally {
            Constants.BASE_URL = StandIns.backend.url()
        }
    }

    @Test
    fun storedSignInOpensTheEventListStraightAway() {
        // commit, unlike apply, writes at once, before the activity reads the values.
        prefs().edit().putBoolean("is_logged_in", true).putString("ID_TOKEN", "stored.id.token")
            .putString("USER_ID", "00u-alice").commit()
        val activity = start(LogInActivity::class.java)

        // Starting copies the stored token and user id into the in-memory user.
        assertEquals("stored.id.token", App.instance!!.loginUser.okta_id)
        assertEquals("00u-alice", App.instance!!.loginUser.user_id)
        assertEquals(EventListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // After handing over to the event list, the sign-in screen finishes itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pendingFreeScansAreSentOnStart() {
        // A barcode holding an unsent free-scan request body, as the app stores one.
        val barcode = Barcode().apply {
            show_code = "TECH25-svat"
            updateRequestBody = UpdateRequestBody(barcode = "FREE-5-0001", scannedDate = "2025/3/10 12:00:00", showCode = "TECH25-svat")
        }
        HelperFactory.getHelper()!!.getBarcodeDao().writeToDB(barcode)
        start(LogInActivity::class.java)

        // The sent free scan is found by its barcode under the sample_user account and must carry
        // the show code.
        assertTrue(waitFor { StandIns.backend.freeScans("sample_user").find { it.contains("FREE-5-0001") } }.contains("TECH25-svat"))
    }

    @Test
    fun pendingFreeScanThatCannotBeSentLeavesTheAppRunning() {
        // A body with only a barcode and a show code, which the backend at the closed port below
        // can never receive.
        HelperFactory.getHelper()!!.getBarcodeDao().writeToDB(Barcode().apply {
            updateRequestBody = UpdateRequestBody(barcode = "FREE-5-0002", showCode = "TECH25-svat")
        })
        val uncaught = ArrayList<Throwable>() // on a device such an error stops the app
        // Collects exceptions that reach the top of the test thread instead of letting them end
        // the run.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        Constants.BASE_URL = "http://127.0.0.1:1/"
        try {
            start(LogInActivity::class.java)
            // Gives the background send time to fail.
            Thread.sleep(500)
            waitFor { true }
            // No exception may escape from the failed send.
            assertEquals(listOf<Throwable>(), uncaught)
        } finally {
            Constants.BASE_URL = StandIns.backend.url()
            // Clears the handler so later tests report errors as usual.
            Thread.currentThread().uncaughtExceptionHandler = null
        }
    }

    @Test
    fun firstActivityStartRefreshesStoredTokens() {
        // A controller lets the same activity be stopped and started again.
        val controller = Robolectric.buildActivity(LogInActivity::class.java).setup()
        try {
            val activity = controller.get()
            activity.findViewById<EditText>(R.id.editTextUserName).setText("alice@example.com")
            activity.findViewById<EditText>(R.id.editTextPassword).setText("Alice-pass-1")
            activity.findViewById<Button>(R.id.buttonLogIn).performClick()
            waitFor { prefs().getString("USER_ID", null) }
            val old = prefs().getString("ID_TOKEN", null)!!

            // Stopping and starting the activity again is what triggers the token refresh.
            controller.pause().stop().start()
            // Waits for a stored token that differs from the first one.
            val new = waitFor { prefs().getString("ID_TOKEN", null)?.takeIf { it != old } }
            val claims = JSONObject(String(Base64.decode(new.split(".")[1], Base64.URL_SAFE)))
            // The refreshed token still names the same user in sub.
            assertEquals("00u-alice", claims.getString("sub"))
            assertEquals(new, App.instance!!.loginUser.okta_id)
            assertNotEquals(old, new)
        } finally {
            // Tears the activity down even if an assertion fails.
            controller.pause().stop().destroy()
        }
    }
}
