/*
 * Drives MainActivity through its playback, storage-access and stick scenarios on the storage that
 * StorageTest prepares. Each test writes fixture files with media, sets preferences, builds the
 * activity, then moves the app's clock with Screen.run or waitFor and checks what Screen.showing
 * reports, along with toasts, started intents and the local folder's contents. A stick is plugged
 * in by setting the stick property to STICK's parent, which UsbStick turns into a second volume.
 * Covered are defaults, play order, pausing, built-in slides, all-files access, the copy options,
 * a missing or unavailable stick and a mount broadcast.
 */
package com.ralvilia.telecanvasusb.activities;

import static com.ralvilia.telecanvasusb.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.ralvilia.telecanvasusb.Screen;
import com.ralvilia.telecanvasusb.TeleCanvasApplication;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StorageTest {
    @Test
    public void startsFullScreenWithDefaultsWrittenOnce() {
        // Written before the activity starts, so the check below shows that writing the defaults
        // leaves an existing value alone.
        preferences.edit().putInt("image_delay", 3).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof TeleCanvasApplication);
        assertTrue(ACRA.INSTANCE.isInitialised());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Defaults written on first start: orientation "0", scaling "fit", copy and clear_and_copy
        // both true.
        assertEquals("0", preferences.getString("orientation", null));
        assertEquals("fit", preferences.getString("scaling", null));
        assertTrue(preferences.getBoolean("copy", false));
        assertTrue(preferences.getBoolean("clear_and_copy", false));
        assertEquals(3, preferences.getInt("image_delay", 0));
    }

    @Test
    public void playsLocalFolderInLeadingNumberOrderRoundAndRound() throws IOException {
        // Expected order sorts leading numbers by value, 2, 5, 7, 10, so 10_b comes after 7_broken
        // rather than first. a.png, with no number, comes last and notes.txt is left out, while
        // the broken mp4 stays in the list.
        media(MainActivity.localFolder, "10_b.png", "2_a.jpg", "5_c.mp4", "a.png", "notes.txt");
        FileUtils.write(new File(MainActivity.localFolder, "7_broken.mp4"), "not a video", "UTF-8");
        preferences.edit().putInt("image_delay", 2).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // loadContent returns paths; only their file names are compared.
        assertEquals(Arrays.asList("2_a.jpg", "5_c.mp4", "7_broken.mp4", "10_b.png", "a.png"),
                activity.loadContent(true).stream().map(path -> new File(path).getName()).toList());
        waitFor(activity, "image 2_a.jpg");
        // With image_delay 2, the first image is still on screen 1.5 s after it appeared.
        Screen.run(1500);
        assertEquals("image 2_a.jpg", Screen.showing(activity));
        // The waits go from 5_c.mp4 straight to 10_b.png and do not wait for 7_broken.mp4.
        waitFor(activity, "video 5_c.mp4");
        waitFor(activity, "image 10_b.png");
        waitFor(activity, "image a.png");
        // After the last file the list starts again at the first.
        waitFor(activity, "image 2_a.jpg");
    }

    @Test
    public void pausedWhileAnImageLoadsStaysStoppedUntilResumed() throws IOException {
        media(MainActivity.localFolder, "1_a.png", "2_b.png");
        preferences.edit().putInt("image_delay", 1).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(controller.get(), "image 1_a.png");
        // One second, the image delay, passes so the move to the next image is under way when the
        // activity pauses.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.pause();

        // Three seconds while paused, during which nothing is left showing.
        Screen.run(3000);
        assertEquals("nothing", Screen.showing(controller.get()));
        controller.resume();
        // On resume, showing starts again from the first image.
        waitFor(controller.get(), "image 1_a.png");
    }

    @Test
    public void emptyFolderShowsTheBuiltInSlides() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no media, the built-in slides cycle 1, 2, 3 and back to 1.
        waitFor(activity, "slide usb_image_1");
        waitFor(activity, "slide usb_image_2");
        waitFor(activity, "slide usb_image_3");
        waitFor(activity, "slide usb_image_1");
    }

    @Test
    public void withoutAllFilesAccessAsksForItAndPlaysOnceGranted() {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // Access is refused before the activity is created, so its first start already lacks it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                "com.ralvilia.telecanvasusb", AppOpsManager.MODE_ERRORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("Application requires storage permission", ShadowToast.getTextOfLatestToast());
        // The app opens the all-files access settings for its own package and shows nothing
        // meanwhile.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:com.ralvilia.telecanvasusb", intent.getDataString());
        assertEquals("nothing", Screen.showing(controller.get()));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                "com.ralvilia.telecanvasusb", AppOpsManager.MODE_ALLOWED);
        // The resume path runs again with access allowed; the folder is empty, so the built-in
        // slides play.
        controller.pause().resume();
        waitFor(controller.get(), "slide usb_image_1");
    }

    @Test
    public void stickIsPlayedInPlaceWhenCopyIsOff() throws IOException {
        media(MainActivity.localFolder, "1_local.png");
        media(STICK, "1_stick.png");
        // The property names the volume root, STICK's parent; STICK itself is the 00 folder the
        // app reads on the stick.
        System.setProperty("stick", STICK.getParent());
        // With copy off, the stick's file is played where it lies and the local 1_local.png is not
        // shown.
        preferences.edit().putBoolean("copy", false).apply();

        waitFor(Robolectric.buildActivity(MainActivity.class).setup().get(), "image 1_stick.png");
    }

    @Test
    public void stickIsCopiedAfterClearingTheLocalFolder() throws IOException {
        media(MainActivity.localFolder, "1_old.png");
        media(STICK, "1_new.png", "2_new.mp4", "notes.txt");
        System.setProperty("stick", STICK.getParent());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With copy and clear_and_copy at their defaults, slide usb_image_4 shows right after
        // setup and usb_image_5 follows once the local folder holds just the stick's two media
        // files: 1_old.png is gone and notes.txt was not copied.
        assertEquals("slide usb_image_4", Screen.showing(activity));
        waitFor(activity, "slide usb_image_5");
        assertEquals(Arrays.asList("1_new.png", "2_new.mp4"), Arrays.stream(MainActivity.localFolder.list()).sorted().toList());
        waitFor(activity, "slide usb_image_6");
    }

    @Test
    public void stickIsCopiedBesideTheLocalFilesWhenClearIsOff() throws IOException {
        media(MainActivity.localFolder, "1_old.png");
        media(STICK, "1_new.png");
        System.setProperty("stick", STICK.getParent());
        // With clear off, the copy lands beside the file already there.
        preferences.edit().putBoolean("clear_and_copy", false).apply();

        waitFor(Robolectric.buildActivity(MainActivity.class).setup().get(), "slide usb_image_5");
        assertEquals(Arrays.asList("1_new.png", "1_old.png"), Arrays.stream(MainActivity.localFolder.list()).sorted().toList());
    }

    @Test
    public void stickWithoutFolderOrUnavailableLeavesTheLocalFolder() throws IOException {
        media(MainActivity.localFolder, "1_old.png");
        // The volume root exists but no 00 folder is created, so up to 5 s are allowed for two
        // toasts: the missing-folder one, not the file-system one.
        System.setProperty("stick", STICK.getParent());
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() < 2; i++) Screen.run(100);
        assertTrue(ShadowToast.showedToast("Folder with name \"00\" doesn't exist."));
        assertFalse(ShadowToast.showedToast("File system not supported"));

        // A path that does not exist makes UsbStick return a null entry, which gives the
        // file-system toast and leaves the local folder as it was.
        System.setProperty("stick", "/dev/shm/unplugged");
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 50 && !ShadowToast.showedToast("File system not supported"); i++) Screen.run(100);
        assertTrue(ShadowToast.showedToast("File system not supported"));
        assertEquals(Arrays.asList("1_old.png"), Arrays.asList(MainActivity.localFolder.list()));
    }

    @Test
    public void mediaMountRecreatesAndPicksTheSourceAnew() throws IOException {
        // Copy off, so once the stick is mounted its file is played in place.
        preferences.edit().putBoolean("copy", false).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(controller.get(), "slide usb_image_1");

        media(STICK, "1_stick.png");
        System.setProperty("stick", STICK.getParent());
        controller.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///dev/shm")));
        // One tick for the broadcast to be handled before polling the screen.
        Screen.run(100);
        waitFor(controller.get(), "image 1_stick.png");
    }
}
