/*
 * Signs a user in through Okta in two passes with the same username and password, uploads locally
 * stored barcode scans, and asks the server to reset a forgotten password. createAuthClient must
 * run first, because it builds the clients that sentUserCredentials uses. sentUserCredentials
 * turns the credentials into a session token on the IO dispatcher and exchanges it for tokens. On
 * success it chains into getUserId, which repeats both steps with a second client to fetch the
 * profile. Each outcome is reported back through the view, with progress shown and hidden around
 * the network work.
 */
package com.prinodor.montgomery_app.ui.log_in

import android.content.Context
import android.util.Log
import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.database.HelperFactory
import com.prinodor.montgomery_app.ui.BasePresenter
import com.okta.authn.sdk.client.AuthenticationClient
import com.okta.authn.sdk.client.AuthenticationClients
import com.okta.oidc.OIDCConfig
import com.okta.oidc.Okta
import com.okta.oidc.RequestCallback
import com.okta.oidc.net.response.UserInfo
import com.okta.oidc.results.Result
import com.okta.oidc.storage.SharedPreferenceStorage
import com.okta.oidc.util.AuthorizationException
import com.prinodor.montgomery_app.model.LoginUser
import com.prinodor.montgomery_app.utils.Constants
import com.vptarasov.montgomery_app.R
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Login flow in two sign-ins with the same credentials: the first stores the ID token as okta_id,
 * the second reads the profile "sub" as user_id. Bracketed numbers [1] to [7] in error titles tell
 * which step failed.
 */
class LogInPresenter : BasePresenter<LogInContract.View>(), LogInContract.Presenter {

    /**
     * Assigned only in createAuthClient; reading it earlier throws inside sentUserCredentials' try
     * block, which catches it and shows error [2].
     */
    lateinit var authenticationClient : AuthenticationClient
    /**
     * Passed to both client builders so the primary and alternate sessions share the same keystore
     * requirement.
     */
    private var hardwareKeystore: Boolean = false

