/*
 * Pairs a view that can refresh its barcode adapter with a presenter adding nothing to
 * AppContract.
 */
package com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode

import com.prinodor.montgomery_app.ui.AppContract

class EventDetailBarcodeContract {

    interface View : AppContract.View{
        fun notifyChangesBarcodeAdapter()
    }

    interface Presenter : AppContract.Presenter<View>{ }

}
