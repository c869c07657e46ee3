package com.prinodor.montgomery_app.utils

interface SwipeControllerActions {
    /**
     * The button revealed on the right of the row at this adapter position was tapped.
     */
    fun onRightClicked(position: Int)
}
