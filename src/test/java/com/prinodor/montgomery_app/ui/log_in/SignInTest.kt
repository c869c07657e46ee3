/*
 * Checks sign-in end to end from LogInActivity. A good password stores the ID token and user id in
 * the auth_client preferences, fills the in-memory user and opens EventListActivity. A wrong
 * password, or an account the profile client refuses, shows an error dialog and leaves the user on
 * the sign-in screen. Each result arrives asynchronously, so each test waits with waitFor before
 * reading state.
 */
package com.prinodor.montgomery_app.ui.log_in

import android.content.Context
import android.util.Base64
import android.view.View
import com.prinodor.montgomery.R
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.AppRun
import com.prinodor.montgomery_app.ui.event_list.EventListActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Sign-in through LogInActivity, Okta's libraries and the sign-in stand-in. */
class SignInTest : AppRun() {

    @Test
    fun signInStoresIdTokenAndUserIdAndOpensEventList() {
        val activity = logIn("alice@example.com", "Alice-pass-1")
        val prefs = activity.getSharedPreferences("auth_client", Context.MODE_PRIVATE)
        // Sign-in has finished once the user id is stored.
        waitFor { prefs.getString("USER_ID", null) }

        val idToken = prefs.getString("ID_TOKEN", null)!!
        // Decodes the claims, the token's middle part, from base64url.
        val claims = JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE)))
        // aud names the client the token was issued for, sub the user.
        assertEquals("lead-capture-app", claims.getString("aud"))
        assertEquals("00u-alice", claims.getString("sub"))
        assertEquals("00u-alice", prefs.getString("USER_ID", null))
        // The default of false means the flag must really be stored as true.
        assertTrue(prefs.getBoolean("is_logged_in", false))
        assertEquals(idToken, App.instance!!.loginUser.okta_id)
        assertEquals("00u-alice", App.instance!!.loginUser.user_id)
        assertEquals(EventListActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsErrorAndStaysOnLogIn() {
        val activity = logIn("alice@example.com", "wrong-password")
        val dialog = waitFor { ShadowAlertDialog.getLatestAlertDialog() }

        // Only the title's Error prefix is checked.
        assertTrue(shadowOf(dialog).title.startsWith("Error"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun profileSignInRefusedShowsErrorHidesProgressAndKeepsSignedOut() {
        val activity = logIn("dave@example.com", "Dave-pass-4") // not assigned to the profile client
        val dialog = waitFor { ShadowAlertDialog.getLatestAlertDialog() }

        // The refused profile sign-in has its own error title.
        assertEquals("Error[3]", shadowOf(dialog).title.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarLogIn).visibility)
        // The default of false passes whether the flag is missing or false.
        assertFalse(activity.getSharedPreferences("auth_client", Context.MODE_PRIVATE).getBoolean("is_logged_in", false))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
