/*
 * Plays the part of the device around the app: a deque of activity controllers stands for the back
 * stack. After each command, settle advances the main looper in 100 ms steps and calls follow to
 * start what the app asked for and drop what finished, then prints the top screen, any showing
 * dialog and new toasts.
 */
package standin.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in its host, Robolectric, beside the stand-ins. It
 * creates App from the manifest, launches the manifest's launcher activity and prints what the
 * screen shows, then takes one command a line from standard input and prints the screen again:
 *   type ID TEXT     puts TEXT into the field (or search box) with that id
 *   tap ID|TEXT      taps the view with that id or text (a dialog's first, when one shows)
 *   back             the system back key
 *   allow            grants the camera permission, as the user would when asked
 *   scan CODE        the open scanner reads CODE
 *   swipe TEXT       swipes the list row holding TEXT to the left
 *   tapend TEXT      taps the right end of the row holding TEXT (where a swiped row shows its button)
 *   alarms           time passes: every scheduled alarm fires
 *   offline, online  turns the network off or on
 *   wait SECONDS     lets the app work on
 *   quit
 */
@RunWith(HostRunner.class)
public class AppHost {
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private Application app;
  private Intent scanner;
  private NetworkInfo network;
  private int toasts;

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AppHost.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    StandIns.start();
    System.out.println("backend stand-in " + StandIns.backend.url() + ", sign-in stand-in " + StandIns.signIn.url());
    app = RuntimeEnvironment.getApplication();
    launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    settle(2);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      String[] words = line.trim().split(" ", 2);
      String arg = words.length > 1 ? words[1] : "";
      try {
        command(words[0], arg);
      } catch (Exception e) {
        System.out.println("! " + e);
      }
      settle(words[0].equals("wait") ? Integer.parseInt(arg) : 3);
    }
  }

  private void command(String name, String arg) throws Exception {
    Activity activity = stack.peek().get();
    switch (name) {
      case "type": {
        String[] parts = arg.split(" ", 2);
        View view = find(parts[0]);
        String text = parts.length > 1 ? parts[1] : "";
        if (view instanceof SearchView) {
          ((SearchView) view).setQuery(text, false);
        } else {
          ((TextView) view).setText(text);
        }
        break;
      }
      case "tap":
        View view = find(arg);
        while (!view.isClickable() && view.getParent() instanceof View) {
          view = (View) view.getParent();
        }
        view.performClick();
        break;
      case "back":
        activity.onBackPressed();
        break;
      case "allow":
        // Only marks the permission as granted. Unlike on Android, no answer reaches the
        // activity's onRequestPermissionsResult, so the app sees the grant only when it checks
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        break;
      case "scan":
        if (scanner == null) throw new IllegalStateException("the scanner is not open");
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg));
        scanner = null;
        break;
      case "swipe":
        swipe(find(arg));
        break;
      case "tapend":
        tapEnd(find(arg));
        break;
      case "alarms":
        fireAlarms(app);
        break;
      case "offline":
      case "online":
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(name.equals("online") ? network : null);
        break;
      case "wait":
      case "show":
        break;
      default:
        throw new IllegalArgumentException("unknown command " + name);
    }
  }

  /** Fires each alarm that AlarmManager holds, as if its time had come. */
  public static void fireAlarms(Context context) {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    alarms.getScheduledAlarms().forEach(alarms::fireAlarm);
  }

  /** Drags the row that holds the view to the left, past the width of a row's button. */
  public static void swipe(View view) {
    view = rowOf(view);
    ViewGroup list = (ViewGroup) view.getParent();
    float y = view.getTop() + view.getHeight() / 2f;
    float x = view.getRight() - 10f;
    long down = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int step = 1; step <= 10; step++) {
      list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x - step * 40, y, 0));
      drawn(list);
    }
    list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x - 400, y, 0));
    drawn(list);
  }

  /** A tap near the right end of the row that holds the view, dispatched to its list. */
  public static void tapEnd(View view) {
    view = rowOf(view);
    float x = view.getRight() - 50f;
    float y = view.getTop() + view.getHeight() / 2f;
    long down = SystemClock.uptimeMillis();
    ViewGroup list = (ViewGroup) view.getParent();
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  private static View rowOf(View view) {
    while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
      view = (View) view.getParent();
    }
    return view;
  }

  private static void drawn(View view) {
    shadowOf(Looper.getMainLooper()).idle();
    view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
        Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
  }

  private View find(String name) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), name) : null;
    if (found == null) found = find(stack.peek().get().getWindow().getDecorView(), name);
    if (found == null) throw new IllegalArgumentException("nothing shows " + name);
    return found;
  }

  private View find(View view, String name) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (name.equals(idOf(view)) || view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), name);
        if (found != null) return found;
      }
    }
    return null;
  }

  private void settle(int seconds) throws Exception {
    for (int i = 0; i < seconds * 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      follow();
      Thread.sleep(100);
    }
    print();
  }

  /** Starts what the app started and drops what it finished, as the system would. */
  private void follow() {
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      // An intent without a component is only printed here, whereas Android would resolve it to a
      // matching activity.
      if (next.getComponent() == null) {
        System.out.println("[started " + next + "]");
      } else if (next.getComponent().getClassName().endsWith("CaptureActivity")) {
        scanner = next;
        System.out.println("[the scanner is open: scan CODE]");
      } else {
        launch(next);
      }
    }
    ActivityController<? extends Activity> top = stack.peek();
    for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
      ActivityController<? extends Activity> controller = it.next();
      if (controller != top && controller.get().isFinishing()) {
        controller.destroy();
        it.remove();
      }
    }
    // Unlike Android, this stops and destroys the finishing activity before the one below resumes,
    // hands no result back to that activity, and leaves a finishing activity that is alone on the
    // stack on screen.
    if (top.get().isFinishing() && stack.size() > 1) {
      stack.pop().pause().stop().destroy();
      stack.peek().restart().resume();
    }
  }

  /**
   * Each started intent pushes a new instance, because intent flags and launch modes such as
   * clear-top or single-top are not honoured as they are on Android.
   */
  private void launch(Intent intent) {
    ActivityController<? extends Activity> previous = stack.peek();
    if (previous != null) previous.pause();
    try {
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      stack.push(Robolectric.buildActivity(type, intent).setup());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    if (previous != null) previous.stop();
  }

  private void print() {
    Activity activity = stack.peek().get();
    StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
    print(activity.getWindow().getDecorView(), out);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      out.append("== dialog ==\n");
      print(dialog.getWindow().getDecorView(), out);
    }
    for (; toasts < ShadowToast.shownToastCount(); toasts++) {
      out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    System.out.print(out);
  }

  private void print(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    String id = idOf(view);
    if (view instanceof EditText) {
      EditText field = (EditText) view;
      out.append("[field ").append(id).append("] \"").append(field.getText()).append("\" (").append(field.getHint()).append(")\n");
    } else if (view instanceof CompoundButton) {
      CompoundButton box = (CompoundButton) view;
      out.append("[").append(box.isChecked() ? "x" : " ").append("] ").append(box.getText()).append(" (").append(id).append(")\n");
    } else if (view instanceof Button) {
      out.append("[button ").append(id).append("] ").append(((Button) view).getText()).append('\n');
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && id != null) {
      out.append("[image ").append(id).append("]\n");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  private static String idOf(View view) {
    try {
      return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
    } catch (RuntimeException e) {
      return null;
    }
  }
}
