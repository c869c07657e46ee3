/*
 * Barcode capture screen that increments App's running-activity count on start and decrements it
 * on stop.
 */
package com.prinodor.montgomery_app.ui.event_detail

import com.journeyapps.barcodescanner.CaptureActivity
import com.prinodor.montgomery_app.App

class EventDetailBarCodeCaptureActivity: CaptureActivity() {


    override fun onStart() {
        super.onStart()
        App.instance?.increaseRunningActivities()
    }

    override fun onStop() {
        super.onStop()
        App.instance?.decreaseRunningActivities()
    }
}
