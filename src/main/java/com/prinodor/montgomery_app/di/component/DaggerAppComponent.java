package com.prinodor.montgomery_app.di.component;

import com.prinodor.montgomery_app.App;

/**
 * App has no injected fields and nothing requests AppModule's binding, so the component needs no
 * module and inject leaves App as it is.
 */
public final class DaggerAppComponent implements AppComponent {
  private DaggerAppComponent() {}

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(App app) {}

  public static final class Builder {
    private Builder() {}

    public AppComponent build() {
      return new DaggerAppComponent();
    }
  }
}
