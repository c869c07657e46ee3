/*
 * Yields the event-list presenter from ActivityModule through the same chain: get calls
 * provideInstance, which calls proxyProvideEventListPresenter.
 */
package com.prinodor.montgomery_app.di.module;

import com.prinodor.montgomery_app.ui.event_list.EventListContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideEventListPresenterFactory
    implements Factory<EventListContract.Presenter> {
  private final ActivityModule module;

  public ActivityModule_ProvideEventListPresenterFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public EventListContract.Presenter get() {
    return provideInstance(module);
  }

  public static EventListContract.Presenter provideInstance(ActivityModule module) {
    return proxyProvideEventListPresenter(module);
  }

  public static ActivityModule_ProvideEventListPresenterFactory create(ActivityModule module) {
    return new ActivityModule_ProvideEventListPresenterFactory(module);
  }

  /**
   * Each call asks the module again, so whether repeated calls share one presenter depends only on
   * provideEventListPresenter. A null result raises NullPointerException with the given message.
   */
  public static EventListContract.Presenter proxyProvideEventListPresenter(ActivityModule instance) {
    return Preconditions.checkNotNull(
        instance.provideEventListPresenter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
