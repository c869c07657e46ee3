/*
 * Callback an adapter fires when its last list item is bound.
 */
package com.prinodor.montgomery_app.ui.event_list

interface EventListInteractionalListener {

    fun onLastItemReached()
}
