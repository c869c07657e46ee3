package com.prinodor.montgomery_app.database

import android.content.Context
import com.j256.ormlite.android.apptools.OpenHelperManager

object HelperFactory {

    var helper : DataBaseHelper? = null
        private set

    /**
     * The same helper, for the callers that ask for it as a function.
     */
    @JvmName("currentHelper")
    fun getHelper(): DataBaseHelper? = helper

    /**
     * OpenHelperManager counts each getHelper call, so call releaseHelper once per setHelper.
     */
    fun setHelper(context: Context){
        helper = OpenHelperManager.getHelper(context, DataBaseHelper::class.java)
    }

    fun releaseHelper(){
        OpenHelperManager.releaseHelper()
        helper = null
    }
}
