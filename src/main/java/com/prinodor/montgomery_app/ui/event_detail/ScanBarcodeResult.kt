/*
 * Passes a parsed lead list and its JSON response unchanged to the presenter's
 * startAdapterIfSuccess.
 */
package com.prinodor.montgomery_app.ui.event_detail

import com.prinodor.montgomery_app.model.Lead

import java.util.ArrayList

import org.json.JSONObject

internal fun scanBarcodeResult(presenter: EventDetailPresenter, jsObject: JSONObject, userList: ArrayList<Lead>, showCode: String) {
    presenter.startAdapterIfSuccess(jsObject, userList,showCode)
}
