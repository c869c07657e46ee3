package com.prinodor.montgomery_app.utils

/**
 * Posted on the EventBus while a stored barcode is being sent (loading true) and once it is done
 * (loading false); id is the barcode's id.
 */
class WorkUpdateEvent(val id: Int, val loading: Boolean)