    override fun createAuthClient(context: Context) {
        // The discovery URI from Constants overrides the one in the JSON config only when it is
        // non-null.
        val oidcConfig = OIDCConfig.Builder().withJsonFile(context, R.raw.config)
            .apply { Constants.DISCOVERY_URI?.let { discoveryUri(it) } }.create()
        // Tokens for this client persist under PREF_STORAGE_AUTH. getUserId uses ALTER_STORAGE_AUTH, so
        // the two sessions never overwrite each other.
        App.instance?.authClient = Okta.AuthBuilder()
            .withConfig(oidcConfig)
            .withContext(context)
            .withStorage(SharedPreferenceStorage(context, Constants.PREF_STORAGE_AUTH))
            .setRequireHardwareBackedKeyStore(hardwareKeystore)
            .create()
        // This client checks the username and password and returns the session token that signIn
        // later exchanges for OIDC tokens.
        authenticationClient = AuthenticationClients.builder().setOrgUrl(Constants.ORG_URL).build()
    }
    override fun putFreePending(email: String) {
        // An empty email skips everything, including the network check and the log lines.
        if(email.isNotEmpty()) {
            if (App.instance?.isNetworkAvailable() == true) {
                Log.d("putFreePending", "network: $email")
                var barcodeList = HelperFactory.helper?.getBarcodeDao()?.loadAll()
                // An empty barcode table launches no coroutine at all.
                if(barcodeList!!.isNotEmpty()) {
                    Log.d("putFreePending:barcodeList.size", "${barcodeList!!.size}")
                    viewModelScope.launch {
                        withContext(Dispatchers.IO) {
                            // Each stored barcode is sent on its own; a failure only skips that barcode
                            barcodeList!!.forEach {barcode ->
                                try {
                                    // The body stored with the barcode is sent as is; the parsed
                                    // status and message below are only logged, so barcodes stay
                                    // in the table whatever the server answers.
                                    val requestBody = barcode.updateRequestBody
                                    val result : ApiResult.Result = ApiResult().putFreeScans(email, requestBody!!)
                                    val jsonObject = JSONObject(result.result)
                                    val success = jsonObject.getString("status")
                                    val message = jsonObject.getString("message")
                                    Log.d("putFreePending", success)
                                    Log.d("putFreePending", message)
                                 }catch (e : Exception) {
                                    Logger.getLogger(LogInActivity::class.java.name)
                                        .warning("Exception in putFreePending() " + e.getLocalizedMessage())
                                }
                            }
                        }
                    }
                }
            } else {
                Log.d("putFreePending", "no network")
            }
        }
    }
    override fun sentUserCredentials(username: String, password: String) {
        // Progress is hidden in each error branch, but the success path hands off to getUserId
        // instead of hiding it here.
        view?.showProgress()
        viewModelScope.launch {
        try {
            val authenticationResponse = withContext(Dispatchers.IO) {
                // The last two arguments are passed as null; the call blocks, hence the IO
                // dispatcher, and any exception it throws lands in the catch below as error [2].
                authenticationClient.authenticate(username, password.toCharArray(), null, null
                )
            }
            // A null response ends the flow silently with no message shown.
            if (authenticationResponse != null) {
                App.instance?.authClient?.signIn(
                    authenticationResponse.sessionToken, null,
                    object : RequestCallback<Result, AuthorizationException> {
                        override fun onSuccess(result: Result) {
                            val sessionClient = App.instance?.authClient?.sessionClient
                            val idToken = sessionClient?.tokens?.idToken
                            // The in-memory user gets okta_id only if it already exists; the
                            // preferences save below carries the token either way.
                            if(App.instance?.loginUser != null) {
                               App.instance?.loginUser!!.okta_id = idToken.toString()
                            }
                            // getUserId only launches a coroutine and returns, so the okta_id save
                            // on the next line runs before the second sign-in finishes.
                            getUserId(App.instance!!.applicationContext, username, password)
                            view?.saveLoggedInUserToPreferencies(LoginUser(okta_id = idToken.toString()))
                        }
                        // Reached when exchanging the session token fails, which shows error [1].
                        override fun onError(error: String?, exception: AuthorizationException?) {
                            Logger.getLogger(LogInActivity::class.java.name)
                                .warning("Exception in sentUserCredentials() " + error)
                            view?.showInfoMessage(
                                "${App.instance?.getString(R.string.error)}[1]",
                                App.instance?.getString(R.string.authenticate_failed).toString()
                            )
                            view?.hideProgress()
                        }
                    }
                )
            }
        } catch (e : Exception) {
            Logger.getLogger(LogInActivity::class.java.name).warning("Exception in sentUserCredentials() " +e.getLocalizedMessage())
            view?.hideProgress()
            view?.showInfoMessage("${App.instance?.getString(R.string.error)}[2]",
                App.instance?.getString(R.string.authenticate_failed).toString())
        }
        }
    }
    // Signs in through a separate client to read the user id from the user profile
    override fun getUserId(context: Context, userName: String, password: String) {
        // Builds a fresh OIDC client from alter_config on every call, separate from the App-wide
        // one created in createAuthClient.
        val oidcConfig = OIDCConfig.Builder().withJsonFile(
            context,
            R.raw.alter_config
        ).apply { Constants.DISCOVERY_URI?.let { discoveryUri(it) } }.create()
        val alterAuthClient = Okta.AuthBuilder()
            .withConfig(oidcConfig)
            .withContext(context)
            .withStorage(SharedPreferenceStorage(context, Constants.ALTER_STORAGE_AUTH))
            .setRequireHardwareBackedKeyStore(hardwareKeystore)
            .create()

        // A separate credentials client is built here as well, so this method does not depend on
        // authenticationClient being initialised.
        val alterAuthLoginClient = AuthenticationClients.builder().setOrgUrl(Constants.ORG_URL).build()
        viewModelScope.launch {
            try {

                // The same credentials are authenticated a second time, because each OIDC client
                // needs its own session token.
                val authenticationResponse = withContext(Dispatchers.IO) {
                    alterAuthLoginClient.authenticate(
                        userName, password.toCharArray(), null, null
                    )
                }
                if (authenticationResponse != null) {
                    alterAuthClient.signIn(
                        authenticationResponse.sessionToken, null,
                        object : RequestCallback<Result, AuthorizationException> {
                            override fun onSuccess(result: Result) {
                                val sessionClient = alterAuthClient.sessionClient
                                sessionClient?.getUserProfile(object :
                                    RequestCallback<UserInfo, AuthorizationException> {
                                    override fun onSuccess(result: UserInfo) {
                                        // The "sub" claim of the profile is the value stored as
                                        // user_id.
                                        val userId = result["sub"]
                                        // The next screen is opened before user_id is stored in
                                        // memory and preferences, so both writes follow the
                                        // navigation call.
                                        view?.showEventListActivity()
                                        App.instance?.loginUser?.user_id = userId.toString()
                                        // This save carries only user_id, just as the earlier one
                                        // carried only okta_id, so each call stores one field of
                                        // LoginUser.
                                        view?.saveLoggedInUserToPreferencies(LoginUser(user_id = userId.toString()))
                                    }

                                    // Profile fetch failure shows error [7]; sign-in failure below
                                    // shows [3], and an exception from the second authenticate
                                    // call shows [4].
                                    override fun onError(
                                        error: String,
                                        exception: AuthorizationException
                                    ) {
                                        Logger.getLogger(LogInActivity::class.java.name)
                                            .warning("Exception in getUserProfile() " + exception)
                                        view?.hideProgress()
                                        view?.showInfoMessage(
                                            "${App.instance?.getString(R.string.error)}[7]",
                                            App.instance?.getString(R.string.authenticate_failed).toString()
                                        )
                                    }
                                })
                            }

                            override fun onError(error: String?, exception: AuthorizationException?) {
                                Logger.getLogger(LogInActivity::class.java.name)
                                    .warning("Exception in sentUserCredentials() " + error)
                                view?.hideProgress()
                                view?.showInfoMessage(
                                    "${App.instance?.getString(R.string.error)}[3]",
                                    App.instance?.getString(R.string.authenticate_failed).toString()
                                )
                            }
                        }
                    )
                }
            } catch (e : Exception) {
                Logger.getLogger(LogInActivity::class.java.name).warning("Exception in sentUserCredentials() " +e.getLocalizedMessage())
                view?.hideProgress()
                view?.showInfoMessage("${App.instance?.getString(R.string.error)}[4]",
                    App.instance?.getString(R.string.authenticate_failed).toString())
            }
        }
    }
    /**
     * The apiResult caller supplies the client, unlike putFreePending, which creates its own
     * ApiResult.
     */
    override fun sentForgotPassword(email: String, apiResult : ApiResult) {
        view?.showProgress()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // The request runs on the IO dispatcher, and every view call is switched back
                    // to the main dispatcher.
                    val result: ApiResult.Result = apiResult.getForgotPassword(email)
                    // A body without a status or message key makes getString throw JSONException,
                    // which is caught below and shown as error [6].
                    val jsonObject = JSONObject(result.result)
                    val success = jsonObject.getString("status")
                    val message = jsonObject.getString("message")
                    Log.d("sentForgotPassword", message)
                    withContext(Dispatchers.Main) {
                        // Only the exact status "ok" counts as success; for example
                        // {"status":"fail","message":"Unknown email"} shows the error title with
                        // [5] and the server's message.
                        if (success == "ok") {
                            view?.showInfoMessage(
                                "${App.instance?.getString(R.string.forgotPasswordTitle)}",
                                message
                            )
                        } else {
                            view?.showInfoMessage(
                                "${App.instance?.getString(R.string.error)}[5]",
                                message
                            )
                        }
                        // Progress is hidden after either message, so both outcomes of a parsed
                        // reply end the same way.
                        view?.hideProgress()
                    }
                } catch (e: Exception) {
                    Logger.getLogger(LogInActivity::class.java.name)
                        .warning("Exception in sentForgotPassword() " + e.getLocalizedMessage())
                    // Errors before or during parsing show a fixed local message instead of any
                    // text from the server.
                    withContext(Dispatchers.Main) {
                        view?.showInfoMessage(
                            "${App.instance?.getString(R.string.error)}[6]",
                            App.instance?.getString(R.string.showPasswordForgotErrorMessage)
                                .toString()
                        )
                        view?.hideProgress()
                    }
                }
            }
        }
    }
}
