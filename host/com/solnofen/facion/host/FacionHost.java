/*
 * Runs an Android app inside Robolectric from a line-based script and plays the device's part
 * around it. run reads the script, tokenize splits each line into words, execute dispatches the
 * command, and settle then lets time pass. All time passes through pump, which advances the main
 * looper by the wall-clock time elapsed, rethrows crashes from other threads, then calls
 * hostDuties (starting and finishing activities on the host's own back stack, creating and sizing
 * surfaces) and display (redrawing dirty windows). The stack list, the surfaces map and the static
 * HostCamera.current and HostAccountManager.tokens are shared state, and user actions always go to
 * the top dialog, or else to the top activity. Camera frames are read from image files, converted
 * to NV21 by FrameFeed and handed to HostCamera.
 */
package com.solnofen.facion.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.fitness.HistoryApi;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The start: the host that runs the app under Robolectric as Android runs it on a phone, and plays
 * the user's actions from a script (one command a line, {@code #} starts a comment). It is not part
 * of the app or its tests: the app's own classes are created by Robolectric from the manifest, and
 * this class does only Android's part (cameras and their frames, accounts, installed apps, the
 * activity stack, the surface, windows, time). Run it with {@code ./start SCRIPT}, which runs this
 * class through the Maven profile {@code start} with the script path in {@code facion.script}.
 */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen: Robolectric's default 320 px one gives a preview too small for breath mode.
@Config(qualifiers = "w360dp-h640dp-xhdpi",
    shadows = {FacionHost.HostCamera.class, FacionHost.HostAccountManager.class})
public class FacionHost {

  /** A mistake in the script (unknown command, missing view...), as opposed to an app crash. */
  static final class ScriptError extends RuntimeException {
    ScriptError(String message) {
      super(message);
    }
  }

