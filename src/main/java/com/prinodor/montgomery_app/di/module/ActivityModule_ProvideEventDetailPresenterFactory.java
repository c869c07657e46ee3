/*
 * Supplies the event-detail presenter from ActivityModule: get and provideInstance both reach
 * proxyProvideEventDetailPresenter, which calls the module's method and rejects null. The
 * component in this document calls that static method directly and never builds a factory
 * instance.
 */
package com.prinodor.montgomery_app.di.module;

import com.prinodor.montgomery_app.ui.event_detail.event_detail_lead.EventDetailLeadContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideEventDetailPresenterFactory
    implements Factory<EventDetailLeadContract.Presenter> {
  /**
   * Used only by get, so a null module passed to the constructor fails later, when get
   * dereferences it.
   */
  private final ActivityModule module;

  public ActivityModule_ProvideEventDetailPresenterFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public EventDetailLeadContract.Presenter get() {
    return provideInstance(module);
  }

  public static EventDetailLeadContract.Presenter provideInstance(ActivityModule module) {
    return proxyProvideEventDetailPresenter(module);
  }

  public static ActivityModule_ProvideEventDetailPresenterFactory create(ActivityModule module) {
    return new ActivityModule_ProvideEventDetailPresenterFactory(module);
  }

  public static EventDetailLeadContract.Presenter proxyProvideEventDetailPresenter(
      ActivityModule instance) {
    return Preconditions.checkNotNull(
        instance.provideEventDetailPresenter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
