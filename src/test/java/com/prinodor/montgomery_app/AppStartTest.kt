/*
 * Starts the activity that the package manager names as the launcher, using the launch intent as
 * the system would. It then checks that this is the sign-in screen with both text fields visible
 * and the remember-me and log-in labels.
 */
package com.prinodor.montgomery_app

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.prinodor.montgomery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AppStartTest : AppRun() {

    @Test
    fun launcherActivityShowsTheSignInForm() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        // The intent is passed to start so the activity gets exactly what the launcher would send
        // it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = start(activityClass, launch)

        assertEquals("LogInActivity", activity.javaClass.simpleName)
        for (id in listOf(R.id.editTextUserName, R.id.editTextPassword)) {
            assertEquals(View.VISIBLE, activity.findViewById<EditText>(id).visibility)
        }
        assertEquals("Remember me", activity.findViewById<CheckBox>(R.id.checkBoxRememberMe).text)
        assertEquals("Log in", activity.findViewById<Button>(R.id.buttonLogIn).text)
    }
}