  /** One activity on the host's back stack. */
  static final class Entry {
    /**
     * The controller drives the lifecycle steps, and activity is taken once from it when the entry
     * is built.
     */
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    /**
     * The intent the activity was started with; finishTop hands it back with the result to the
     * activity below.
     */
    final Intent intent;
    /**
     * -1 for launches from the script; finishTop delivers a result to the activity below only when
     * this is 0 or more.
     */
    final int requestCode;

    Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
      this.controller = controller;
      this.activity = controller.get();
      this.intent = intent;
      this.requestCode = requestCode;
    }
  }

  // Time allowed to pass after every script command, so that posted work runs before the next line
  // is read.
  private static final long SETTLE_MS = 150;
  // Frame rate used by the frames command when the script gives none.
  private static final int DEFAULT_FPS = 20;
  // Least gap in uptime milliseconds between two redraws in display, about one frame at 60 a
  // second.
  private static final long FRAME_MS = 16;

  // Taken when the host is built, before run swaps System.out for a filtered stream, so the host's
  // own output bypasses that filter.
  private final PrintStream out = System.out;
  private Application app;
  private String pkg;
  private Resources res;
  // The host's back stack, bottom first; top() is its last entry.
  private final List<Entry> stack = new ArrayList<>();
  // SurfaceViews already reported as created, keyed by identity, each with the width and height
  // last passed to surfaceChanged.
  private final Map<SurfaceView, int[]> surfaces = new IdentityHashMap<>();
  // How many of the application's shown toasts show has already printed, so each toast is printed
  // only once.
  private int toastsSeen = 0;
  // The last intent the top activity started, whether or not it targets the app; show prints it.
  private Intent lastIntent;
  // Wall-clock nanoTime up to which the main looper's clock has been advanced; pump moves it
  // forward in whole milliseconds.
  private long clockNanos;
  // Uptime of the last redraw, compared against FRAME_MS in display.
  private long lastFrame;
  // Drawing target reused by drawWindows and recreated only when the window size changes.
  private Bitmap frame;
  // First exception thrown uncaught on any thread: the default handler sets it and pump rethrows
  // it on the script thread. It is volatile because other threads write it.
  private volatile Throwable backgroundCrash;
  private File scriptDir;

  @Test
  public void run() throws Exception {
    // An unset build property can arrive as the literal placeholder starting with ${, which is
    // treated as missing.
    String scriptPath = System.getProperty("facion.script");
    if (scriptPath == null || scriptPath.isEmpty() || scriptPath.startsWith("${")) {
      throw new AssertionError("no script given: run ./start SCRIPT");
    }
    File script = new File(scriptPath);
    if (!script.isFile()) {
      throw new AssertionError("script not found: " + scriptPath);
    }
    // Headless mode lets ImageIO and Graphics2D in toNv21 run without a display.
    System.setProperty("java.awt.headless", "true");
    scriptDir = script.getAbsoluteFile().getParentFile();
    app = RuntimeEnvironment.getApplication();
    pkg = app.getPackageName();
    res = app.getResources();
    // Both cameras are present by default; a camera line in the script replaces them.
    setCameras("both");
    // No fake media provider: Robolectric's refuses the _data column that a phone lets an app of
    // target SDK 22 write; without it the resolver takes the insert as it comes.
    ShadowContentResolver.registerProviderInternal("media", null);
    // Only the first uncaught exception is kept until pump reports it; any later ones are dropped.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      if (backgroundCrash == null) {
        backgroundCrash = e;
      }
    });
    // The looper clock starts from this moment, so time spent setting up is not replayed into it.
    clockNanos = System.nanoTime();
    // From here on, prints by the app and Robolectric go through quiet, while the host's own
    // prints use out, which was taken earlier.
    System.setOut(quiet(System.out));
    System.setErr(quiet(System.err));

    List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
    // Each line that yields words is echoed, run and followed by SETTLE_MS of time. Blank and
    // comment-only lines yield no words and are skipped.
    for (int n = 0; n < lines.size(); n++) {
      List<String> words = tokenize(lines.get(n));
      if (words.isEmpty()) {
        continue;
      }
      out.println("> " + lines.get(n).trim());
      try {
        execute(words);
        settle(SETTLE_MS);
      } catch (ScriptError e) {
        out.println("error (" + script.getName() + ":" + (n + 1) + "): " + e.getMessage());
        out.flush();
        throw new AssertionError("script stopped at line " + (n + 1) + ": " + e.getMessage());
      } catch (Throwable e) {
        out.println("the app crashed (" + script.getName() + ":" + (n + 1) + "):");
        printCrash(e);
        out.flush();
        throw new AssertionError("the app crashed at line " + (n + 1) + ": " + e);
      }
    }
    out.println("(end of script)");
    out.flush();
  }

  /** Drops the debug lines Robolectric itself prints (resource lookups of id 0, broadcast matching). */
  private static PrintStream quiet(PrintStream target) {
    // Buffers bytes until a newline so that each whole line can be tested by how it starts before
    // it reaches target. A last line that has no newline stays in the buffer and is never printed.
    return new PrintStream(new OutputStream() {
      private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

      @Override
      public synchronized void write(int b) {
        line.write(b);
        if (b == '\n') {
          String text = line.toString(StandardCharsets.UTF_8);
          if (!text.startsWith("Invalid ID 0x") && !(text.startsWith("Intent = ") && text.contains("Matching wrappers"))) {
            target.print(text);
            target.flush();
          }
          line.reset();
        }
      }

      @Override
      public synchronized void flush() {
      }
    }, true, StandardCharsets.UTF_8);
  }

  /** The crash as Android's log shows it, without the frames of the test runner below the host. */
  private void printCrash(Throwable e) {
    // Walks the cause chain, printing each throwable and its frames down to, but not including,
    // the frame of run. Causes get the Caused by: prefix that Java's own traces use.
    String prefix = "";
    for (Throwable t = e; t != null; t = t.getCause()) {
      out.println(prefix + t);
      for (StackTraceElement f : t.getStackTrace()) {
        if (f.getClassName().equals(FacionHost.class.getName()) && f.getMethodName().equals("run")) {
          break;
        }
        out.println("\tat " + f);
      }
      prefix = "Caused by: ";
      // Stops on a throwable that names itself as its cause, which would otherwise loop forever.
      if (t.getCause() == t) {
        break;
      }
    }
  }

  // ---------------------------------------------------------------- script

  private static List<String> tokenize(String line) {
    // Splits on whitespace. Double quotes group text, spaces included, into one word and join with
    // unquoted text next to them, so a"b c" gives the single word ab c. An unclosed quote takes
    // the rest of the line. Example: type name "Ann Lee" # x gives type, name and Ann Lee.
    List<String> words = new ArrayList<>();
    StringBuilder word = null;
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c == '"') {
          quoted = false;
        } else {
          word.append(c);
        }
      } else if (c == '"') {
        if (word == null) {
          word = new StringBuilder();
        }
        quoted = true;
      } else if (Character.isWhitespace(c)) {
        if (word != null) {
          words.add(word.toString());
          word = null;
        }
      } else if (c == '#' && word == null) {
        break;
      } else {
        if (word == null) {
          word = new StringBuilder();
        }
        word.append(c);
      }
    }
    if (word != null) {
      words.add(word.toString());
    }
    return words;
  }

  // Every command checks its word count with need first, and numbers pass through number or
  // seconds, so bad input becomes a ScriptError and not a crash.
  private void execute(List<String> w) throws Exception {
    String cmd = w.get(0);
    switch (cmd) {
      case "camera":
        need(w, 2, 2, "camera back|front|both");
        setCameras(w.get(1));
        break;
      case "account":
        need(w, 3, 3, "account NAME TOKEN");
        addAccount(w.get(1), w.get(2));
        break;
      case "shareapp":
        // The label is all remaining words joined by single spaces, so a label of several words
        // needs no quotes, but runs of spaces collapse to one.
        need(w, 3, 99, "shareapp PACKAGE LABEL");
        addShareApp(w.get(1), String.join(" ", w.subList(2, w.size())));
        break;
      case "pref":
        need(w, 3, 4, "pref [FILE] KEY VALUE");
        // With three words the key goes into the default shared preferences; with four, the first
        // argument names the preferences file.
        if (w.size() == 3) {
          setPref(null, w.get(1), w.get(2));
        } else {
          setPref(w.get(1), w.get(2), w.get(3));
        }
        break;
      case "launch":
        need(w, 1, 2, "launch [CLASS]");
        launch(w.size() > 1 ? w.get(1) : null);
        break;
      case "click":
        need(w, 2, 3, "click ID [POS]");
        // -1 means no row was given, so click acts on the view itself.
        click(w.get(1), w.size() > 2 ? number(w.get(2)) : -1, false);
        break;
      case "longclick":
        need(w, 2, 3, "longclick ID [POS]");
        click(w.get(1), w.size() > 2 ? number(w.get(2)) : -1, true);
        break;
      case "type":
        need(w, 2, 99, "type ID TEXT");
        type(w.get(1), String.join(" ", w.subList(2, w.size())));
        break;
      case "select":
        need(w, 3, 3, "select ID POS");
        select(w.get(1), number(w.get(2)));
        break;
      case "tap":
        need(w, 4, 4, "tap ID X Y");
        // X and Y are in the view's own coordinates and go straight into the touch events.
        tap(w.get(1), Float.parseFloat(w.get(2)), Float.parseFloat(w.get(3)));
        break;
      case "menu":
        need(w, 2, 2, "menu ID");
        menu(w.get(1));
        break;
      case "back":
        need(w, 1, 1, "back");
        back();
        break;
      case "dialog":
        need(w, 2, 3, "dialog positive|negative|neutral|cancel|item N");
        dialog(w.get(1), w.size() > 2 ? number(w.get(2)) : -1);
        break;
      case "frames":
        need(w, 3, 4, "frames DIR SECONDS [FPS]");
        // A relative DIR is resolved against the script's folder, and SECONDS becomes whole
        // milliseconds.
        frames(file(w.get(1)), seconds(w.get(2)),
            w.size() > 3 ? Double.parseDouble(w.get(3)) : DEFAULT_FPS);
        break;
      case "wait":
        need(w, 2, 2, "wait SECONDS");
        // Time runs with no frame feed, so an open preview gets no frames while waiting.
        runFor(seconds(w.get(1)), null);
        break;
      case "alarm":
        need(w, 1, 1, "alarm");
        alarm();
        break;
      case "show":
        need(w, 1, 1, "show");
        show();
        break;
      case "screenshot":
        need(w, 2, 2, "screenshot FILE");
        screenshot(file(w.get(1)));
        break;
      default:
        throw new ScriptError("unknown command '" + cmd + "'");
    }
  }

  // Bounds are inclusive and count the command word itself.
  private static void need(List<String> w, int min, int max, String usage) {
    if (w.size() < min || w.size() > max) {
      throw new ScriptError("usage: " + usage);
    }
  }

  /** A path named in the script: relative paths are taken from the script's folder. */
  private File file(String path) {
    File f = new File(path);
    return f.isAbsolute() ? f : new File(scriptDir, path);
  }

  private static int number(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      throw new ScriptError("not a number: " + s);
    }
  }

  // Rounds to the nearest millisecond: 1.5 gives 1500, and 0.0004 gives 0.
  private static long seconds(String s) {
    try {
      return Math.round(Double.parseDouble(s) * 1000);
    } catch (NumberFormatException e) {
      throw new ScriptError("not a number of seconds: " + s);
    }
  }

  // ---------------------------------------------------------------- the device

  private void setCameras(String which) {
    // Clears the list first so that a new camera line replaces the whole set. Ids count from 0:
    // with both, the back camera is 0 and the front is 1, and with front alone the front is 0. The
    // word is checked last, so an unknown word leaves no cameras before the error.
    ShadowCamera.clearCameraInfo();
    int id = 0;
    if (which.equals("back") || which.equals("both")) {
      Camera.CameraInfo back = new Camera.CameraInfo();
      back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
      // Sensor orientations are 90 for the back camera and 270 for the front; HostCamera keeps
      // them by ignoring setDisplayOrientation.
      back.orientation = 90;
      ShadowCamera.addCameraInfo(id++, back);
    }
    if (which.equals("front") || which.equals("both")) {
      Camera.CameraInfo front = new Camera.CameraInfo();
      front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
      front.orientation = 270;
      ShadowCamera.addCameraInfo(id, front);
    }
    if (!which.equals("back") && !which.equals("front") && !which.equals("both")) {
      throw new ScriptError("usage: camera back|front|both");
    }
  }

  private void addAccount(String name, String token) {
    // Registers a com.google authenticator and the account with the shadow, then stores the token
    // in the static HostAccountManager.tokens, which every instance of that shadow reads.
    AccountManager am = AccountManager.get(app);
    HostAccountManager shadow = Shadow.extract(am);
    Account account = new Account(name, "com.google");
    shadow.addAuthenticator("com.google");
    shadow.addAccount(account);
    HostAccountManager.tokens.put(account, token);
  }

  private void addShareApp(String packageName, String label) {
    // Installs the package with one exported activity, PACKAGE.ShareActivity, whose filter takes
    // ACTION_SEND of image/jpeg in the default category, so the app's queries for sharing a JPEG
    // return it with the given label.
    PackageManager pm = app.getPackageManager();
    ApplicationInfo ai = new ApplicationInfo();
    ai.packageName = packageName;
    ai.nonLocalizedLabel = label;
    ai.flags = ApplicationInfo.FLAG_INSTALLED;
    PackageInfo pi = new PackageInfo();
    pi.packageName = packageName;
    pi.applicationInfo = ai;
    shadowOf(pm).installPackage(pi);
    ActivityInfo installed = shadowOf(pm).addActivityIfNotPresent(new ComponentName(packageName, packageName + ".ShareActivity"));
    installed.nonLocalizedLabel = label;
    installed.applicationInfo = ai;
    installed.exported = true;
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      // addDataType throws only for a malformed type, so the checked exception is rethrown
      // unchecked.
      filter.addDataType("image/jpeg");
    } catch (IntentFilter.MalformedMimeTypeException e) {
      throw new IllegalStateException(e);
    }
    shadowOf(pm).addIntentFilterForActivity(new ComponentName(packageName, installed.name), filter);
  }

  private void setPref(String file, String key, String value) {
    // The stored type follows the value's form: true or false is a boolean; digits with an L
    // suffix are a long (5L gives 5); plain digits are an int when they fit and a long otherwise;
    // a decimal or an F suffix is a float (1.5, .5, 2f); anything else is a string. commit writes
    // before the next script line runs.
    SharedPreferences prefs = file == null
        ? PreferenceManager.getDefaultSharedPreferences(app)
        : app.getSharedPreferences(file, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    if (value.equals("true") || value.equals("false")) {
      editor.putBoolean(key, Boolean.parseBoolean(value));
    } else if (value.matches("-?\\d+[lL]")) {
      editor.putLong(key, Long.parseLong(value.substring(0, value.length() - 1)));
    } else if (value.matches("-?\\d+")) {
      long v = Long.parseLong(value);
      // The value survives the int cast only within int range: 3000000000 does not, so it is
      // stored as a long.
      if (v == (int) v) {
        editor.putInt(key, (int) v);
      } else {
        editor.putLong(key, v);
      }
    } else if (value.matches("-?\\d*\\.\\d+[fF]?|-?\\d+[fF]")) {
      editor.putFloat(key, Float.parseFloat(value));
    } else {
      editor.putString(key, value);
    }
    editor.commit();
  }

  // ---------------------------------------------------------------- activities

  private Entry top() {
    // Null when the stack is empty; topActivity turns that case into a ScriptError.
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  private Activity topActivity() {
    Entry e = top();
    if (e == null) {
      throw new ScriptError("no activity is running (use launch)");
    }
    return e.activity;
  }

  private void launch(String className) throws Exception {
    Intent intent;
    // Without a class, uses the package manager's launch intent, or else the first activity of the
    // package that answers MAIN in the LAUNCHER category.
    if (className == null) {
      intent = app.getPackageManager().getLaunchIntentForPackage(pkg);
      if (intent == null) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
          throw new ScriptError("the manifest names no launcher activity");
        }
        intent = main.setClassName(pkg, found.get(0).activityInfo.name);
      }
    } else {
      // With package p, both .Main and Main become p.Main, and p.Main is kept as it is.
      String name = className.startsWith(pkg + ".") ? className
          : pkg + (className.startsWith(".") ? "" : ".") + className;
      intent = new Intent().setClassName(pkg, name);
    }
    startActivity(intent, -1);
  }

  /** Starts an activity of the app on top of the stack, as Android does. */
  private void startActivity(Intent intent, int requestCode) throws Exception {
    // Both callers set the component: launch by class name and hostDuties by setComponent.
    String name = intent.getComponent().getClassName();
    Class<? extends Activity> cls;
    try {
      // Loads the class without initializing it; a missing class or one that is not an Activity
      // becomes a ScriptError.
      cls = Class.forName(name, false, getClass().getClassLoader()).asSubclass(Activity.class);
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new ScriptError("the app has no activity " + name);
    }
    // Follows Android's order: the old top pauses, the new activity runs through to resumed and
    // focused, and only then does the old one save its state and stop.
    Entry previous = top();
    if (previous != null) {
      previous.controller.pause();
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
    Entry entry = new Entry(controller, intent, requestCode);
    // The entry is pushed before its lifecycle runs, so it is already the top if one of its
    // callbacks throws.
    stack.add(entry);
    controller.create().start().postCreate(null).resume().visible().windowFocusChanged(true);
    if (previous != null) {
      previous.controller.saveInstanceState(new Bundle()).stop();
    }
    // pump runs the posted work and starts at once anything the new activity asked for; this can
    // recurse back here through hostDuties.
    pump();
  }

  /** Android's side after each step: started activities, finished activities, surfaces. */
  private void hostDuties() throws Exception {
    // Repeats for as long as something changed, idling the looper between rounds, so an activity
    // started or finished in one round can start or finish more in the next. The cap of 20 rounds
    // ends an endless chain.
    for (int round = 0; round < 20; round++) {
      boolean changed = false;
      Entry top = top();
      if (top != null) {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity shadow = shadowOf(top.activity);
        // Drains every start the top activity recorded since the last round; these records carry
        // the request codes.
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
          started.add(next);
        }
        // The application's copy of the same starts is emptied so that it does not keep growing.
        while (shadowOf(app).getNextStartedActivity() != null) {
          // both lists hold the same starts; the one above has the request codes
        }
        // Reversed before starting: each start pushes onto the stack, so the start collected first
        // ends up on top.
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult s : started) {
          // Every start is recorded for show, including those that resolve outside the app, which
          // are recorded but never started.
          lastIntent = s.intent;
          ComponentName target = appActivity(s.intent);
          if (target != null) {
            Intent intent = new Intent(s.intent).setComponent(target);
            startActivity(intent, s.requestCode);
            changed = true;
          }
        }
        top = top();
        // Only the current top is checked for finishing, once a round, and only after the new
        // starts have been pushed.
        if (top != null && top.activity.isFinishing()) {
          finishTop();
          changed = true;
        }
      }
      syncSurfaces();
      if (!changed) {
        return;
      }
      // Idling runs the callbacks that the changes posted before the next round looks again.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private ComponentName appActivity(Intent intent) {
    // Uses the explicit component, or else resolves the intent through the package manager.
    // Returns null unless the target is in the app's package, so only the app's own activities are
    // started.
    ComponentName c = intent.getComponent();
    if (c == null) {
      ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
      if (ri != null && ri.activityInfo != null) {
        c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
      }
    }
    return c != null && c.getPackageName().equals(pkg) ? c : null;
  }

  private void finishTop() {
    // Pops the finished entry and pauses it. If it was started for a result (requestCode 0 or
    // more), its result code and data go to the entry below, which then restarts and resumes. Only
    // after that does the finished one stop and get destroyed.
    Entry done = stack.remove(stack.size() - 1);
    done.controller.pause();
    Entry below = top();
    if (below != null) {
      if (done.requestCode >= 0) {
        ShadowActivity finished = shadowOf(done.activity);
        shadowOf(below.activity).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
      }
      below.controller.restart().start().resume().windowFocusChanged(true);
    }
    done.controller.stop().destroy();
    if (below == null) {
      out.println("(the app has no activity left)");
    }
  }

  // ---------------------------------------------------------------- time

  /** Runs the main looper, its clock following the wall clock, and does Android's part. */
  private void pump() throws Exception {
    // Advances the looper by the whole milliseconds of wall time since the last pump and carries
    // the rest forward: 2.7 ms elapsed moves the clock 2 ms and leaves 0.7 ms for later. Below 1
    // ms it only runs what is already due.
    long now = System.nanoTime();
    long ms = (now - clockNanos) / 1_000_000;
    if (ms > 0) {
      clockNanos += ms * 1_000_000;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    } else {
      shadowOf(Looper.getMainLooper()).idle();
    }
    // A crash from another thread is rethrown here on the script thread, so run reports it at the
    // current line.
    Throwable crash = backgroundCrash;
    if (crash != null) {
      backgroundCrash = null;
      throw new RuntimeException("uncaught in a background thread of the app", crash);
    }
    // Host duties run after the looper so they see what its callbacks started, finished or laid
    // out.
    hostDuties();
    display();
  }

  private void settle(long millis) throws Exception {
    runFor(millis, null);
  }

  /** Lets time pass for millis, delivering camera frames meanwhile when frames is given. */
  private void runFor(long millis, FrameFeed frames) throws Exception {
    // Pumps until the deadline, sleeping at most 4 ms between pumps so that looper time stays
    // close to the wall clock. With a feed, it also wakes when the next frame falls due and
    // delivers any due frame before pumping. It pumps at least once, even for 0 ms.
    long start = System.nanoTime();
    long end = start + millis * 1_000_000;
    while (true) {
      long now = System.nanoTime();
      if (frames != null) {
        frames.deliverDue(now - start);
      }
      pump();
      now = System.nanoTime();
      if (now >= end) {
        break;
      }
      long sleep = Math.min(end - now, 4_000_000);
      if (frames != null) {
        // Math.max keeps the sleep from going negative when a frame is already overdue, so the
        // loop pumps again at once.
        sleep = Math.min(sleep, Math.max(0, frames.nanosUntilNext(now - start)));
      }
      if (sleep > 0) {
        // Thread.sleep takes whole milliseconds plus up to 999999 extra nanoseconds.
        Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
      }
    }
  }

  // ---------------------------------------------------------------- surfaces

  /** Android creates and sizes a SurfaceView's surface while its window shows it; Robolectric does not. */
  private void syncSurfaces() {
    // Compares the SurfaceViews now visible with a non-zero size in the top activity's window
    // against the surfaces map. Vanished ones get surfaceDestroyed and leave the map, new ones get
    // surfaceCreated, and new or resized ones get surfaceChanged with their size. Dialog windows
    // are not searched, and a finishing top shows none, so all of its surfaces are destroyed.
    List<SurfaceView> shown = new ArrayList<>();
    Entry top = top();
    if (top != null && !top.activity.isFinishing()) {
      View decor = top.activity.getWindow().peekDecorView();
      if (decor != null) {
        collect(decor, SurfaceView.class, shown);
      }
    }
    shown.removeIf(sv -> !sv.isAttachedToWindow() || !sv.isShown() || sv.getWidth() <= 0 || sv.getHeight() <= 0);
    // Iterates over a copy because entries are removed during the loop.
    for (SurfaceView sv : new ArrayList<>(surfaces.keySet())) {
      if (!shown.contains(sv)) {
        surfaces.remove(sv);
        for (SurfaceHolder.Callback cb : callbacks(sv)) {
          cb.surfaceDestroyed(sv.getHolder());
        }
      }
    }
    for (SurfaceView sv : shown) {
      int[] size = surfaces.get(sv);
      if (size == null) {
        for (SurfaceHolder.Callback cb : callbacks(sv)) {
          cb.surfaceCreated(sv.getHolder());
        }
      }
      if (size == null || size[0] != sv.getWidth() || size[1] != sv.getHeight()) {
        surfaces.put(sv, new int[] {sv.getWidth(), sv.getHeight()});
        // Takes the format the app requested on the holder when it is Robolectric's fake holder;
        // an unset format (0) or OPAQUE is reported as RGBX_8888.
        int format = sv.getHolder() instanceof ShadowSurfaceView.FakeSurfaceHolder
            ? ((ShadowSurfaceView.FakeSurfaceHolder) sv.getHolder()).getRequestedFormat() : 0;
        if (format == 0 || format == PixelFormat.OPAQUE) {
          format = PixelFormat.RGBX_8888;
        }
        for (SurfaceHolder.Callback cb : callbacks(sv)) {
          cb.surfaceChanged(sv.getHolder(), format, sv.getWidth(), sv.getHeight());
        }
      }
    }
  }

  private static List<SurfaceHolder.Callback> callbacks(SurfaceView sv) {
    // Returns a copy so a callback can add or remove callbacks while the list is being called.
    ShadowSurfaceView shadow = Shadow.extract(sv);
    return new ArrayList<>(shadow.getFakeSurfaceHolder().getCallbacks());
  }

  // ---------------------------------------------------------------- windows and views

  /** The dialogs showing, bottom to top. */
  private List<Dialog> showingDialogs() {
    // Starts from every dialog Robolectric recorded as shown and keeps each one still showing,
    // once. It then orders them by their decor view's place in WindowManagerGlobal's private list
    // of window views.
    List<Dialog> showing = new ArrayList<>();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing() && !showing.contains(d)) {
        showing.add(d);
      }
    }
    try {
      Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
      f.setAccessible(true);
      @SuppressWarnings("unchecked")
      List<View> windows = new ArrayList<>((List<View>) f.get(WindowManagerGlobal.getInstance()));
      // A dialog missing from that list sorts last, and because List.sort is stable, ties keep the
      // order in which the dialogs were shown.
      showing.sort((a, b) -> Integer.compare(windowIndex(windows, a), windowIndex(windows, b)));
    } catch (ReflectiveOperationException e) {
      // keep the order in which they were shown
    }
    return showing;
  }

  private static int windowIndex(List<View> windows, Dialog d) {
    int i = windows.indexOf(d.getWindow().peekDecorView());
    return i < 0 ? Integer.MAX_VALUE : i;
  }

  private Dialog topDialog() {
    List<Dialog> d = showingDialogs();
    return d.isEmpty() ? null : d.get(d.size() - 1);
  }

  /** The window the user acts on: the dialog on top, else the resumed activity. */
  private View topWindow() {
    Dialog d = topDialog();
    return d != null ? d.getWindow().getDecorView() : topActivity().getWindow().getDecorView();
  }

  private static <T> void collect(View v, Class<T> type, List<T> found) {
    // Visits depth-first, parent before children, in child order; this order numbers the @N
    // controls and orders show's lines.
    if (type.isInstance(v)) {
      found.add(type.cast(v));
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        collect(g.getChildAt(i), type, found);
      }
    }
  }

  private static boolean isControl(View v) {
    // A control is anything the user can act on: a text field, a checkable view, a list or
    // spinner, or any clickable view.
    return v instanceof EditText || v instanceof Checkable || v instanceof AdapterView || v.isClickable();
  }

  /** Controls without an id of the app, numbered in window order (the @N of the script). */
  private static List<View> unnamedControls(View window, FacionHost host) {
    // Keeps shown controls whose id has no resource name and that are not inside an AdapterView
    // below the window root, because rows are reached by position. A view with an android id gets
    // a name from idName, so it is not numbered and is reached as android:id/NAME.
    List<View> all = new ArrayList<>();
    collect(window, View.class, all);
    List<View> controls = new ArrayList<>();
    for (View v : all) {
      if (v.isShown() && isControl(v) && host.idName(v.getId()) == null && !insideAdapterView(v, window)) {
        controls.add(v);
      }
    }
    return controls;
  }

  private static boolean insideAdapterView(View v, View root) {
    // Stops at root, so a root that is itself an AdapterView does not count.
    for (Object p = v.getParent(); p instanceof View && p != root; p = ((View) p).getParent()) {
      if (p instanceof AdapterView) {
        return true;
      }
    }
    return false;
  }

  /** Finds a shown view by R.id name (or android:id/NAME), or @N, in the window on top. */
  private View view(String ref) {
    // @N picks the Nth unnamed control, counting from 1, in the same order show prints them;
    // anything else is looked up as an id name. The checks tell apart a view missing from the
    // window, one behind the top dialog, and one present but not on screen.
    View window = topWindow();
    if (ref.startsWith("@")) {
      int n = number(ref.substring(1));
      List<View> controls = unnamedControls(window, this);
      if (n < 1 || n > controls.size()) {
        throw new ScriptError("no control " + ref + " in the window on top (show lists them)");
      }
      return controls.get(n - 1);
    }
    int id = idOf(ref);
    View v = window.findViewById(id);
    if (v == null && topDialog() != null && topActivity().findViewById(id) != null) {
      throw new ScriptError(ref + " is behind the dialog on top");
    }
    if (v == null) {
      throw new ScriptError("no view " + ref + " in the window on top");
    }
    // findViewById returns the first match, which can be an off-screen page reusing the id, so
    // onScreen picks the first match that is shown and has a visible area or holds a WebView.
    v = onScreen(window, id);
    if (v == null) {
      throw new ScriptError(ref + " is not visible");
    }
    return v;
  }

  /** The view with the id that the user sees, as show prints it (pages of a ViewPager repeat ids); null if none. */
  private static View onScreen(View window, int id) {
    List<View> all = new ArrayList<>();
    collect(window, View.class, all);
    for (View v : all) {
      if (v.getId() == id && v.isShown() && (v.getGlobalVisibleRect(new Rect()) || holdsPage(v))) {
        return v;
      }
    }
    return null;
  }

  private int idOf(String name) {
    // Looks the name up in the app's package, or in the framework for android:id/ names;
    // getIdentifier returns 0 for an unknown name.
    int id = name.startsWith("android:id/")
        ? res.getIdentifier(name.substring("android:id/".length()), "id", "android")
        : res.getIdentifier(name, "id", pkg);
    if (id == 0) {
      throw new ScriptError("no id named " + name);
    }
    return id;
  }

  private String idName(int id) {
    // Inverse of idOf: framework ids come back with the android:id/ prefix and the app's ids as
    // the bare entry name. Ids without resources give null and so count as unnamed.
    if (id == View.NO_ID || id == 0) {
      return null;
    }
    try {
      String p = res.getResourcePackageName(id);
      String n = res.getResourceEntryName(id);
      return p.equals("android") ? "android:id/" + n : n;
    } catch (Resources.NotFoundException e) {
      return null;
    }
  }

  // ---------------------------------------------------------------- user actions

  private void click(String ref, int pos, boolean longClick) throws Exception {
    // With a row, the view must be a list: setSelection scrolls the row in, pump lays out the
    // rows, and the row's child is clicked. Without a row, the view itself is clicked, unless it
    // is disabled.
    View v = view(ref);
    // A negative POS from the script is treated the same as no POS.
    if (pos >= 0) {
      if (!(v instanceof AbsListView)) {
        throw new ScriptError(ref + " is not a list");
      }
      AbsListView list = (AbsListView) v;
      Adapter adapter = list.getAdapter();
      if (adapter == null || pos >= adapter.getCount()) {
        throw new ScriptError(ref + " has no row " + pos);
      }
      list.setSelection(pos);
      pump();
      // The child index is the position minus the first visible position: row 12 with row 10 first
      // on screen is child 2.
      View row = list.getChildAt(pos - list.getFirstVisiblePosition());
      long rowId = adapter.getItemId(pos);
      if (longClick) {
        // AbsListView has no public long press for a row, so its private performLongPress is
        // called by reflection with the row, position and id.
        Method m = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
        m.setAccessible(true);
        m.invoke(list, row, pos, rowId);
      } else {
        list.performItemClick(row, pos, rowId);
      }
      return;
    }
    if (!v.isEnabled()) {
      throw new ScriptError(ref + " is disabled");
    }
    if (longClick) {
      v.performLongClick();
    } else {
      v.performClick();
    }
  }

  private void type(String ref, String text) {
    View v = view(ref);
    if (!(v instanceof EditText)) {
      throw new ScriptError(ref + " is not a text field");
    }
    // Focuses the field, then replaces all of its text in one setText call, so it is never typed
    // key by key.
    v.requestFocus();
    ((EditText) v).setText(text);
  }

  private void select(String ref, int pos) {
    View v = view(ref);
    if (!(v instanceof AdapterView)) {
      throw new ScriptError(ref + " is not a spinner or list");
    }
    AdapterView<?> av = (AdapterView<?>) v;
    if (av.getAdapter() == null || pos < 0 || pos >= av.getAdapter().getCount()) {
      throw new ScriptError(ref + " has no item " + pos);
    }
    // Changes the selection directly; no item click is performed.
    av.setSelection(pos);
  }

  private void tap(String ref, float x, float y) throws Exception {
    // Sends a down and then an up at the same point, 60 ms apart with time running in between,
    // then lets 400 ms pass so that work the tap posts runs before the next line.
    View v = view(ref);
    long down = SystemClock.uptimeMillis();
    // Both events share the down time, as the events of one gesture do.
    MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
    runFor(60, null);
    e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
    runFor(400, null);
  }

  private void menu(String name) throws Exception {
    // home goes straight to onMenuItemSelected with an item carrying android.R.id.home. Any other
    // name must be in the prepared options menu and be visible and enabled, checked only when that
    // menu can be had; then the window performs the item by id.
    Activity a = topActivity();
    if (topDialog() != null) {
      throw new ScriptError("a dialog is open on top (answer it with dialog ...)");
    }
    if (name.equals("home")) {
      a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
      return;
    }
    int id = idOf(name);
    Menu menu = optionsMenu(a);
    if (menu != null) {
      MenuItem item = menu.findItem(id);
      if (item == null) {
        throw new ScriptError("the options menu has no item " + name);
      }
      if (!item.isVisible()) {
        throw new ScriptError("menu item " + name + " is hidden");
      }
      if (!item.isEnabled()) {
        throw new ScriptError("menu item " + name + " is disabled");
      }
    }
    a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
  }

  /** The window's prepared options menu, as the action bar and overflow show it (null if not to be had). */
  private static Menu optionsMenu(Activity a) {
    // Gets the window's private panel state for the options panel, creating it if needed, and runs
    // every public two-argument preparePanel on it so the activity's menu callbacks fill it. It
    // then reads the state's menu field. Any reflection or runtime failure gives null, and callers
    // then skip their checks or the menu line.
    try {
      Window w = a.getWindow();
      Method getPanelState = w.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
      getPanelState.setAccessible(true);
      Object state = getPanelState.invoke(w, Window.FEATURE_OPTIONS_PANEL, true);
      for (Method m : w.getClass().getMethods()) {
        if (m.getName().equals("preparePanel") && m.getParameterCount() == 2) {
          m.invoke(w, state, null);
        }
      }
      Field menu = state.getClass().getDeclaredField("menu");
      menu.setAccessible(true);
      return (Menu) menu.get(state);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  private void back() {
    // The back key goes to the top dialog when one is showing, and otherwise to the top activity;
    // hostDuties pops the activity if this finishes it.
    Dialog d = topDialog();
    if (d != null) {
      d.onBackPressed();
    } else {
      topActivity().onBackPressed();
    }
  }

  private void dialog(String what, int n) {
    // positive, negative and neutral click the AlertDialog's button only when it is shown; cancel
    // is a back press; item N clicks row N of the first shown list in the dialog.
    Dialog d = topDialog();
    if (d == null) {
      throw new ScriptError("no dialog is open");
    }
    switch (what) {
      case "positive":
      case "negative":
      case "neutral": {
        if (!(d instanceof AlertDialog)) {
          throw new ScriptError("the dialog on top has no " + what + " button (click its buttons by @N)");
        }
        int which = what.equals("positive") ? DialogInterface.BUTTON_POSITIVE
            : what.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        View b = ((AlertDialog) d).getButton(which);
        if (b == null || !b.isShown()) {
          throw new ScriptError("the dialog on top has no " + what + " button");
        }
        b.performClick();
        break;
      }
      case "cancel":
        d.onBackPressed();
        break;
      case "item": {
        if (n < 0) {
          throw new ScriptError("usage: dialog item N");
        }
        List<AbsListView> lists = new ArrayList<>();
        collect(d.getWindow().getDecorView(), AbsListView.class, lists);
        lists.removeIf(l -> !l.isShown());
        if (lists.isEmpty()) {
          throw new ScriptError("the dialog on top has no list");
        }
        AbsListView list = lists.get(0);
        if (list.getAdapter() == null || n >= list.getAdapter().getCount()) {
          throw new ScriptError("the dialog's list has no row " + n);
        }
        // The child index is the row minus the first visible position, as in click.
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(row, n, list.getAdapter().getItemId(n));
        break;
      }
      default:
        throw new ScriptError("usage: dialog positive|negative|neutral|cancel|item N");
    }
  }

  private void alarm() {
    // Fires the next scheduled alarm at once, whatever its set time; fails when none is scheduled.
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager shadow = shadowOf(am);
    ShadowAlarmManager.ScheduledAlarm next = shadow.peekNextScheduledAlarm();
    if (next == null) {
      throw new ScriptError("no alarm is scheduled");
    }
    shadow.fireAlarm(next);
  }

  // ---------------------------------------------------------------- camera frames

  private void frames(File dir, long millis, double fps) throws Exception {
    // Takes the folder's PNG and JPEG files, matching extensions in any case, sorts them by path
    // and plays them in a loop at FPS for the given time.
    File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g)"));
    if (files == null || files.length == 0) {
      throw new ScriptError("no PNG or JPEG images in " + dir);
    }
    Arrays.sort(files);
    if (fps <= 0) {
      throw new ScriptError("FPS must be positive");
    }
    FrameFeed feed = new FrameFeed(files, fps);
    runFor(millis, feed);
    // Dropped counts both frames skipped for lateness and frames no camera could take.
    out.println("(frames: " + feed.delivered + " delivered"
        + (feed.dropped > 0 ? ", " + feed.dropped + " dropped (no open camera previewing or no free buffer)" : "")
        + ")");
  }

  /** Images as NV21 preview frames of the open camera, each due at its time. */
  final class FrameFeed {
    final File[] files;
    final double fps;
    /**
     * Converted frames keyed by path and preview size, up to 256 MiB in total; past that limit,
     * new frames are converted each time and not kept.
     */
    final Map<String, byte[]> cache = new LinkedHashMap<>();
    long cachedBytes = 0;
    /**
     * Index of the next frame due; frame k falls due k/fps seconds after the feed starts.
     */
    int next = 0;
    int delivered = 0;
    int dropped = 0;

    FrameFeed(File[] files, double fps) {
      this.files = files;
      this.fps = fps;
    }

    long dueNanos(int k) {
      // At 20 fps, frame 3 is due at round(3e9 / 20) = 150000000 ns.
      return Math.round(k * 1e9 / fps);
    }

    long nanosUntilNext(long elapsed) {
      // Negative when the next frame is already overdue.
      return dueNanos(next) - elapsed;
    }

    void deliverDue(long elapsed) throws Exception {
      // Delivers only the newest due frame: if frames 4 to 6 are all due, 4 and 5 count as dropped
      // and 6 is sent. The file is the frame index modulo the file count, so the images loop.
      if (elapsed < dueNanos(next)) {
        return;
      }
      // A camera that falls behind skips frames; it never sends a burst of old ones.
      int k = next;
      while (dueNanos(k + 1) <= elapsed) {
        k++;
        dropped++;
      }
      next = k + 1;
      HostCamera camera = HostCamera.current;
      // A frame that falls due while no camera is previewing counts as dropped, and the feed still
      // moves past it.
      if (camera == null || !camera.isPreviewing()) {
        dropped++;
        return;
      }
      // The image is scaled to the preview size the app set on the camera.
      Camera.Size size = camera.camera.getParameters().getPreviewSize();
      byte[] frame = nv21(files[k % files.length], size.width, size.height);
      if (camera.deliver(frame)) {
        delivered++;
      } else {
        dropped++;
      }
    }

    byte[] nv21(File file, int w, int h) throws Exception {
      String key = file.getPath() + "@" + w + "x" + h;
      byte[] frame = cache.get(key);
      if (frame == null) {
        // ImageIO returns null for a file it cannot decode, which becomes a ScriptError.
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
          throw new ScriptError("cannot read image " + file);
        }
        frame = toNv21(image, w, h);
        if (cachedBytes + frame.length <= 256L * 1024 * 1024) {
          cache.put(key, frame);
          cachedBytes += frame.length;
        }
      }
      return frame;
    }
  }

  static byte[] toNv21(BufferedImage image, int w, int h) {
    // Scales the image to w×h with bilinear filtering, then writes the full-size Y plane followed
    // by interleaved V and U pairs, one pair per 2×2 block, for w*h*3/2 bytes. The coefficients
    // are BT.601 studio-range integer ones: +128 rounds and >>8 divides by 256.
    BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = scaled.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    int[] rgb = scaled.getRGB(0, 0, w, h, null, 0, w);
    byte[] nv21 = new byte[w * h * 3 / 2];
    for (int i = 0; i < w * h; i++) {
      int c = rgb[i];
      int r = (c >> 16) & 0xff;
      int gg = (c >> 8) & 0xff;
      int b = c & 0xff;
      // Pure white gives ((66+129+25)*255 + 128) >> 8 = 219, plus 16 is 235.
      nv21[i] = (byte) clamp(((66 * r + 129 * gg + 25 * b + 128) >> 8) + 16);
    }
    int uv = w * h;
    // With an odd width or height, the last column or row adds no chroma block.
    for (int y = 0; y + 1 < h; y += 2) {
      for (int x = 0; x + 1 < w; x += 2) {
        int r = 0;
        int gg = 0;
        int b = 0;
        for (int dy = 0; dy < 2; dy++) {
          for (int dx = 0; dx < 2; dx++) {
            int c = rgb[(y + dy) * w + x + dx];
            r += (c >> 16) & 0xff;
            gg += (c >> 8) & 0xff;
            b += c & 0xff;
          }
        }
        r /= 4;
        gg /= 4;
        b /= 4;
        // Each row of blocks takes w bytes, so block (x, y) lands at w*h + (y/2)*w + x, with V
        // first and U second, as NV21 orders them.
        int at = uv + (y / 2) * w + x;
        // For gray, where r = g = b, the chroma weights cancel (112-94-18 = 0 and -38-74+112 = 0),
        // so both bytes come to 128.
        nv21[at] = (byte) clamp(((112 * r - 94 * gg - 18 * b + 128) >> 8) + 128);
        nv21[at + 1] = (byte) clamp(((-38 * r - 74 * gg + 112 * b + 128) >> 8) + 128);
      }
    }
    return nv21;
  }

  private static int clamp(int v) {
    return v < 0 ? 0 : Math.min(255, v);
  }

  // ---------------------------------------------------------------- show

  private void show() {
    // Prints the screen as a script author reads it: the activity and its title, then its views,
    // its options menu and the top dialog. After those come new toasts, fitness data points,
    // notifications and the last intent. The activity's controls are numbered only when no dialog
    // is open, because @N then refers to the dialog.
    out.println("---- screen");
    Entry top = top();
    if (top == null) {
      out.println("no activity");
    } else {
      Activity a = top.activity;
      // The action bar's title wins over the activity's own title when there is a bar and it has a
      // title.
      CharSequence barTitle = a.getActionBar() != null ? a.getActionBar().getTitle() : null;
      out.println("activity: " + a.getClass().getName().replace(pkg + ".", "")
          + "  title \"" + (barTitle != null ? barTitle : a.getTitle()) + "\"");
      List<Dialog> dialogs = showingDialogs();
      boolean numbered = dialogs.isEmpty();
      printViews(a.getWindow().getDecorView(), numbered, Collections.emptyList());
      Menu menu = optionsMenu(a);
      if (menu != null && menu.size() > 0) {
        StringBuilder sb = new StringBuilder("menu:");
        for (int i = 0; i < menu.size(); i++) {
          MenuItem item = menu.getItem(i);
          // Items without an id print as -.
          String name = item.getItemId() == 0 ? "-" : idName(item.getItemId());
          sb.append("  ").append(name).append(" \"").append(item.getTitle()).append('"');
          if (!item.isVisible()) {
            sb.append(" (hidden)");
          } else if (!item.isEnabled()) {
            sb.append(" (disabled)");
          }
        }
        out.println(sb);
      }
      if (!dialogs.isEmpty()) {
        Dialog d = dialogs.get(dialogs.size() - 1);
        printDialog(d);
        if (dialogs.size() > 1) {
          out.println("  (" + (dialogs.size() - 1) + " more dialog(s) open below it)");
        }
      }
    }
    List<Toast> toasts = shadowOf(app).getShownToasts();
    // Only toasts shown since the last show are printed.
    for (int i = toastsSeen; i < toasts.size(); i++) {
      out.println("toast: \"" + toastText(toasts.get(i)) + "\"");
    }
    toastsSeen = toasts.size();
    // Every point in HistoryApi.insertedPoints is printed at each show; heart rate is named in
    // words and other types are printed as they are.
    for (DataPoint p : HistoryApi.insertedPoints()) {
      DataType type = p.getDataSource().getDataType();
      StringBuilder values = new StringBuilder();
      for (float value : p.getValues()) {
        values.append(values.length() > 0 ? ", " : "").append(value);
      }
      out.println("google fit: " + (type == DataType.TYPE_HEART_RATE_BPM ? "heart rate" : type) + " " + values
          + " at " + String.format("%tF %<tT", p.getTimestamp(TimeUnit.MILLISECONDS)));
    }
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
      Notification n = sbn.getNotification();
      CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
      CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
      StringBuilder sb = new StringBuilder("notification " + sbn.getId() + ": \"" + title + "\" \"" + text + "\"");
      if (n.contentIntent != null) {
        // The intent a notification opens is read from its PendingIntent's saved intent.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        if (opens != null) {
          sb.append(" opens ").append(describe(opens));
        }
      }
      out.println(sb);
    }
    if (lastIntent != null) {
      out.println("last intent: " + describe(lastIntent));
    }
    out.println("----");
    out.flush();
  }

  private void printDialog(Dialog d) {
    // Prints the dialog's class and title, then its shown AlertDialog buttons by name, then its
    // views numbered. The button views and the framework title views print no line of their own
    // because the header already shows them, but their children are still walked.
    CharSequence title = null;
    Object shadow = Shadow.extract(d);
    if (shadow instanceof ShadowDialog) {
      title = ((ShadowDialog) shadow).getTitle();
    }
    out.println("dialog: " + d.getClass().getSimpleName() + (title != null && title.length() > 0 ? "  title \"" + title + "\"" : ""));
    List<Integer> skip = new ArrayList<>();
    if (d instanceof AlertDialog) {
      AlertDialog ad = (AlertDialog) d;
      String[] names = {"positive", "negative", "neutral"};
      int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 3; i++) {
        TextView b = ad.getButton(which[i]);
        if (b != null && b.isShown()) {
          sb.append("  ").append(names[i]).append(" \"").append(b.getText()).append('"');
          skip.add(b.getId());
        }
      }
      if (sb.length() > 0) {
        out.println("  buttons:" + sb);
      }
    }
    skip.add(res.getIdentifier("alertTitle", "id", "android"));
    skip.add(res.getIdentifier("title", "id", "android"));
    printViews(d.getWindow().getDecorView(), true, skip);
  }

  private void printViews(View root, boolean numbered, List<Integer> skip) {
    List<View> controls = numbered ? unnamedControls(root, this) : Collections.emptyList();
    printView(root, root, controls, skip);
  }

  private void printView(View v, View root, List<View> controls, List<Integer> skip) {
    // A view that is not shown, or lies outside the visible area and holds no WebView, is skipped
    // along with its children. The root is kept even with no visible area.
    if (!v.isShown() || (v != root && !v.getGlobalVisibleRect(new Rect()) && !holdsPage(v))) {
      return;
    }
    String name = idName(v.getId());
    boolean appId = name != null && !name.startsWith("android:");
    int n = controls.indexOf(v);
    // The label is the app's id name, else the @N number, else none; framework-named views print
    // as -.
    String ref = appId ? name : n >= 0 ? "@" + (n + 1) : null;
    if (v instanceof AdapterView) {
      // An AdapterView prints its rows itself, and its children are not walked further.
      printAdapterView((AdapterView<?>) v, ref != null ? ref : name != null ? name : "-");
      return;
    }
    if (!skip.contains(v.getId())) {
      StringBuilder line = new StringBuilder();
      if (v instanceof TextView) {
        TextView t = (TextView) v;
        CharSequence text = t.getText();
        if (text != null && text.length() > 0) {
          line.append(" \"").append(oneLine(text)).append('"');
        } else if (v instanceof EditText) {
          line.append(" \"\"");
          if (t.getHint() != null) {
            line.append(" hint \"").append(oneLine(t.getHint())).append('"');
          }
        }
      }
      if (v instanceof Checkable) {
        line.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
      }
      // Only the app's own leaf views, not framework views, text views or groups, are drawn to
      // find their texts.
      if (!(v instanceof TextView) && !(v instanceof ViewGroup) && !v.getClass().getName().startsWith("android.")) {
        String drawn = drawnTexts(v);
        if (!drawn.isEmpty()) {
          line.append(" drawn ").append(drawn);
        }
      }
      if (v instanceof WebView) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
        if (page != null) {
          // For a WebView, the HTML last loaded with a base URL is turned into plain text.
          line.append(" page \"").append(oneLine(Html.fromHtml(page.data, Html.FROM_HTML_MODE_LEGACY).toString().trim())).append('"');
        }
      }
      if (v instanceof ImageView) {
        Drawable dr = ((ImageView) v).getDrawable();
        if (dr != null) {
          line.append(" image ").append(dr.getIntrinsicWidth()).append('x').append(dr.getIntrinsicHeight());
        }
      }
      // A line is printed only when the view has a label or something to show, but its children
      // are visited either way.
      if ((ref != null && appId) || line.length() > 0 || ref != null) {
        if (!v.isEnabled()) {
          line.append(" disabled");
        }
        out.println("  " + (ref != null ? ref : "-") + " " + v.getClass().getSimpleName() + line);
      }
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        printView(g.getChildAt(i), root, controls, skip);
      }
    }
  }

  /** Robolectric's WebView lays out no page, so it and the panel around it are 0 high where Android fits them to the page. */
  private static boolean holdsPage(View v) {
    // True for a WebView itself or any view containing one, since collect tests the root too.
    List<WebView> pages = new ArrayList<>();
    collect(v, WebView.class, pages);
    return !pages.isEmpty();
  }

  private void printAdapterView(AdapterView<?> av, String ref) {
    // A view that is not an AbsListView prints its selected position, that item's texts and the
    // count; a list prints its count and every laid-out row with its texts and check state.
    Adapter adapter = av.getAdapter();
    int count = adapter == null ? 0 : adapter.getCount();
    StringBuilder sb = new StringBuilder("  " + ref + " " + av.getClass().getSimpleName());
    if (!(av instanceof AbsListView)) {
      int sel = av.getSelectedItemPosition();
      sb.append(" selected ").append(sel);
      View selected = av.getSelectedView();
      if (selected != null) {
        sb.append(" \"").append(texts(selected)).append('"');
      }
      sb.append(" of ").append(count);
      out.println(sb);
      return;
    }
    sb.append(" rows ").append(count);
    out.println(sb);
    AbsListView list = (AbsListView) av;
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      int pos = list.getFirstVisiblePosition() + i;
      // A checkable row prints checked or nothing; otherwise its first checkable child, if shown,
      // gives checked or unchecked; a ListView with a choice mode overrides both with its own
      // checked state.
      String state = row instanceof Checkable ? (((Checkable) row).isChecked() ? " checked" : "") : "";
      List<Checkable> boxes = new ArrayList<>();
      collect(row, Checkable.class, boxes);
      if (!(row instanceof Checkable) && !boxes.isEmpty() && ((View) boxes.get(0)).isShown()) {
        state = boxes.get(0).isChecked() ? " checked" : " unchecked";
      }
      if (list instanceof ListView && list.getChoiceMode() != AbsListView.CHOICE_MODE_NONE && list.isItemChecked(pos)) {
        state = " checked";
      }
      out.println("    row " + pos + ": \"" + texts(row) + "\"" + state);
    }
    // When fewer rows are laid out than the adapter holds, the range on screen is printed, for
    // example rows 0-7 of 20.
    if (list.getChildCount() < count) {
      out.println("    (rows " + list.getFirstVisiblePosition() + "-"
          + (list.getFirstVisiblePosition() + list.getChildCount() - 1) + " of " + count + " on screen)");
    }
  }

  /** The texts a view of the app draws itself, as the user reads them on the screen. */
  private static String drawnTexts(View v) {
    // Draws the view once into a throwaway bitmap through a Canvas that records text calls instead
    // of painting them, so texts a custom view paints itself can be printed. Other draw calls
    // paint into the bitmap as usual, and drawing runs the view's own draw code. Blank texts are
    // dropped.
    if (v.getWidth() <= 0 || v.getHeight() <= 0) {
      return "";
    }
    List<String> texts = new ArrayList<>();
    Canvas recorder = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(char[] text, int index, int count, float x, float y, android.graphics.Paint paint) {
        texts.add(new String(text, index, count));
      }

      @Override
      public void drawText(String text, float x, float y, android.graphics.Paint paint) {
        texts.add(text);
      }

      @Override
      public void drawText(String text, int start, int end, float x, float y, android.graphics.Paint paint) {
        texts.add(text.substring(start, end));
      }

      @Override
      public void drawText(CharSequence text, int start, int end, float x, float y, android.graphics.Paint paint) {
        texts.add(text.subSequence(start, end).toString());
      }

      @Override
      public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
          float x, float y, boolean isRtl, android.graphics.Paint paint) {
        texts.add(new String(text, index, count));
      }

      @Override
      public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
          float x, float y, boolean isRtl, android.graphics.Paint paint) {
        texts.add(text.subSequence(start, end).toString());
      }

      @Override
      public void drawTextOnPath(String text, android.graphics.Path path, float hOffset, float vOffset,
          android.graphics.Paint paint) {
        texts.add(text);
      }
    };
    v.draw(recorder);
    StringBuilder sb = new StringBuilder();
    for (String t : texts) {
      if (!t.trim().isEmpty()) {
        sb.append(sb.length() > 0 ? " " : "").append('"').append(oneLine(t)).append('"');
      }
    }
    return sb.toString();
  }

  private static String texts(View v) {
    // Joins the non-empty texts of every shown TextView in the view, itself included, in
    // depth-first order, separated by |.
    List<TextView> tvs = new ArrayList<>();
    collect(v, TextView.class, tvs);
    StringBuilder sb = new StringBuilder();
    for (TextView t : tvs) {
      if (t.isShown() && t.getText() != null && t.getText().length() > 0) {
        if (sb.length() > 0) {
          sb.append(" | ");
        }
        sb.append(oneLine(t.getText()));
      }
    }
    return sb.toString();
  }

  private static String oneLine(CharSequence s) {
    // Newlines become a literal \n, so each printed item stays on one output line.
    return s.toString().replace("\n", "\\n");
  }

  private static String toastText(Toast t) {
    // Reads the text field of the toast's shadow by reflection; when that fails or holds null,
    // falls back to the texts of the toast's view, or to an empty string.
    try {
      Object shadow = Shadow.extract(t);
      Field f = shadow.getClass().getDeclaredField("text");
      f.setAccessible(true);
      Object text = f.get(shadow);
      if (text != null) {
        return text.toString();
      }
    } catch (ReflectiveOperationException e) {
      // fall through to the view
    }
    return t.getView() != null ? texts(t.getView()) : "";
  }

  private String describe(Intent intent) {
    // Lists the action, then the class or else the package, then data, type and extras, with
    // extras in the order the Bundle's key set gives.
    StringBuilder sb = new StringBuilder();
    if (intent.getAction() != null) {
      sb.append("action ").append(intent.getAction());
    }
    if (intent.getComponent() != null) {
      sb.append(sb.length() > 0 ? ", " : "").append("class ").append(intent.getComponent().getClassName());
    } else if (intent.getPackage() != null) {
      sb.append(sb.length() > 0 ? ", " : "").append("package ").append(intent.getPackage());
    }
    if (intent.getData() != null) {
      sb.append(", data ").append(intent.getData());
    }
    if (intent.getType() != null) {
      sb.append(", type ").append(intent.getType());
    }
    Bundle extras = intent.getExtras();
    if (extras != null && !extras.isEmpty()) {
      sb.append(", extras {");
      boolean first = true;
      for (String key : extras.keySet()) {
        sb.append(first ? "" : ", ").append(key).append('=').append(extras.get(key));
        first = false;
      }
      sb.append('}');
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- screenshot

  private void screenshot(File file) throws Exception {
    // Draws the activity's window with its dialogs on top and writes it as a PNG, creating folders
    // first. Null means the decor has no size yet.
    Bitmap bitmap = drawWindows(topActivity());
    if (bitmap == null) {
      throw new ScriptError("the window is not laid out yet");
    }
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    try (OutputStream os = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    out.println("(screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + file + ")");
  }

  /**
   * The display: draws the window on top and its dialogs when one of them changed, at most once a
   * frame, as a phone does. Drawing runs what moves in a view's draw, such as a ViewPager's scroll.
   */
  private void display() {
    // Redraws only when at least FRAME_MS of uptime has passed since the last redraw and the
    // activity's decor or a dialog's decor is dirty; pump calls this every time.
    Entry top = top();
    long now = SystemClock.uptimeMillis();
    if (top == null || top.activity.isFinishing() || now - lastFrame < FRAME_MS) {
      return;
    }
    // peekDecorView does not create the decor, so a window that is not set up yet is left alone.
    View decor = top.activity.getWindow().peekDecorView();
    boolean dirty = decor != null && decor.isDirty();
    for (Dialog d : showingDialogs()) {
      dirty |= d.getWindow().getDecorView().isDirty();
    }
    if (dirty) {
      lastFrame = now;
      drawWindows(top.activity);
    }
  }

  /** Draws the activity's window and the dialogs over it into one picture; null before layout. */
  private Bitmap drawWindows(Activity a) {
    // Paints black, then the activity's decor, then each showing dialog in window order. A dialog
    // asking for FLAG_DIM_BEHIND first gets a dark layer over everything drawn so far, and is then
    // placed by its gravity, centred when none is set. On the 720×1280 screen, a 300×200 dialog is
    // drawn at (210, 540).
    View decor = a.getWindow().getDecorView();
    int width = decor.getWidth();
    int height = decor.getHeight();
    if (width <= 0 || height <= 0) {
      return null;
    }
    if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
      frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    Canvas canvas = new Canvas(frame);
    canvas.drawColor(Color.BLACK);
    decor.draw(canvas);
    for (Dialog d : showingDialogs()) {
      View dv = d.getWindow().getDecorView();
      WindowManager.LayoutParams lp = d.getWindow().getAttributes();
      if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
        // A dimAmount of 0.6 gives an alpha of 153.
        canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
      }
      Rect at = new Rect();
      Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, dv.getWidth(), dv.getHeight(),
          new Rect(0, 0, width, height), at);
      canvas.save();
      canvas.translate(at.left, at.top);
      dv.draw(canvas);
      canvas.restore();
    }
    // This is the shared frame, which the next draw overwrites.
    return frame;
  }

  // ---------------------------------------------------------------- Android's services

  /**
   * Android's camera service for the host: remembers the open camera, keeps the queue of callback
   * buffers the app adds, and hands a frame to the preview callback the app set.
   */
  @Implements(Camera.class)
  public static class HostCamera extends ShadowCamera {
    /**
     * The camera most recently opened and not yet released; FrameFeed reads it to deliver frames.
     * It is static because cameras are opened through the static Camera.open.
     */
    static HostCamera current;

    Camera camera;
    private Camera.PreviewCallback callback;
    private boolean withBuffer;
    private boolean oneShot;
    /**
     * Buffers queued by the app, used oldest first by deliver in buffer mode.
     */
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();

    /**
     * Both open variants go through ShadowCamera and then record the new camera as current.
     */
    @Implementation
    protected static Camera open() {
      return opened(ShadowCamera.open());
    }

    @Implementation
    protected static Camera open(int cameraId) {
      return opened(ShadowCamera.open(cameraId));
    }

    private static Camera opened(Camera camera) {
      HostCamera shadow = Shadow.extract(camera);
      shadow.camera = camera;
      current = shadow;
      return camera;
    }

    @Override
    @Implementation
    protected void release() {
      super.release();
      // Releasing an older camera leaves a newer current camera in place.
      if (current == this) {
        current = null;
      }
    }

    @Override
    @Implementation
    protected void setDisplayOrientation(int degrees) {
      // Android keeps the sensor orientation of CameraInfo; only the preview turns.
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
      // Each way of setting a callback resets the mode flags. The plain and one-shot ways drop
      // queued buffers, while the buffer way drops them only when the callback is cleared.
      super.setPreviewCallback(cb);
      callback = cb;
      withBuffer = false;
      oneShot = false;
      buffers.clear();
    }

    @Override
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
      super.setOneShotPreviewCallback(cb);
      callback = cb;
      withBuffer = false;
      oneShot = true;
      buffers.clear();
    }

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
      super.setPreviewCallbackWithBuffer(cb);
      callback = cb;
      withBuffer = true;
      oneShot = false;
      if (cb == null) {
        buffers.clear();
      }
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
      super.addCallbackBuffer(buffer);
      buffers.add(buffer);
    }

    /** Delivers one NV21 frame as the camera would; false when it is dropped. */
    boolean deliver(byte[] frame) {
      // In buffer mode, takes the oldest queued buffer and drops the frame when none is queued or
      // the buffer is too small; the buffer does not go back into the queue, so the app must add
      // it again. Otherwise each frame gets a fresh array. A one-shot callback is cleared before
      // it is called, so it receives one frame.
      Camera.PreviewCallback cb = callback;
      if (cb == null || !isPreviewing() || isReleased()) {
        return false;
      }
      byte[] data;
      if (withBuffer) {
        data = buffers.poll();
        // A 640×480 preview needs 640*480*3/2 = 460800 bytes.
        if (data == null || data.length < frame.length) {
          return false;
        }
      } else {
        data = new byte[frame.length];
      }
      System.arraycopy(frame, 0, data, 0, frame.length);
      if (oneShot) {
        callback = null;
      }
      // Called on the thread that runs runFor, which is the script thread, before pump runs the
      // looper.
      cb.onPreviewFrame(data, camera);
      return true;
    }
  }

  /**
   * The device's accounts for the host: an account added by the script answers its token for any
   * token type the app asks, until the app invalidates it.
   */
  @Implements(AccountManager.class)
  public static class HostAccountManager extends ShadowAccountManager {
    /**
     * Script tokens per account, shared by all instances; a token found in the superclass's store
     * for the asked type comes first.
     */
    static final Map<Account, String> tokens = new HashMap<>();

    @Override
    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
      // The stored token for the type wins; otherwise the script's token answers any type.
      String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
      return token != null ? token : tokens.get(account);
    }

    @Override
    @Implementation
    protected String peekAuthToken(Account account, String authTokenType) {
      String token = super.peekAuthToken(account, authTokenType);
      return token != null ? token : tokens.get(account);
    }

    @Override
    @Implementation
    protected void invalidateAuthToken(String accountType, String authToken) {
      super.invalidateAuthToken(accountType, authToken);
      // Removes the token from every account that holds it, so later lookups fall back to what the
      // superclass holds, possibly null.
      tokens.values().removeIf(t -> t.equals(authToken));
    }

    /** Android's account chooser: the device's first account of the type, as a user picks it. */
    @Implementation
    protected android.accounts.AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType,
        String authTokenType, String[] features, Activity activity, Bundle addAccountOptions,
        Bundle getAuthTokenOptions, android.accounts.AccountManagerCallback<Bundle> callback,
        android.os.Handler handler) {
      // With no account of the type, runs the add-account flow; otherwise asks for the first
      // account's token, ignoring the features.
      Account[] accounts = getAccountsByType(accountType);
      if (accounts.length == 0) {
        return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
      }
      return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
    }
  }
}
