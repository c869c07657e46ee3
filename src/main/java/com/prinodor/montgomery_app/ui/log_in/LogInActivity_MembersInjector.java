/*
 * Fills a LogInActivity's apiResult and presenter fields from two providers. injectMembers hands
 * the inherited field to the base injector's static method, then sets the presenter. A value is
 * taken from each provider on every call.
 */
package com.prinodor.montgomery_app.ui.log_in;

import com.prinodor.montgomery_app.api.ApiResult;
import com.prinodor.montgomery_app.ui.BaseActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LogInActivity_MembersInjector implements MembersInjector<LogInActivity> {
  private final Provider<ApiResult> apiResultProvider;

  private final Provider<LogInContract.Presenter> presenterProvider;

  public LogInActivity_MembersInjector(Provider<ApiResult> apiResultProvider,
      Provider<LogInContract.Presenter> presenterProvider) {
    this.apiResultProvider = apiResultProvider;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<LogInActivity> create(Provider<ApiResult> apiResultProvider,
      Provider<LogInContract.Presenter> presenterProvider) {
    return new LogInActivity_MembersInjector(apiResultProvider, presenterProvider);
  }

  @Override
  public void injectMembers(LogInActivity instance) {
    // The inherited field is set first through the base injector, then the activity's own
    // presenter.
    BaseActivity_MembersInjector.injectApiResult(instance, apiResultProvider.get());
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Static, so other code can set the presenter without an injector instance; no null check.
   */
  public static void injectPresenter(LogInActivity instance, LogInContract.Presenter presenter) {
    instance.presenter = presenter;
  }
}
