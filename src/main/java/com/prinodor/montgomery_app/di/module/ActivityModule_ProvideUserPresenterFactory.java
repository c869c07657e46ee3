/*
 * Yields the user-profile presenter from ActivityModule; get, provideInstance and the static proxy
 * form one chain that ends in a null check on the module's result.
 */
package com.prinodor.montgomery_app.di.module;

import com.prinodor.montgomery_app.ui.user_profile.UserProfileContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideUserPresenterFactory
    implements Factory<UserProfileContract.Presenter> {
  private final ActivityModule module;

  public ActivityModule_ProvideUserPresenterFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public UserProfileContract.Presenter get() {
    return provideInstance(module);
  }

  public static UserProfileContract.Presenter provideInstance(ActivityModule module) {
    return proxyProvideUserPresenter(module);
  }

  public static ActivityModule_ProvideUserPresenterFactory create(ActivityModule module) {
    return new ActivityModule_ProvideUserPresenterFactory(module);
  }

  /**
   * The component calls this when injecting UserProfileActivity, after the ApiResult is already
   * set. A null presenter throws NullPointerException carrying the given message.
   */
  public static UserProfileContract.Presenter proxyProvideUserPresenter(ActivityModule instance) {
    return Preconditions.checkNotNull(
        instance.provideUserPresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
