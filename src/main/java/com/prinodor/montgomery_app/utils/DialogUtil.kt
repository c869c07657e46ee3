package com.prinodor.montgomery_app.utils

import android.app.AlertDialog
import android.content.Context
import com.vptarasov.montgomery_app.R

class DialogUtil {
    companion object {
        /**
         * Shows the title and message with one OK button that closes the dialog.
         */
        fun showSimpleDialogMessage(context: Context, title: String, message: String) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }
}
