/*
 * Prepares the same storage before every test and removes the stick after it; subclasses inherit
 * the UsbStick shadow through @Config. Before each test, external storage points at one shared
 * folder, MainActivity's local folder is deleted and the default preferences are fetched; after it
 * the stick property is cleared and the stick folder deleted. media writes fixture files by
 * extension.
 */
package com.ralvilia.telecanvasusb.activities;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.ralvilia.telecanvasusb.UsbStick;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Storage for the app as the host gives it: one storage folder for all tests, a stick to plug in. */
@Config(shadows = UsbStick.class)
public abstract class StorageTest {
    /**
     * Relative to the working directory, and shared by every test.
     */
    static final String STORAGE = new File("target/storage").getAbsolutePath();
    /**
     * The app's folder on the stick; tests set the stick property to its parent, the volume root.
     */
    static final File STICK = new File("/dev/shm/00");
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
        // Every test starts with no local folder; media recreates it with mkdirs.
        FileUtils.deleteDirectory(MainActivity.localFolder);
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void removeStick() throws IOException {
        // Clearing the property unplugs the stick for the next test; deleting a folder that does
        // not exist does nothing.
        System.clearProperty("stick");
        FileUtils.deleteDirectory(STICK);
    }

    /**
     * .mp4 copies the /video.mp4 test resource, .png and .jpg get an 8x8 black RGB image in the
     * format named by the last three letters, and anything else, such as notes.txt, gets the text
     * "not media".
     */
    static void media(File folder, String... names) throws IOException {
        folder.mkdirs();
        for (String name : names) {
            File file = new File(folder, name);
            if (name.endsWith(".mp4")) {
                FileUtils.copyURLToFile(StorageTest.class.getResource("/video.mp4"), file);
            } else if (name.endsWith(".png") || name.endsWith(".jpg")) {
                ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
            } else {
                FileUtils.write(file, "not media", "UTF-8");
            }
        }
    }
}
