/*
 * Sets up the process-wide application object. On start it stores itself in a static instance,
 * builds and injects the Dagger component, creates an empty LoginUser, opens the database helper
 * and enqueues a unique background work request. Activities report their starts and stops through
 * increaseRunningActivities and decreaseRunningActivities. When the count goes from 0 to 1,
 * onAppMaximized runs: it uploads pending barcodes for the stored username and, if the session
 * holds tokens and the network is up, refreshes them and saves the new id token in the same
 * preferences file. The helper opened in onCreate is released in onTerminate.
 */
package com.prinodor.montgomery_app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.util.Log

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.di.component.AppComponent
import com.prinodor.montgomery_app.di.component.DaggerAppComponent
import com.prinodor.montgomery_app.model.LoginUser
import com.prinodor.montgomery_app.utils.Constants
import com.prinodor.montgomery_app.utils.MyWorker
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import com.okta.oidc.OIDCConfig
import com.okta.oidc.Okta
import com.okta.oidc.RequestCallback
import com.okta.oidc.Tokens
import com.okta.oidc.clients.AuthClient
import com.okta.oidc.clients.sessions.SessionClient
import com.okta.oidc.storage.SharedPreferenceStorage
import com.okta.oidc.util.AuthorizationException
import com.vptarasov.montgomery_app.R

