package com.prinodor.montgomery_app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.prinodor.montgomery.R
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity
import com.prinodor.montgomery_app.ui.event_list.EventListActivity
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.host.HostRunner
import standin.host.StandIns

/**
 * Base of the tests that run the app's jobs from its start: the stand-ins run, activities start as
 * the system would start them, and the paused main looper runs while background work goes on.
 */
@RunWith(HostRunner::class)
abstract class AppRun {
    private val started = ArrayList<ActivityController<out Activity>>()

    @Before
    fun startStandIns() = StandIns.start()

    @After
    fun closeApp() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        HelperFactory.releaseHelper()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent)
        started.add(controller)
        return controller.setup().get()
    }

    /** Starts the activity that [from] asked for last. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing was started")
        return start(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }

    /** Runs the main looper until [value] gives non-null; work on other threads goes on meanwhile. */
    fun <T : Any> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    fun logIn(username: String, password: String): LogInActivity {
        val activity = start(LogInActivity::class.java)
        activity.findViewById<EditText>(R.id.editTextUserName).setText(username)
        activity.findViewById<EditText>(R.id.editTextPassword).setText(password)
        activity.findViewById<Button>(R.id.buttonLogIn).performClick()
        return activity
    }

    /** The visible view at or under this one that shows [text]. */
    fun View.find(text: Any?): View? = when {
        visibility != View.VISIBLE -> null
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Signs alice in and taps the show [name] in the event list; [beforeTap] runs on the list first. */
    fun openEvent(name: String, beforeTap: () -> Unit = {}): EventDetailActivity {
        val events = signIn()
        val show = waitFor { events.window.decorView.find(name) }
        beforeTap()
        generateSequence(show) { it.parent as? View }.first { it.isClickable }.performClick()
        return next(events) as EventDetailActivity
    }

    /** Signs alice in through the sign-in screen and opens the event list it leads to. */
    fun signIn(): EventListActivity {
        val activity = logIn("alice@example.com", "Alice-pass-1")
        waitFor { activity.getSharedPreferences("auth_client", Context.MODE_PRIVATE).getString("USER_ID", null) }
        return next(activity) as EventListActivity
    }
}
