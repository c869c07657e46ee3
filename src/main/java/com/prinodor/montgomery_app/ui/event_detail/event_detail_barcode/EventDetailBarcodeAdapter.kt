/*
 * Shows a list of Barcode rows in a RecyclerView, each with scanned date, last and next attempt,
 * and a resend button that is swapped for a progress bar while the barcode is loading. Click
 * handling only exists once setInteractionalListener has been called before rows are bound.
 * addItems appends only barcodes not already present and announces the inserted range.
 * setBarcodeList swaps the list without notifying, and getBarcodeList hands out the backing list
 * itself.
 */
package com.prinodor.montgomery_app.ui.event_detail.event_detail_barcode

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prinodor.montgomery_app.model.Barcode
import com.vptarasov.montgomery_app.R

class EventDetailBarcodeAdapter(private var barcodeList: ArrayList<Barcode>) :
    RecyclerView.Adapter<EventDetailBarcodeAdapter.ViewHolderItem>() {

    /**
     * Stays null until setInteractionalListener is called; onBindViewHolder checks it before
     * wiring any clicks.
     */
    private var barcodeListInteractionalListener: BarcodeListInteractionalListener? = null

    override fun getItemCount(): Int {
        return barcodeList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventDetailBarcodeAdapter.ViewHolderItem {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_barcode, parent, false)
        return ViewHolderItem(view)
    }

    override fun onBindViewHolder(holder: ViewHolderItem, position: Int) {
        val barcode = barcodeList[position]
        // The scanned-date and next-attempt views are nullable, so ?. skips them when the layout
        // has no such id.
        holder.barcodeItemScannedDate?.text = barcode.scanned_date
        holder.barcodeItemLastAttempt.text = barcode.last_attempt
        holder.barcodeItemNextAttempt?.text = barcode.next_attempt

        // With no listener, no click handlers are set and visibility is not reset, so a recycled
        // holder keeps its previous state.
        if (barcodeListInteractionalListener != null) {

            if (barcode.loading) {
                holder.barcodeItemResend.visibility = View.GONE
                holder.barcodeItemResendProgress.visibility = View.VISIBLE
            } else {
                holder.barcodeItemResend.visibility = View.VISIBLE
                holder.barcodeItemResendProgress.visibility = View.GONE
            }
            holder.itemView.setOnClickListener {
                if (barcodeListInteractionalListener != null) {
                    barcodeListInteractionalListener!!.onItemClicked(barcode)
                }
            }

            // Shows progress at once on tap; barcode.loading is not changed here, so a later
            // rebind shows the button again unless loading is set elsewhere.
            holder.barcodeItemResend.setOnClickListener {
                barcodeListInteractionalListener!!.onResendButtonClicked(barcode)
                holder.barcodeItemResend.visibility = View.GONE
                holder.barcodeItemResendProgress.visibility = View.VISIBLE
            }
        }

    }

    fun setInteractionalListener(listener: BarcodeListInteractionalListener) {
        this.barcodeListInteractionalListener = listener
    }

    /**
     * Returns the same list the adapter reads, so changes made through it reach the screen only
     * after a notify call.
     */
    fun getBarcodeList(): ArrayList<Barcode> {
        return barcodeList
    }

    /**
     * Replaces the list without any notify call, so the caller must trigger a refresh.
     */
    fun setBarcodeList(barcodeList: ArrayList<Barcode>) {
        this.barcodeList = barcodeList
    }

    /**
     * Uses equals via contains, so duplicates already in the list or repeated in barcodes are
     * skipped; e.g. size 3, adding [a, b] with a present gives size 4 and range (3, 1).
     */
    fun addItems(barcodes: ArrayList<Barcode>) {
        val size = this.barcodeList.size
        for (barcode: Barcode in barcodes) {
            if (!this.barcodeList.contains(barcode))
                this.barcodeList.add(barcode)
        }
        // If nothing was added the count is 0.
        notifyItemRangeInserted(size, this.barcodeList.size - size)
    }

    inner class ViewHolderItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var barcodeItemScannedDate: TextView? = itemView.findViewById(com.prinodor.montgomery.R.id.barcodeItemScannedDate)
        var barcodeItemLastAttempt: TextView = itemView.findViewById(com.prinodor.montgomery.R.id.barcodeItemLastAttempt)
        var barcodeItemNextAttempt: TextView? = itemView.findViewById(com.prinodor.montgomery.R.id.barcodeItemNextAttempt)
        var barcodeItemResend: Button = itemView.findViewById(com.prinodor.montgomery.R.id.barcodeItemResendButton)
        var barcodeItemResendProgress: ProgressBar = itemView.findViewById(com.prinodor.montgomery.R.id.barcodeItemResendProgressBar)
    }
}
