/*
 * Base activity that asks the App instance to increase its running-activity count on start and
 * decrease it on stop. Nothing is called when App.instance is null.
 */
package com.prinodor.montgomery_app.ui

import androidx.appcompat.app.AppCompatActivity

import com.prinodor.montgomery_app.App
import com.prinodor.montgomery_app.api.ApiResult

import javax.inject.Inject

abstract class BaseActivity : AppCompatActivity() {
    /**
     * The field is lateinit, so reading it before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var apiResult: ApiResult

    override fun onStart() {
        super.onStart()
        App.instance?.increaseRunningActivities()
    }

    override fun onStop() {
        super.onStop()
        App.instance?.decreaseRunningActivities()
    }
}
