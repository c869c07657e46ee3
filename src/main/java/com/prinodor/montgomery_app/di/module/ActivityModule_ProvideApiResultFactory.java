/*
 * Supplies ApiResult from ActivityModule, either through a Factory instance bound to one module or
 * through static calls that take the module directly. Both routes end in proxyProvideApiResult,
 * which rejects a null result.
 */
package com.prinodor.montgomery_app.di.module;

import com.prinodor.montgomery_app.api.ApiResult;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideApiResultFactory implements Factory<ApiResult> {
  private final ActivityModule module;

  public ActivityModule_ProvideApiResultFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public ApiResult get() {
    return provideInstance(module);
  }

  public static ApiResult provideInstance(ActivityModule module) {
    return proxyProvideApiResult(module);
  }

  public static ActivityModule_ProvideApiResultFactory create(ActivityModule module) {
    return new ActivityModule_ProvideApiResultFactory(module);
  }

  /**
   * Throws NullPointerException with the given message when the module returns null, so callers
   * never receive a null ApiResult.
   */
  public static ApiResult proxyProvideApiResult(ActivityModule instance) {
    return Preconditions.checkNotNull(
        instance.provideApiResult(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
