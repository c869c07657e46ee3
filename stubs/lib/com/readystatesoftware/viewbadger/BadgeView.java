package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the android-viewbadger library's BadgeView, which no registry serves. The app only
 * names the type (EventDetailActivity keeps a field of it) and calls none of its members.
 */
public class BadgeView extends TextView {
  public BadgeView(Context context) {
    super(context);
  }
}
