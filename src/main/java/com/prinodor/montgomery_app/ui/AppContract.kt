/*
 * Generic presenter contract that takes its view through attach, plus an empty view marker.
 */
package com.prinodor.montgomery_app.ui

class AppContract {
    interface Presenter<in T> {
        fun attach(view: T)
    }

    interface View
}
