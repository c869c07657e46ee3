/*
 * Declares callbacks for clicks and resend taps on a barcode, plus hooks to delete from or refresh
 * the adapter.
 */
package com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode

import com.prinodor.montgomery_app.model.Barcode

interface BarcodeListInteractionalListener {
    fun onItemClicked(barcode: Barcode)
    fun onResendButtonClicked(barcode: Barcode)
    fun notifyDeleteBarcodeAdapter(barcode: Barcode)
    fun notifyChangesBarcodeAdapter()
}
