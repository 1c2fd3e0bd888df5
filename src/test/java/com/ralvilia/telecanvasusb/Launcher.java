/*
 * Runs the app interactively under Robolectric by starting the run test through JUnit from a plain
 * main method. run sets up storage and access, launches MainActivity, then loops in 100 ms ticks:
 * it hands any typed lines to act, advances the app's clock with Screen.run, and sleeps off the
 * rest of the real 100 ms. It then prints new log lines from two tags, new toasts, activities the
 * top one has started, and any change in what the top activity shows. A deque of activity
 * controllers, with the foreground activity at its head, is shared by act and the loop, which push
 * started activities and pop finished ones.
 */
package com.ralvilia.telecanvasusb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvilia.telecanvasusb.activities.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, outside the test run (see the README). Only the
 * host's part is done here: the storage folder becomes the device's storage, all-files access is
 * granted (unless access=false), a stick folder (the root of its own file system, such as /dev/shm)
 * becomes a USB stick, MainActivity is launched, the app's own activities are started and closed as
 * it asks, and the main looper runs for the given seconds while what the app logs and shows is
 * printed. Lines typed on the input act as the user: "touch", "click TEXT" (the view showing TEXT,
 * topmost window first), "scroll" (down a page), "mount STICK", "unmount", "grant" (all-files access, then the app resumes).
 * Properties: storage (the folder), seconds, and optional stick and access.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class Launcher {
    /**
     * JUnitCore is used so the Robolectric runner builds the sandbox before run executes; failures
     * appear only as printed traces, and the exit status is 0 either way.
     */
    public static void main(String[] args) {
        // Set before JUnitCore starts the runner, which reads this property when it loads its
        // Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The same host, port and path that TeleCanvasApplicationTest serves with its local
        // HttpServer.
        System.setProperty("telecanvas.report.uri", "http://127.0.0.1:8089/smartbus/acra/TeleCanvasUSB");
        // Gives the process a default handler up front, as Android always has one, and prints
        // whatever reaches it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        JUnitCore.runClasses(Launcher.class).getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(0);
    }

    /**
     * Sets the shadow AppOpsManager's mode for all-files access for this uid and package:
     * MODE_ALLOWED grants it and MODE_ERRORED refuses it.
     */
    private static void allFilesAccess(int mode) {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), BuildConfig.APPLICATION_ID, mode);
    }

    /** Clicks the first view showing text, or its clickable ancestor; null when none shows it. */
    private static Boolean click(View view, String text) {
        // A hidden view hides its whole subtree, and null lets the caller go on searching.
        if (!view.isShown()) return null;
        if (view instanceof ViewGroup) {
            // Children are visited last to first, so the child drawn on top is matched before
            // those under it.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                Boolean clicked = click(((ViewGroup) view).getChildAt(i), text);
                // Any non-null result, true or false, ends the search, so only the first view
                // showing the text is ever acted on.
                if (clicked != null) return clicked;
            }
        }
        // TextViews match on their text and other views on their content description, in both
        // cases only by whole, exact equality.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown == null || !text.equals(shown.toString())) return null;
        // Climbs from the matched view until the parent is no longer a View. A direct child of an
        // AdapterView gets an item click with its position and id; otherwise the first clickable
        // view on the way, which may be the matched view itself, gets performClick.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            // Checked before isClickable, so a clickable list row still goes through the list's
            // item click.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.isClickable()) return v.performClick();
        }
        // A match with nothing clickable above it returns false, which still stops the search in
        // the caller.
        return false;
    }

    /**
     * Depth-first from the given view: the first view that can scroll down moves by its own
     * height, one page, and its children are not visited. Every branch of a group that cannot
     * scroll is visited, so several scrollable siblings each scroll.
     */
    private static void scroll(View view) {
        if (view.canScrollVertically(1)) {
            view.scrollBy(0, view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scroll(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Lines arrive already trimmed, and a line matching none of the commands is ignored. The head
     * controller is the foreground activity.
     */
    private static void act(String line, Deque<ActivityController<? extends Activity>> activities) {
        Activity top = activities.peek().get();
        if (line.equals("touch")) {
            // A down then an up at (10, 10) make one tap.
            top.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
            top.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        } else if (line.equals("grant")) {
            // Pausing and resuming runs the activity's resume path again, now with access allowed;
            // MainActivityTest grants access the same way.
            allFilesAccess(AppOpsManager.MODE_ALLOWED);
            activities.peek().pause().resume();
        } else if (line.startsWith("mount ")) {
            // The property is set before the broadcast, so UsbStick already reports the stick when
            // the app reacts. substring(6) drops "mount ".
            System.setProperty("stick", line.substring(6));
            top.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(line.substring(6)))));
        } else if (line.equals("unmount")) {
            // clearProperty returns the previous value, so the same folder given to mount is named
            // in the broadcast, and UsbStick stops reporting it.
            top.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File(System.clearProperty("stick")))));
        } else if (line.equals("scroll")) {
            // Only the top activity's window is scrolled.
            scroll(top.getWindow().getDecorView());
        } else if (line.startsWith("click ")) {
            // The window views are walked from the end of the list, so a dialog or popup added
            // after the activity window is searched first. The loop stops at the first non-null
            // result.
            List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
            Boolean clicked = null;
            for (int i = windows.size() - 1; i >= 0 && clicked == null; i--) clicked = click(windows.get(i), line.substring(6));
            // A click result comes from performClick or performItemClick, boxed through
            // Boolean.valueOf, so it is compared by identity with TRUE. Both null and false print
            // "nothing to click".
            System.out.println(clicked == Boolean.TRUE ? "clicked" : "nothing to click");
        }
    }

    @Test
    public void run() throws Exception {
        // The storage property must be set; the folder becomes the device's external storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        ShadowEnvironment.addExternalDir("volume");
        // Only the exact value "false" refuses access; any other value or none leaves the shadow's
        // default.
        if ("false".equals(System.getProperty("access"))) allFilesAccess(AppOpsManager.MODE_ERRORED);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
        // setup takes MainActivity through create, start and resume.
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        // Holds the last printed screen description. It starts empty, so the first tick always
        // prints what is shown.
        String shown = "";
        // logs and toasts count the entries already printed, so each tick prints only what was
        // added since the last one.
        int logs = 0;
        int toasts = 0;
        // ms is the app's time. The seconds property is required; for seconds=3 the loop makes 31
        // ticks, ms 0 to 3000.
        for (long ms = 0; ms <= 1000 * Long.getLong("seconds"); ms += 100) {
            // Real-time deadline for this tick, taken before input is handled and the clock is
            // moved on.
            long step = System.currentTimeMillis() + 100;
            while (input.ready()) act(input.readLine().trim(), activities);
            Screen.run(100);
            // The app's clock keeps to real time, so a person can act on what is shown.
            Thread.sleep(Math.max(0, step - System.currentTimeMillis()));
            // For example, ms = 1500 gives "   1.5 s  ".
            String time = String.format("%6.1f s  ", ms / 1000.0);
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (; logs < items.size(); logs++) {
                ShadowLog.LogItem item = items.get(logs);
                // Only these two tags are printed; other log lines are still counted as seen.
                if (item.tag.equals("MainActivity") || item.tag.equals("ContentPlayerView")) {
                    System.out.println(time + "log " + item.tag + ": " + item.msg);
                }
            }
            List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shownToasts.size(); toasts++) {
                // The toast's text is read from the private text field of its Robolectric shadow
                // by reflection.
                Field text = ShadowToast.class.getDeclaredField("text");
                text.setAccessible(true);
                System.out.println(time + "toast " + text.get(Shadow.extract(shownToasts.get(toasts))));
            }
            AppCompatActivity top = (AppCompatActivity) activities.peek().get();
            // Drains every started intent recorded for the top activity and prints it. Only
            // explicit intents, those with a component, are built and pushed, after pausing the
            // current head; implicit ones such as settings screens are only printed.
            for (Intent intent; (intent = shadowOf(top).getNextStartedActivity()) != null; ) {
                System.out.println(time + "starts " + intent);
                if (intent.getComponent() != null) {
                    activities.peek().pause();
                    activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
                }
            }
            // A finishing activity is destroyed and the one below it resumes; because of the size
            // check, the bottom of the deque is never popped.
            if (top.isFinishing() && activities.size() > 1) {
                activities.pop().pause().destroy();
                activities.peek().resume();
            }
            // Read again, since the deque may have changed above.
            top = (AppCompatActivity) activities.peek().get();
            // Every activity shown here must have a view with id root whose first child carries
            // the rotation, and a support action bar; MainActivity also reports its content
            // through Screen.showing.
            String now = top.getLocalClassName() + (top instanceof MainActivity ? ": " + Screen.showing(top) : "")
                    + (top.getSupportActionBar().isShowing() ? ", action bar" : "")
                    + ", turned " + ((ViewGroup) top.findViewById(R.id.root)).getChildAt(0).getRotation();
            if (!shown.equals(now)) System.out.println(time + "shows " + (shown = now));
        }
    }
}