import java.util.logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class App : Application() {

    companion object {
        /**
         * Set in onCreate and read through App.instance, for example by putFreePending; it is null
         * before onCreate runs.
         */
        var instance : App? = null
            private set
    }

    var authClient: AuthClient? = null

    private lateinit var component: AppComponent
    /**
     * Number of activities currently reported as running; only the steps from 0 to 1 and from 1 to
     * 0 trigger callbacks.
     */
    private var runningActivities = 0
    /**
     * Passed to setRequireHardwareBackedKeyStore and never changed here, so the client is built
     * without requiring a hardware-backed keystore.
     */
    private var hardwareKeystore: Boolean = false

    /**
     * Replaced with a fresh LoginUser on every onCreate; onAppMaximized later writes the refreshed
     * id token into its okta_id.
     */
    lateinit var loginUser: LoginUser

    override fun onCreate() {
        super.onCreate()
        Log.e("== onCreate", "call LoginUser")

        instance = this
        component = DaggerAppComponent.builder().build()
        // Inject needs the component built on the line before; it fills this object's injected
        // members.
        component.inject(this)
        loginUser = LoginUser()
        // Must happen before any onAppMaximized call, because putFreePending takes the helper from
        // HelperFactory.
        HelperFactory.setHelper(applicationContext)
        // Sends the stored barcodes in the background until none is left
        WorkManager.getInstance(this).enqueueUniqueWork("MyWorker", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.from(MyWorker::class.java))
    }

    override fun onTerminate() {
        // Releases the helper set in onCreate before the framework teardown runs.
        HelperFactory.releaseHelper()
        super.onTerminate()
    }

    // to check network connectivity
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // With no active network, activeNetworkInfo is null and the result is false; otherwise the
        // result is the connected state.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    fun increaseRunningActivities() {
        // Example: the first activity start takes the count from 0 to 1 and calls onAppMaximized.
        // A second start takes it from 1 to 2 and does nothing, so switching activities does not
        // re-run it if the new one starts before the old one stops.
        runningActivities++
        if (runningActivities == 1) {
            onAppMaximized()
        }
    }

    fun decreaseRunningActivities() {
        // Only the step from 1 to 0 calls onAppMinimized.
        runningActivities--
        if (runningActivities == 0) {
            onAppMinimized()
        }
    }

    private fun onAppMaximized() {
        Log.e("== onAppMaximized", "")
        val sharedPref: SharedPreferences =
                getSharedPreferences(Constants.PREF_STORAGE_AUTH, Context.MODE_PRIVATE)
        // Reads the username from the same preferences file that the Okta storage uses below.
        var email = sharedPref.getString("username", "")
        if (email == null) {
            Log.d("onAppMaximized", "no username")
        }
        else {
            Log.d("onAppMaximized", "username")
            Log.d("onAppMaximized", email)
            if (email.isEmpty()) {
                // An empty stored name falls back to sample_user, so "" becomes sample_user and
                // putFreePending still runs with it.
                email = "sample_user"
            }
            if (email.isNotEmpty()) {
                Log.d("onAppMaximized", "putFreePending")
                putFreePending(email)
            }
        }

        // если есть refreshToken то получить idToken и сохранить его
        val config = OIDCConfig.Builder()
                .withJsonFile(this, R.raw.config)
                .apply { Constants.DISCOVERY_URI?.let { discoveryUri(it) } }
                .create()
        // A new client is built each time the app comes to the foreground. It uses R.raw.config,
        // adds Constants.DISCOVERY_URI as the discovery URI only when that value is non-null, and
        // keeps its tokens in the PREF_STORAGE_AUTH preferences.
        val client = Okta.AuthBuilder()
                .withConfig(config)
                .withContext(this)
                .withStorage(SharedPreferenceStorage(this, Constants.PREF_STORAGE_AUTH))
                .setRequireHardwareBackedKeyStore(hardwareKeystore)
                .create()
        // This block only decides whether to go on. An AuthorizationException while reading the
        // tokens of an authenticated session, or any other exception here, ends the method before
        // the refresh; an expired access token is only logged.
        try {
            val sessionClient: SessionClient = client.getSessionClient();
            if (sessionClient.isAuthenticated) {
                // your app can now make authenticated calls
                try {
                    val tokens = sessionClient.getTokens()
                    if (tokens.isAccessTokenExpired) {
                        // access_token took too long expired between app activity
                        Log.d("onAppMaximized", "access_token expired")
                    }
                }
                catch(e: AuthorizationException) {
                    Log.d("onAppMaximized", "access_token error")
                    return
                }
            }
        }
        catch (e: Exception) {
            Log.d("onAppMaximized", "sessionClient error " + e)
            return
        }
        // The tokens are read again outside the try block, so a throw here is not caught in this
        // method.
        val tokens: Tokens? = client.getSessionClient().getTokens()
        if (tokens != null) {
            try {
                // Offline, no refresh is attempted and the stored tokens stay as they are.
                if (isNetworkAvailable()) {
                    val sessionClient = client.getSessionClient()
                    // The refresh is asynchronous: onAppMaximized returns before the callback, so
                    // okta_id and the saved id token change later.
                    sessionClient.refreshToken(object : RequestCallback<Tokens, AuthorizationException> {
                        override fun onSuccess(result: Tokens) {
                            loginUser.okta_id = "${result.getIdToken()}";
                            val editor: SharedPreferences.Editor = sharedPref.edit()
                            // An empty token is not written, which keeps any earlier saved id
                            // token; commit still runs.
                            if (loginUser.okta_id != "") {
                                editor.putString(getString(R.string.id_token), loginUser.okta_id)
                                Log.d("id_token", "onAppMaximized loginUser.okta_id saved")
                            }
                            editor.commit()
                            Log.e("onAppMaximized", "idToken refreshed")
                        }

                        override fun onError(error: String, exception: AuthorizationException) {
                            Log.e("onAppMaximized", "onAppMaximized error " + error) // token refresh failed
                        }
                    })
                }
            }
            catch(e: Exception) {
                // Catches only exceptions raised while starting the refresh; errors reported later
                // arrive in onError.
                Log.e("onAppMaximized", "onAppMaximized exception " + e)
            }
        }
    }

    private fun onAppMinimized() {
        // Runs when the running count falls to 0 and only logs.
        Log.e("onAppMinimized", "")
    }

    private fun putFreePending(email: String) {
        // Nothing is sent for an empty email or when offline, and the barcodes stay stored.
        if (email.isNotEmpty()) {
            if (App.instance?.isNetworkAvailable() == true) {
                Log.d("putFreePending", "network: " + email)
                val helper = HelperFactory.getHelper()
                // The !! throws here if the helper or its DAO is null, and this call is not inside
                // a catch.
                val barcodeList = helper?.getBarcodeDao()?.loadAll()!!
                if (barcodeList.isNotEmpty()) {
                    Log.d("putFreePending:barcodeList.size", barcodeList.size.toString() )
                    for (barcode in barcodeList) {
                        val updateRequestBody = barcode.updateRequestBody
                        val apiResult = ApiResult()
                        // One coroutine per barcode on the main dispatcher. Failures inside
                        // it, such as a null body, a failed request or malformed JSON, are
                        // caught there and only skip that barcode.
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                val freeRslt = apiResult.putFreeScans(email, updateRequestBody!!)
                                val jObject = JSONObject(freeRslt.result)
                                // getString throws if the status or message key is missing, and
                                // the catch below turns that into a warning.
                                val status = jObject.getString("status")
                                val message = jObject.getString("message")
                                Log.d("putFreePending", status)
                                Log.d("putFreePending", message)
                            } catch (e: Exception) {
                                Logger.getLogger(LogInActivity::class.java.getName()).warning("Exception in putFreePending() " + e.localizedMessage)
                            }
                        }
                    }
                }
            }
            else {
                Log.d("putFreePending", "no network")
            }
        }
    }
}
