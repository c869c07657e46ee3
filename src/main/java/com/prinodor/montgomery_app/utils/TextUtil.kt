package com.prinodor.montgomery_app.utils

import android.util.Patterns

class TextUtil {
    companion object {
        /**
         * True for a whole e-mail address such as "name@example.com"; an empty text is not one.
         */
        fun isEmailValid(email: CharSequence): Boolean {
            return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }
}
