package com.ralvilia.telecanvasusb.activities;

import static com.ralvilia.telecanvasusb.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.ralvilia.telecanvasusb.Screen;
import com.ralvilia.telecanvasusb.TeleCanvasApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.acra.ACRA;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String STORAGE = new File("target/storage").getAbsolutePath();
    SharedPreferences preferences;

    @BeforeClass
    public static void host() {
        // Android always has a default handler, which ACRA wraps.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    @Before
    public void storage() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE));
        ShadowEnvironment.addExternalDir("volume");
        FileUtils.deleteDirectory(MainActivity.localFolder);
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void media(File folder, String... names) throws IOException {
        folder.mkdirs();
        for (String name : names) {
            File file = new File(folder, name);
            if (name.endsWith(".mp4")) {
                FileUtils.copyURLToFile(MainActivityTest.class.getResource("/video.mp4"), file);
            } else if (name.endsWith(".png") || name.endsWith(".jpg")) {
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
            } else {
                FileUtils.write(file, "not media", "UTF-8");
            }
        }
    }

    @Test
    public void startsFullScreenWithDefaultsWrittenOnce() {
        preferences.edit().putInt("image_delay", 3).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof TeleCanvasApplication);
        assertTrue(ACRA.INSTANCE.isInitialised());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("0", preferences.getString("orientation", null));
        assertEquals("fit", preferences.getString("scaling", null));
        assertTrue(preferences.getBoolean("copy", false));
        assertTrue(preferences.getBoolean("clear_and_copy", false));
        assertEquals(3, preferences.getInt("image_delay", 0));
    }

    @Test
    public void playsLocalFolderInLeadingNumberOrderRoundAndRound() throws IOException {
        media(MainActivity.localFolder, "10_b.png", "2_a.jpg", "5_c.mp4", "notes.txt");
        preferences.edit().putInt("image_delay", 2).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList("2_a.jpg", "5_c.mp4", "10_b.png"),
                activity.loadContent(true).stream().map(path -> new File(path).getName()).toList());
        waitFor(activity, "image 2_a.jpg");
        Screen.run(1500);
        assertEquals("image 2_a.jpg", Screen.showing(activity));
        waitFor(activity, "video 5_c.mp4");
        waitFor(activity, "image 10_b.png");
        waitFor(activity, "image 2_a.jpg");
    }

    @Test
    public void emptyFolderShowsTheBuiltInSlides() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor(activity, "slide usb_image_1");
        waitFor(activity, "slide usb_image_2");
        waitFor(activity, "slide usb_image_3");
        waitFor(activity, "slide usb_image_1");
    }
}
