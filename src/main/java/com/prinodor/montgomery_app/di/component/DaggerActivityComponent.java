/*
 * Wires an ApiResult and a presenter into each of the app's four activities, all drawn from one
 * ActivityModule. A caller first builds the component through Builder, which must be given the
 * module. It then calls the inject overload for the activity's type. Each overload routes to a
 * private helper that sets the shared base-activity field and then the activity's own presenter
 * field. Values come from the module's provide methods on every call, so the component holds
 * nothing but the module.
 */
package com.prinodor.montgomery_app.di.component;

import com.prinodor.montgomery_app.api.ApiResult;
import com.prinodor.montgomery_app.di.module.ActivityModule;
import com.prinodor.montgomery_app.di.module.ActivityModule_ProvideApiResultFactory;
import com.prinodor.montgomery_app.di.module.ActivityModule_ProvideEventDetailPresenterFactory;
import com.prinodor.montgomery_app.di.module.ActivityModule_ProvideEventListPresenterFactory;
import com.prinodor.montgomery_app.di.module.ActivityModule_ProvideLogInPresenterFactory;
import com.prinodor.montgomery_app.di.module.ActivityModule_ProvideUserPresenterFactory;
import com.prinodor.montgomery_app.ui.BaseActivity_MembersInjector;
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity;
import com.prinodor.montgomery_app.ui.event_detail.EventDetailActivity_MembersInjector;
import com.prinodor.montgomery_app.ui.event_list.EventListActivity;
import com.prinodor.montgomery_app.ui.event_list.EventListActivity_MembersInjector;
import com.prinodor.montgomery_app.ui.log_in.LogInActivity;
import com.prinodor.montgomery_app.ui.log_in.LogInActivity_MembersInjector;
import com.prinodor.montgomery_app.ui.user_profile.UserProfileActivity;
import com.prinodor.montgomery_app.ui.user_profile.UserProfileActivity_MembersInjector;

import dagger.internal.Preconditions;

public final class DaggerActivityComponent implements ActivityComponent {
  /**
   * Set once from the builder and never null, because build refuses to construct a component
   * without it.
   */
  private ActivityModule activityModule;

  private DaggerActivityComponent(Builder builder) {
    this.activityModule = builder.activityModule;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Takes an ApiResult but returns without touching it.
   */
  @Override
  public void inject(ApiResult apiResult) {}

  @Override
  public void inject(LogInActivity view) {
    injectLogInActivity(view);
  }

  @Override
  public void inject(EventListActivity view) {
    injectEventListActivity(view);
  }

  @Override
  public void inject(EventDetailActivity view) {
    injectEventDetailActivity(view);
  }

  @Override
  public void inject(UserProfileActivity view) {
    injectUserProfileActivity(view);
  }

  /**
   * Sets the ApiResult before the presenter, so if the presenter provider throws, the activity
   * keeps only its ApiResult. The returned instance is the argument itself, and the inject
   * overload ignores it.
   */
  private LogInActivity injectLogInActivity(LogInActivity instance) {
    BaseActivity_MembersInjector.injectApiResult(
        instance, ActivityModule_ProvideApiResultFactory.proxyProvideApiResult(activityModule));
    LogInActivity_MembersInjector.injectPresenter(
        instance,
        ActivityModule_ProvideLogInPresenterFactory.proxyProvideLogInPresenter(activityModule));
    return instance;
  }

  /**
   * Same two-step order as the log-in helper, with the event-list presenter in the second step.
   */
  private EventListActivity injectEventListActivity(EventListActivity instance) {
    BaseActivity_MembersInjector.injectApiResult(
        instance, ActivityModule_ProvideApiResultFactory.proxyProvideApiResult(activityModule));
    EventListActivity_MembersInjector.injectPresenter(
        instance,
        ActivityModule_ProvideEventListPresenterFactory.proxyProvideEventListPresenter(
            activityModule));
    return instance;
  }

  private EventDetailActivity injectEventDetailActivity(EventDetailActivity instance) {
    BaseActivity_MembersInjector.injectApiResult(
        instance, ActivityModule_ProvideApiResultFactory.proxyProvideApiResult(activityModule));
    EventDetailActivity_MembersInjector.injectPresenter(
        instance,
        ActivityModule_ProvideEventDetailPresenterFactory.proxyProvideEventDetailPresenter(
            activityModule));
    return instance;
  }

  private UserProfileActivity injectUserProfileActivity(UserProfileActivity instance) {
    BaseActivity_MembersInjector.injectApiResult(
        instance, ActivityModule_ProvideApiResultFactory.proxyProvideApiResult(activityModule));
    UserProfileActivity_MembersInjector.injectPresenter(
        instance,
        ActivityModule_ProvideUserPresenterFactory.proxyProvideUserPresenter(activityModule));
    return instance;
  }

  /**
   * Holds the module until build; no component can exist without one.
   */
  public static final class Builder {
    private ActivityModule activityModule;

    private Builder() {}

    /**
     * A missing module surfaces here as IllegalStateException naming ActivityModule, not as a null
     * dereference on the first inject.
     */
    public ActivityComponent build() {
      if (activityModule == null) {
        throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerActivityComponent(this);
    }

    /**
     * Null is rejected at once with NullPointerException from checkNotNull. A second call replaces
     * the first module, and returning this lets the call chain into build.
     */
    public Builder activityModule(ActivityModule activityModule) {
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }
  }
}
