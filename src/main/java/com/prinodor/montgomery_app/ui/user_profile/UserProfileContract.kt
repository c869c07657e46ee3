/*
 * Declares the view and presenter pair for the user profile screen. The presenter stores edits to
 * a lead and tells the view which screen, dialog or progress state to show next.
 */
package com.prinodor.montgomery_app.ui.user_profile

import android.content.Context
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.model.Lead
import com.prinodor.montgomery_app.model.UpdateRequestBody
import com.prinodor.montgomery_app.ui.AppContract
import java.sql.SQLException
import java.text.ParseException

class UserProfileContract {
    interface View : AppContract.View {
        fun initView()
        fun setUserProfileInfo(lead: Lead)
        /**
         * After saveChanges has stored an update, the presenter calls this with true.
         */
        fun showEventDetailActivity(didUserDetailChange: Boolean)
        fun finishEditNotes()
        fun showInfoMessage(title: String, message: String)
        fun showProgress()
        fun hideProgress()
        fun showChoiceDialog(action: String, value: String)
        fun startEditNotes(notes: String)
    }

    interface Presenter : AppContract.Presenter<View> {
        /**
         * The presenter's write path formats and parses the next-attempt date, which can throw
         * ParseException; SQLException is declared for the database write.
         */
        @Throws(SQLException::class, ParseException::class)
        fun saveChanges(requestBody: UpdateRequestBody, showCode: String, apiResult: ApiResult, context: Context, lead: Lead)

        fun addNotes(notes: String)

        @Throws(SQLException::class, ParseException::class)
        fun writeBarcodeToDataBase(requestBody: UpdateRequestBody, show_code: String, context: Context, lead: Lead)
    }
}
