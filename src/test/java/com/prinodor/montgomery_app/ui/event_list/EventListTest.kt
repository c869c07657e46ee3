/*
 * Drives the event list screen under Robolectric the way a user would: most tests sign in and wait
 * for the list, then read rows from the RecyclerView, touch views with synthetic MotionEvents, and
 * check three things: what the app sent to StandIns.backend, what it stored in the database and
 * shared preferences, and which activity it started next. The helpers build on each other: rows
 * feeds shows, shows feeds loaded, and sinceNow snapshots the request log so a test sees only
 * later requests. drag and frame move the main looper's clock, because scrolling, animations and
 * image delivery advance only as simulated time passes.
 */
package com.prinodor.montgomery_app.ui.event_list

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.prinodor.montgomery.R
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.AppRun
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Barcode
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import okhttp3.HttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView
import org.robolectric.util.ReflectionHelpers
import standin.host.StandIns

/** The event list's jobs, run from sign-in as a user would. */
class EventListTest : AppRun() {
    private val tech = "Tech Expo 2025"
    private val med = "Medical Devices Fair"

    /**
     * Returns only the rows the RecyclerView has laid out as children, not every adapter item, so
     * off-screen rows are missing; index 0 is the topmost attached row.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.eventListRecyclerView).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    /**
     * Titles in on-screen order; this is empty until the adapter has bound and laid out rows.
     */
    private fun shows(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.eventItemTitle).text.toString() }
    /**
     * Waits until at least one title shows and returns that list; an empty list never satisfies
     * the wait.
     */
    private fun loaded(a: EventListActivity) = waitFor { shows(a).takeIf { it.isNotEmpty() } }
    /**
     * Records the request log's size now and returns a function yielding only what was logged
     * after that; e.g. with 7 requests now and 9 later it returns the last 2.
     */
    private fun sinceNow(): () -> List<String> { val n = StandIns.backend.requests().size; return { StandIns.backend.requests().drop(n) } }
    /**
     * isShown is true only if the view and every ancestor are VISIBLE and attached to a window, so
     * a hidden parent hides it too.
     */
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).isShown
    /**
     * Pair of flags [search box shown, collapsed title shown]: listOf(true, false) for the
     * expanded bar, listOf(false, true) for the collapsed one.
     */
    private fun searchAndTitleShown(a: Activity) = listOf(R.id.eventListSearchView, R.id.eventListTitleCollapseTextView).map { visible(a, it) }

    /** A screen frame: time runs on (Robolectric's clock stands still otherwise) and the window is drawn. */
    private fun frame(view: View) {
        // Advances the paused main looper by 20 ms, running tasks and animation callbacks that
        // fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Copies the advanced clock into the view's private drawing time, which draw-time
        // animations read; without it they would see a stale time.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(view, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        // Draws the whole window into a throwaway bitmap so per-draw work such as view animations
        // runs; createBitmap throws if the root has zero width or height.
        view.rootView.draw(Canvas(Bitmap.createBitmap(view.rootView.width, view.rootView.height, Bitmap.Config.ARGB_8888)))
    }

    /** A finger drags by dy from height y of [view], rests and lifts. */
    private fun drag(view: View, dy: Float, y: Float = view.height / 2f) {
        // Every event shares down time t and adds ms to it, so the gesture spans 600 ms of event
        // time without any real waiting.
        val t = SystemClock.uptimeMillis()
        // Each event goes to the parent, so an intercepting container such as a scrolling or
        // refresh layout can claim the gesture; x stays at the view's horizontal centre.
        fun touch(action: Int, ms: Int, at: Float) = (view.parent as ViewGroup)
            .dispatchTouchEvent(MotionEvent.obtain(t, t + ms, action, view.width / 2f, at, 0))
        touch(MotionEvent.ACTION_DOWN, 0, y)
        // Ten moves of dy/10 every 20 ms: with dy = -300 the finger reaches y-30, y-60 … y-300 at
        // 20 … 200 ms.
        for (s in 1..10) touch(MotionEvent.ACTION_MOVE, s * 20, y + dy * s / 10)
        // The finger rests at the end point for another 300 ms, so the lift carries little
        // velocity.
        touch(MotionEvent.ACTION_MOVE, 500, y + dy)
        touch(MotionEvent.ACTION_UP, 600, y + dy)
        waitFor { true }
    }

    @Test
    fun listsUsersShowsWithLogosAndSavesThem() {
        val activity = signIn()
        // Both shows must be listed, in the backend's order, before any row is read.
        assertEquals(listOf(tech, med), loaded(activity))
        // The newest logged request line that starts with the user path and a query string.
        val get = StandIns.backend.requests().last { it.startsWith("GET /user?") }
        // The logged line has no scheme or host, so a placeholder base is prefixed for HttpUrl to
        // parse; client_version must equal the device name that ApiResult reports.
        assertEquals(ApiResult().getDeviceName(), HttpUrl.parse("http://h" + get.substringAfter("GET "))!!.queryParameter("client_version"))
        // Start date, end date and scan code of the topmost row, in that order.
        assertEquals(listOf("2025/03/10", "2025/03/12", "TECH25"), listOf(R.id.eventItemStart, R.id.eventItemEnd, R.id.eventItemScanCode)
            .map { rows(activity)[0].findViewById<TextView>(it).text.toString() })
        // Loading also saves the events to the local database, in the order shown.
        assertEquals(listOf("TECH25", "MED25"), HelperFactory.getHelper()!!.getEventsDao().loadAll().map { it.show_code })
        // Picasso hands decoded images back in batches 200 ms apart; the frames let that time pass.
        waitFor { frame(rows(activity)[0]); rows(activity).mapNotNull { it.findViewById<ImageView>(R.id.eventItemLogo).drawable }.takeIf { it.size == 2 } }
        // The bar starts expanded with the search box; collapsed it shows the short title; expanded again, search.
        assertEquals(listOf(true, false), searchAndTitleShown(activity))
        val bar = activity.findViewById<View>(R.id.eventListAppBarLayout)
        // Dragging the app bar up by 300 px from its middle collapses it.
        drag(bar, -300f)
        assertEquals(listOf(false, true), searchAndTitleShown(activity))
        // Drags down by 300 px from 20 px below the collapsed bar's top to expand it again.
        drag(bar, 300f, 20f)
        assertEquals(listOf(true, false), searchAndTitleShown(activity))
    }

    @Test
    fun offlineListsSavedEventsOrTellsThereAreNone() {
        // The real network info is kept so the test can restore it after simulating no connection.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // A null active network makes the app treat itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // No sign-in has happened yet, so no saved events exist.
        val empty = start(EventListActivity::class.java)
        assertTrue(visible(empty, R.id.eventListNoEventsTextView))
        assertEquals("Check your internet connection[2]", ShadowToast.getTextOfLatestToast())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Back online, a signed-in load saves the events that the offline start below must list.
        loaded(signIn())
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Only requests from here on count, so the online load above is excluded.
        val requests = sinceNow()
        val offline = start(EventListActivity::class.java)
        assertEquals(listOf(tech, med), loaded(offline))
        // Offline, the list comes from the database, and no request to any user path goes out.
        assertEquals(listOf<String>(), requests().filter { it.startsWith("GET /user") })
    }

    @Test
    fun searchKeepsMatchingShowsIgnoringCase() {
        val activity = signIn()
        loaded(activity)
        val search = activity.findViewById<SearchView>(R.id.eventListSearchView)
        // Passing false applies the query without submitting it; upper-case EXPO still matches, so
        // matching ignores case.
        search.setQuery("EXPO", false)
        assertEquals(listOf(tech), waitFor { shows(activity) })
        // An empty query brings back every show in the original order.
        search.setQuery("", false)
        assertEquals(listOf(tech, med), waitFor { shows(activity) })
    }

    @Test
    fun pullToRefreshReloadsTheList() {
        val activity = signIn()
        loaded(activity)
        // The snapshot is taken after the first load so only the refresh's requests count.
        val requests = sinceNow()
        val refresh = activity.findViewById<View>(R.id.eventListSwipeRefreshLayout)
        // The spinner calls the app when its view animation ends: Robolectric's own animations never tell the view.
        ShadowView.setUseRealViewAnimations(true)
        try {
            // Pulls down 400 px from near the top of the refresh layout.
            drag(refresh, 400f, 10f)
            // Frames are drawn until a request appears, because the spinner's animation advances
            // only when drawn.
            waitFor { frame(refresh); requests().takeIf { it.isNotEmpty() } }
        } finally {
            // The flag is static on ShadowView, so it is reset in finally to keep it from leaking
            // into other tests.
            ShadowView.setUseRealViewAnimations(false)
        }
        // Sleeps for 500 ms of real time so work on other threads can complete before the list is
        // checked.
        Thread.sleep(500)
        assertEquals(listOf(tech, med), loaded(activity))
        // The refresh sends exactly one user request.
        assertEquals(1, requests().count { it.startsWith("GET /user?") })
    }

    @Test
    fun logOutSendsLogoutClearsSessionAndOpensSignIn() {
        val activity = signIn()
        loaded(activity)
        val requests = sinceNow()
        activity.findViewById<View>(R.id.eventListLogOutTextView).performClick()
        // Waits for the logout request itself rather than for a screen change.
        waitFor { requests().takeIf { "GET /logout" in it } }
        val prefs = activity.getSharedPreferences("auth_client", Context.MODE_PRIVATE)
        // The default of true makes the check fail if the key is missing rather than set to false.
        assertFalse(prefs.getBoolean("is_logged_in", true))
        // Token and user id are overwritten with empty strings, not removed; a removed key would
        // read as null and fail here.
        assertEquals(listOf("", ""), listOf(prefs.getString("ID_TOKEN", null), prefs.getString("USER_ID", null)))
        assertEquals(LogInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun expiredSessionShowsDialogWhoseOkLogsOut() {
        // Signs in but stays on the login activity, so the user can be altered before the list
        // opens.
        val login = logIn("alice@example.com", "Alice-pass-1")
        val prefs = login.getSharedPreferences("auth_client", Context.MODE_PRIVATE)
        waitFor { prefs.getString("USER_ID", null) }
        // Only the in-memory user is changed; the token in the preferences stays valid.
        val user = App.instance!!.loginUser
        // A JWT has three dot-separated base64url parts: header, claims and signature.
        val token = user.okta_id.split(".")
        // Decodes the claims and sets exp to 1, one second after the Unix epoch, so the token is
        // long expired.
        val claims = JSONObject(String(Base64.decode(token[1], Base64.URL_SAFE))).put("exp", 1).toString().toByteArray()
        // Re-encoded as base64url without line breaks or padding, as a JWT part is written.
        user.okta_id = token[0] + "." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + "." + token[2]
        // Opens the list activity that sign-in started.
        val activity = next(login) as EventListActivity

        val dialog = waitFor { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertEquals("Your session has expired. Please log in again.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Pressing OK must log out: the flag is cleared and the sign-in screen opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertFalse(prefs.getBoolean("is_logged_in", true))
        assertEquals(LogInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun startSetsEachStoredBarcodesAlarmAgain() {
        val login = logIn("alice@example.com", "Alice-pass-1")
        waitFor { login.getSharedPreferences("auth_client", Context.MODE_PRIVATE).getString("USER_ID", null) }
        val app = RuntimeEnvironment.getApplication()
        // Waits until every run of the unique MyWorker job has finished, so its start-up work is
        // done before the barcodes are written.
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("MyWorker").get().takeIf { w -> w.all { it.state.isFinished } } }
        // Formats next_attempt the same way the assertions parse it back.
        val format = SimpleDateFormat("yyyy/M/dd HH:mm:ss")
        val dao = HelperFactory.getHelper()!!.getBarcodeDao()
        // Two barcodes: h = -1 is due an hour ago, h = 1 is due in an hour (3,600,000 ms is one
        // hour).
        val (due, future) = listOf(-1, 1).map { h ->
            Barcode().apply { show_code = "TECH25"; next_attempt = format.format(Date(System.currentTimeMillis() + h * 3_600_000)) }
        }.onEach { dao.writeToDB(it) }
        // One second of slack, because the seconds-resolution format can drop up to 999 ms from a
        // stored time.
        val before = System.currentTimeMillis() - 1000
        // Opening the list is what sets the alarms again.
        next(login)

        // Maps each alarm's barcode id extra to its trigger time; -1 marks an alarm without one,
        // and a repeated id keeps only the last alarm.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .associate { shadowOf(it.operation).savedIntent.getIntExtra("id", -1) to it.triggerAtTime }
        // The due barcode keeps its stored past time as its alarm time.
        assertEquals(format.parse(due.next_attempt)!!.time, alarms[due.id])
        // The future barcode's next_attempt is rewritten in the database, and its alarm follows
        // the rewritten value.
        val moved = dao.loadById(future.id)!!.next_attempt
        assertEquals(format.parse(moved)!!.time, alarms[future.id])
        // The rewritten time falls between just before the list opened and now, so the future
        // attempt is brought forward to the present.
        assertTrue(alarms[future.id]!! in before..System.currentTimeMillis())
    }

    @Test
    fun tappingAShowOpensItsDetail() {
        val activity = signIn()
        loaded(activity)
        // Taps the second row, the medical fair.
        rows(activity)[1].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EventDetailActivity::class.java.name, intent.component!!.className)
        // The event travels as a Serializable extra under the key event.
        assertEquals("MED25", (intent.getSerializableExtra("event") as Event).show_code)
    }
}
