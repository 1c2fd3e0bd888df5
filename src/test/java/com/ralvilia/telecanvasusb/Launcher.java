package com.ralvilia.telecanvasusb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;

import com.ralvilia.telecanvasusb.activities.MainActivity;

import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, outside the test run (see the README). Only the
 * host's part is done here: the storage folder becomes the device's storage, all-files access is
 * granted (unless access=false), a stick folder (the root of its own file system, such as /dev/shm)
 * becomes a USB stick, MainActivity is launched, and the main looper runs for the given seconds while what the
 * app logs and shows is printed.
 * Properties: storage (the folder), seconds, and optional stick and access.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("telecanvas.report.uri", "http://127.0.0.1:8089/smartbus/acra/TeleCanvasUSB");
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        JUnitCore.runClasses(Launcher.class).getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(0);
    }

    @Test
    public void run() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        ShadowEnvironment.addExternalDir("volume");
        if ("false".equals(System.getProperty("access"))) {
            AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                    BuildConfig.APPLICATION_ID, AppOpsManager.MODE_ERRORED);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String shown = "";
        int logs = 0;
        int toasts = 0;
        for (long ms = 0; ms <= 1000 * Long.getLong("seconds"); ms += 100) {
            Screen.run(100);
            String time = String.format("%6.1f s  ", ms / 1000.0);
            List<ShadowLog.LogItem> items = ShadowLog.getLogs();
            for (; logs < items.size(); logs++) {
                ShadowLog.LogItem item = items.get(logs);
                if (item.tag.equals("MainActivity") || item.tag.equals("ContentPlayerView")) {
                    System.out.println(time + "log " + item.tag + ": " + item.msg);
                }
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println(time + "toast " + ShadowToast.getTextOfLatestToast());
            }
            Activity activity = controller.get();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println(time + "starts " + intent);
            }
            if (!shown.equals(Screen.showing(activity))) {
                System.out.println(time + "shows " + (shown = Screen.showing(activity)));
            }
        }
    }
}
