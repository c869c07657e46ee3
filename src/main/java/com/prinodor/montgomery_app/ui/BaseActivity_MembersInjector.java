/*
 * Fills the apiResult field of a BaseActivity. injectMembers pulls a value from the provider held
 * here on each call, and the static injectApiResult is also used by the subclass injectors to set
 * this field.
 */
package com.prinodor.montgomery_app.ui;

import com.prinodor.montgomery_app.api.ApiResult;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<ApiResult> apiResultProvider;

  public BaseActivity_MembersInjector(Provider<ApiResult> apiResultProvider) {
    this.apiResultProvider = apiResultProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<ApiResult> apiResultProvider) {
    return new BaseActivity_MembersInjector(apiResultProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    injectApiResult(instance, apiResultProvider.get());
  }

  /**
   * Assigns the field directly, so it must be reachable from this package.
   */
  public static void injectApiResult(BaseActivity instance, ApiResult apiResult) {
    instance.apiResult = apiResult;
  }
}
