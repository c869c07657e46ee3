/*
 * Supplies activity-level Dagger bindings: the Activity given at construction, a presenter for
 * each screen contract, and an ApiResult. None of the providers is scoped, so every injection
 * point receives a newly constructed presenter or ApiResult.
 */
package com.prinodor.montgomery_app.di.module

import android.app.Activity
import com.prinodor.montgomery_app.api.ApiResult
import com.prinodor.montgomery_app.ui.event_detail.EventDetailPresenter
import com.prinodor.montgomery_app.ui.event_detail.event_detail_lead.EventDetailLeadContract
import com.prinodor.montgomery_app.ui.event_list.EventListContract
import com.prinodor.montgomery_app.ui.event_list.EventListPresenter
import com.prinodor.montgomery_app.ui.log_in.LogInContract
import com.prinodor.montgomery_app.ui.log_in.LogInPresenter
import com.prinodor.montgomery_app.ui.user_profile.UserProfileContract
import com.prinodor.montgomery_app.ui.user_profile.UserProfilePresenter
import dagger.Module
import dagger.Provides

@Module
class ActivityModule(private var activity: Activity) {

    @Provides
    fun provideActivity() = activity

    /**
     * Binds the lead contract's presenter to EventDetailPresenter, so injection sites request
     * EventDetailLeadContract.Presenter.
     */
    @Provides
    fun provideEventDetailPresenter(): EventDetailLeadContract.Presenter = EventDetailPresenter()

    @Provides
    fun provideEventListPresenter(): EventListContract.Presenter = EventListPresenter()

    @Provides
    fun provideLogInPresenter(): LogInContract.Presenter = LogInPresenter()

    @Provides
    fun provideUserPresenter(): UserProfileContract.Presenter = UserProfilePresenter()

    @Provides
    fun provideApiResult(): ApiResult = ApiResult()
}
