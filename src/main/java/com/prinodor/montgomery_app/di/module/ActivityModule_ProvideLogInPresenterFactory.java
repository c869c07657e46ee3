/*
 * Yields the log-in presenter from ActivityModule, either through a reusable Factory made by
 * create or through the static methods that take the module on each call.
 */
package com.prinodor.montgomery_app.di.module;

import com.prinodor.montgomery_app.ui.log_in.LogInContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideLogInPresenterFactory
    implements Factory<LogInContract.Presenter> {
  private final ActivityModule module;

  public ActivityModule_ProvideLogInPresenterFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public LogInContract.Presenter get() {
    return provideInstance(module);
  }

  public static LogInContract.Presenter provideInstance(ActivityModule module) {
    return proxyProvideLogInPresenter(module);
  }

  public static ActivityModule_ProvideLogInPresenterFactory create(ActivityModule module) {
    return new ActivityModule_ProvideLogInPresenterFactory(module);
  }

  /**
   * The component's log-in injection calls this directly, and a null from provideLogInPresenter
   * stops that injection with NullPointerException before the presenter field is set.
   */
  public static LogInContract.Presenter proxyProvideLogInPresenter(ActivityModule instance) {
    return Preconditions.checkNotNull(
        instance.provideLogInPresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
