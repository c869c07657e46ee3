/*
 * Declares the login screen's presenter–view contract. LogInActivity implements View and calls the
 * Presenter to send credentials, request a password reset, create the auth client, report a
 * pending email and look up a user id. The View side offers progress display, form field access,
 * navigation to the event list, saving the signed-in user and messages.
 */
package com.prinodor.montgomery_app.ui.log_in

import android.content.Context

import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.model.LoginUser
import com.prinodor.montgomery_app.ui.AppContract

class LogInContract {
    interface Presenter : AppContract.Presenter<View> {
        fun sentUserCredentials(username: String, password: String)
        fun sentForgotPassword(email: String, apiResult: ApiResult)
        fun createAuthClient(context: Context)
        fun getUserId(context: Context, userName: String, password: String)
        fun putFreePending(email: String)
    }

    interface View : AppContract.View {
        /**
         * The contract allows null here, while LogInActivity always returns the field text.
         */
        fun getUsernameFromEditText(): String?
        fun getPasswordFromEditText(): String?
        fun showProgress()
        fun hideProgress()
        fun initView()
        fun showPasswordForgotSendingForm()
        fun showEventListActivity()
        fun saveLoggedInUserToPreferencies(loginUser: LoginUser)
        fun showInfoMessage(title: String, message: String)
    }
}
