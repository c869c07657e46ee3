/*
 * Binds a list of Event objects into RecyclerView rows inflated from item_event, filling the text
 * fields and loading each logo with Picasso. The adapter itself is the click listener: when a view
 * listener is set, each bound row stores its Event in the view tag, and onClick reads the tag back
 * and forwards that Event. Binding the final position tells the interactional listener, so the
 * caller can react to the end of the list. Both listeners are optional and only affect rows bound
 * after they are set.
 */
package com.prinodor.montgomery_app.ui.event_list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prinodor.montgomery_app.model.Event
import com.squareup.picasso.Picasso
import com.vptarasov.montgomery_app.R

import java.util.ArrayList

public class EventListAdapter(
    private val eventList: ArrayList<Event>
) : RecyclerView.Adapter<EventListAdapter.ViewHolderItem>(), View.OnClickListener {
    private var listener: EventListContract.View? = null
    private var eventListInteractionalListener: EventListInteractionalListener? = null

    override fun getItemCount(): Int {
        return eventList.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): EventListAdapter.ViewHolderItem {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false)
        return ViewHolderItem(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolderItem,
        position: Int
    ) {
        val event: Event = eventList.get(position)
        holder.eventItemTitle?.setText(event.show_name)
        holder.eventItemStart?.setText(event.show_start)
        holder.eventItemEnd?.setText(event.show_end)
        holder.eventItemScanCode?.setText(event.show_code)
        // Picasso loads the logo asynchronously into the ImageView, so the image may appear after
        // the text fields are filled.
        Picasso.get().load(event.show_logo).into(holder.eventItemLogo)
        // Rows bound before setListener is called get no tag or click handler until they are bound
        // again.
        if (listener != null) {
            holder.itemView.tag = event
            holder.itemView.setOnClickListener(this)
        }
        // Notify when the last item of the list is bound
        if (position == eventList.size - 1) {
            // This fires each time the last row is bound again, for example after scrolling away
            // and back, not only once.
            if (eventListInteractionalListener != null) {
                eventListInteractionalListener!!.onLastItemReached()
            }
        }
    }

    fun setListener(listener: EventListContract.View) {
        this.listener = listener
    }

    fun setInteractionalListener(listener: EventListInteractionalListener) {
        eventListInteractionalListener = listener
    }

    /**
     * Expects the Event tag set in onBindViewHolder, which is only set while a view listener
     * exists.
     */
    override fun onClick(view: View) {
        val event: Event = view.tag as Event
        if (listener != null) listener!!.onItemClick(event)
    }

    /**
     * Looks up the row views once per holder so binding does not repeat findViewById; a field
     * stays null if the layout lacks that id.
     */
    public inner class ViewHolderItem(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var eventItemLogo: ImageView?
        var eventItemTitle: TextView?
        var eventItemStart: TextView?
        var eventItemEnd: TextView?
        var eventItemScanCode: TextView?

        init {
            eventItemLogo = itemView.findViewById(com.prinodor.montgomery.R.id.eventItemLogo)
            eventItemTitle = itemView.findViewById(com.prinodor.montgomery.R.id.eventItemTitle)
            eventItemStart = itemView.findViewById(com.prinodor.montgomery.R.id.eventItemStart)
            eventItemEnd = itemView.findViewById(com.prinodor.montgomery.R.id.eventItemEnd)
            eventItemScanCode = itemView.findViewById(com.prinodor.montgomery.R.id.eventItemScanCode)
        }

    }
}
