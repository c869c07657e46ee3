/*
 * Dagger component that fills the injected fields of four activities and of ApiResult from
 * ActivityModule's bindings. It needs an ActivityModule instance, because that module takes an
 * Activity in its constructor.
 */
package com.prinodor.montgomery_app.di.component

import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.di.module.ActivityModule
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity
import com.prinodor.montgomery_app.ui.event_list.EventListActivity
import com.prinodor.montgomery_app.ui.log_in.LogInActivity
import com.prinodor.montgomery_app.ui.user_profile.UserProfileActivity
import dagger.Component

@Component(modules = [ActivityModule::class])
interface ActivityComponent {
    fun inject(instance: EventDetailActivity)
    fun inject(instance: EventListActivity)
    fun inject(instance: LogInActivity)
    fun inject(instance: UserProfileActivity)
    fun inject(instance: ApiResult)
}
