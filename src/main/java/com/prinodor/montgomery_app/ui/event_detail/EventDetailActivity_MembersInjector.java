/*
 * Fills an EventDetailActivity's fields from two providers. injectMembers first sets the inherited
 * apiResult through the base injector's static method, then sets the presenter. A value is taken
 * from each provider on every call, so how long those values live depends on the provider.
 */
package com.prinodor.montgomery_app.ui.event_detail;

import com.prinodor.montgomery_app.api.ApiResult;
import com.prinodor.montgomery_app.ui.BaseActivity_MembersInjector;
import com.prinodor.montgomery_app.ui.event_detail.event_detail_lead.EventDetailLeadContract;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EventDetailActivity_MembersInjector implements MembersInjector<EventDetailActivity> {
  private final Provider<ApiResult> apiResultProvider;

  private final Provider<EventDetailLeadContract.Presenter> presenterProvider;

  public EventDetailActivity_MembersInjector(Provider<ApiResult> apiResultProvider,
      Provider<EventDetailLeadContract.Presenter> presenterProvider) {
    this.apiResultProvider = apiResultProvider;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<EventDetailActivity> create(Provider<ApiResult> apiResultProvider,
      Provider<EventDetailLeadContract.Presenter> presenterProvider) {
    return new EventDetailActivity_MembersInjector(apiResultProvider, presenterProvider);
  }

  @Override
  public void injectMembers(EventDetailActivity instance) {
    // Both fields are set on every call, and apiResult is always set before the presenter.
    BaseActivity_MembersInjector.injectApiResult(instance, apiResultProvider.get());
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Static so the field can be set without building an injector; it assigns with no null check.
   */
  public static void injectPresenter(EventDetailActivity instance,
      EventDetailLeadContract.Presenter presenter) {
    instance.presenter = presenter;
  }
}
