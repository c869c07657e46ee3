/*
 * Holds the login response fields as strings, each defaulting to empty.
 */
package com.prinodor.montgomery_app.model

data class LoginUser(
    var user: String = "",
    var user_status: String = "",
    var user_id: String = "",
    var id_token: String = "",
    var okta_id: String = ""

)
