/*
 * Fetches the event list and sends logout requests through the supplied ApiResult, doing the
 * network and database work on the IO dispatcher inside viewModelScope. loadEvents parses the
 * response's "shows" array into Event objects with Gson, trims suffixes from each show code,
 * clears the event table and then stores each event. It hands the same list to the view on the
 * main thread. Any exception is logged as a warning and the loading text is hidden; an
 * unauthorized error in loadEvents also shows a session-expired message.
 */
package com.prinodor.montgomery_app.ui.event_list

import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.model.Event
import com.prinodor.montgomery_app.ui.BasePresenter
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import com.prinodor.montgomery_app.utils.Constants
import com.vptarasov.montgomery_app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EventListPresenter : BasePresenter<EventListContract.View>(), EventListContract.Presenter {

    /**
     * Builds the client identifier passed to getEvents; for example, manufacturer "Acme", model
     * "X1", release "11" and SDK 30 give "dev=Acme+X1,os=11(30),app=1.1.15", while model "Acme X1"
     * gives "dev=Acme X1,...".
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER.toString()
        val model = Build.MODEL.toString()
        var sdk = Build.VERSION.RELEASE.toString()
        val apkVersion = "1.1.15"
        sdk += "(" + Build.VERSION.SDK_INT.toString() + ")"
        return if (model.startsWith(manufacturer)) {
            "dev=$model,os=$sdk,app=$apkVersion"
        } else {
            "dev=$manufacturer+$model,os=$sdk,app=$apkVersion"
        }
    }

    override fun loadEvents(apiResult: ApiResult) {

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {

                    val resultForEvents = apiResult.getEvents(getDeviceName())

                    var countOfEvents = 0
                    val listOfEvents = ArrayList<Event>()
                    val gson = Gson()
                    // The response body must be a JSON object with a "shows" array, otherwise a
                    // JSONException goes to the catch block.
                    val eventObject = JSONObject(resultForEvents.result)
                    val eventJsonArray = eventObject.getJSONArray("shows")
                    // The table is emptied before parsing, so an exception on any element leaves
                    // only the events written before it.
                    HelperFactory.helper!!.clearEventTable()
                    while (countOfEvents < eventJsonArray.length()) {
                        Log.d(
                            "loadEvents",
                            "event is " + eventJsonArray[countOfEvents].toString()
                        )
                        // Each array element is re-serialized to a string and mapped onto Event by
                        // Gson.
                        val event =
                            gson.fromJson<Event>(eventJsonArray[countOfEvents].toString(), Event::class.java)
                        // Strip the VAT / ECV suffixes from the show code
                        if (event.show_code.contains("vat")) {
                            // A code containing "vat" skips the ecv branch, so "abc-svat" becomes
                            // "abc".
                            event.show_code = event.show_code.replace("-svat", "")
                        } else if (event.show_code.contains("ecv")) {
                            // "abc-ecv" and "abc-necv" both become "abc"; "-ecv" does not match
                            // inside "-necv", so the order of the two replacements does not
                            // matter.
                            event.show_code =
                                event.show_code.replace("-ecv", "").replace("-necv", "")
                        }
                        listOfEvents.add(event)
                        // Each event is saved as soon as it is parsed, so the database and
                        // listOfEvents hold the same events in the same order.
                        HelperFactory.helper!!.getEventsDao().writeToDB(event)
                        countOfEvents++
                    }
                    // View calls are switched to the main thread; if the view is detached, the
                    // null-safe calls skip them.
                    withContext(Dispatchers.Main) {
                        view?.hideLoadingText()
                        view?.setEventList(listOfEvents)
                        view?.initAdapter(listOfEvents)
                    }
                } catch (ex: Exception) {
                    java.util.logging.Logger.getLogger(LogInActivity::class.java.getName())
                        .warning("Exception in loadEvents() " + ex.localizedMessage)
                    // The session-expired dialog appears only when the exception message equals
                    // this constant exactly.
                    if (ex.localizedMessage == Constants.UNAUTHORIZED_ERROR) {
                        withContext(Dispatchers.Main) {
                            view?.apply {
                                showInfoMessage(
                                    App.instance?.resources?.getString(R.string.error).toString(),
                                    App.instance?.resources?.getString(R.string.session_expired)
                                        .toString()
                                )
                            }
                        }
                        java.util.logging.Logger.getLogger(LogInActivity::class.java.getName())
                            .warning("Exception in loadEvents() repeatedly " + ex.localizedMessage)
                    }
                    // The loading text is hidden in every failure case, after the unauthorized
                    // dialog when there is one.
                    withContext(Dispatchers.Main) {
                        view?.hideLoadingText()
                    }
                }
            }
        }
    }

    override fun sentLogOut(apiResult: ApiResult) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val resultForLoggedOut = apiResult.getLogout()
                    // A response without a "status" string throws and is handled by the catch
                    // block below.
                    val loggedOutStatus = JSONObject(resultForLoggedOut.result)
                        .getString("status")
                    if (loggedOutStatus == "ok") {
                        Log.d("sentLogOut", "sentLogOut is $loggedOutStatus")
                    } else {
                        Log.d("sentLogOut", "sentLogOut is $loggedOutStatus")
                    }
                    // The loading text is hidden whatever status the server returns.
                    withContext(Dispatchers.Main) {
                        view?.hideLoadingText()
                    }
                } catch (ex: Exception) {
                    java.util.logging.Logger.getLogger(LogInActivity::class.java.getName())
                        .warning("Exception in sentLogOut() " + ex.cause)
                    withContext(Dispatchers.Main) {
                        view?.hideLoadingText()
                    }
                }
            }
        }
    }
}
