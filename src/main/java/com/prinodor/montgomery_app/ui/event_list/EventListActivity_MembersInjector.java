/*
 * Fills an EventListActivity's apiResult and presenter fields. injectMembers passes the inherited
 * field to the base injector's static method first, then sets the presenter. Each call takes a
 * value from each of the two providers held here.
 */
package com.prinodor.montgomery_app.ui.event_list;

import com.prinodor.montgomery_app.api.ApiResult;
import com.prinodor.montgomery_app.ui.BaseActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EventListActivity_MembersInjector implements MembersInjector<EventListActivity> {
  private final Provider<ApiResult> apiResultProvider;

  private final Provider<EventListContract.Presenter> presenterProvider;

  public EventListActivity_MembersInjector(Provider<ApiResult> apiResultProvider,
      Provider<EventListContract.Presenter> presenterProvider) {
    this.apiResultProvider = apiResultProvider;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<EventListActivity> create(Provider<ApiResult> apiResultProvider,
      Provider<EventListContract.Presenter> presenterProvider) {
    return new EventListActivity_MembersInjector(apiResultProvider, presenterProvider);
  }

  @Override
  public void injectMembers(EventListActivity instance) {
    // The base field comes first, then the presenter, so both are set once this method returns.
    BaseActivity_MembersInjector.injectApiResult(instance, apiResultProvider.get());
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Assigns the presenter directly, with no null check, so it can also be called on its own.
   */
  public static void injectPresenter(EventListActivity instance,
      EventListContract.Presenter presenter) {
    instance.presenter = presenter;
  }
}
