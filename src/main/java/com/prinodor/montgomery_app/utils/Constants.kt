package com.prinodor.montgomery_app.utils

class Constants {
    companion object {
        const val PREF_STORAGE_AUTH = "auth_client"
        const val ALTER_STORAGE_AUTH = "alter_client"
        const val CAMERA_REQUEST_CODE = 123


        /**
         * In minutes, added to the time of a send that failed to get next_attempt.
         */
        const val ADDED_TIME = 10
        /**
         * In seconds, added to the scan time to get next_attempt.
         */
        const val ADDED_TIME_FOR_NOTES = 1

        const val START_DEFAULT = 0
        const val NUM_PAGES = 2
        const val TOKEN_ERROR = "HTTP 400"
        const val UNAUTHORIZED_ERROR = "HTTP 401 UNAUTHORIZED"

        //backend; a run on another host points these at its own services
        var BASE_URL = "https://api.backend.example:6001/"
        var ORG_URL = "https://auth-org.example"
        /**
         * Replaces the raw configs' discovery_uri when set.
         */
        var DISCOVERY_URI: String? = null

        // point of contact
        const val SEND_EMAIL = "Send Email"
        const val DIAL_PHONE = "Dial phone"
        const val DIAL_MOBILE = "Dial mobile"

        /**
         * Unpadded month, padded day, 24-hour clock, second resolution; changing it breaks parsing
         * of stored next_attempt strings.
         */
        const val DATE_FORMAT = "yyyy/M/dd HH:mm:ss"
    }
}
