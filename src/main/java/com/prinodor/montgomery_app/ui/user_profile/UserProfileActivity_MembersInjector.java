/*
 * Fills a UserProfileActivity's apiResult and presenter fields. injectMembers reuses the base
 * injector's static method for the inherited field, then sets the presenter. Each call takes a
 * value from each of the two providers held here.
 */
package com.prinodor.montgomery_app.ui.user_profile;

import com.prinodor.montgomery_app.api.ApiResult;
import com.prinodor.montgomery_app.ui.BaseActivity_MembersInjector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UserProfileActivity_MembersInjector implements MembersInjector<UserProfileActivity> {
  private final Provider<ApiResult> apiResultProvider;

  private final Provider<UserProfileContract.Presenter> presenterProvider;

  public UserProfileActivity_MembersInjector(Provider<ApiResult> apiResultProvider,
      Provider<UserProfileContract.Presenter> presenterProvider) {
    this.apiResultProvider = apiResultProvider;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<UserProfileActivity> create(Provider<ApiResult> apiResultProvider,
      Provider<UserProfileContract.Presenter> presenterProvider) {
    return new UserProfileActivity_MembersInjector(apiResultProvider, presenterProvider);
  }

  @Override
  public void injectMembers(UserProfileActivity instance) {
    // apiResult is always set before the presenter, and both providers are asked for a value on
    // every call.
    BaseActivity_MembersInjector.injectApiResult(instance, apiResultProvider.get());
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Writes the presenter field directly with no check, so a null presenter from the provider is
   * stored as is.
   */
  public static void injectPresenter(UserProfileActivity instance,
      UserProfileContract.Presenter presenter) {
    instance.presenter = presenter;
  }
}
