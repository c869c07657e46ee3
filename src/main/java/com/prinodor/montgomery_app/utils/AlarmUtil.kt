/*
 * Schedules a broadcast to MyWorkAlarm at a Barcode's next_attempt time. The barcode id is both an
 * intent extra and the PendingIntent request code. So a repeat call for the same id cancels the
 * earlier pending alarm and sets a new one.
 */
package com.prinodor.montgomery_app.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.prinodor.montgomery_app.model.Barcode
import java.text.ParseException
import java.text.SimpleDateFormat

class AlarmUtil {
    companion object {

        @Throws(ParseException::class)
        fun sendIntent(context: Context, barcode: Barcode) {
            val intent = Intent(context, MyWorkAlarm::class.java)
            intent.action = "com.appdev.montgomery_app.alarm"
            intent.putExtra("id", barcode.id)
            val format = SimpleDateFormat(Constants.DATE_FORMAT)

            // A string not matching DATE_FORMAT throws ParseException to the caller.
            val date = format.parse(barcode.next_attempt)
            val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // FLAG_CANCEL_CURRENT drops any matching existing PendingIntent before creating this
            // one.
            val flags = PendingIntent.FLAG_CANCEL_CURRENT

            val intentAlarm = PendingIntent.getBroadcast(context, barcode.id, intent, flags)

            if (intentAlarm != null) {
                alarmManager.cancel(intentAlarm)
            }
            try {
                // RTC uses wall-clock time without waking the device; any exception is printed and
                // swallowed.
                alarmManager[AlarmManager.RTC, date.time] = intentAlarm
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
