/*
 * Checks SettingsActivity and how MainActivity takes up its choices. open builds a resumed
 * SettingsActivity, fragment finds the preference fragment in R.id.settings, and answer clicks a
 * preference, then a button of the dialog it shows. The tests cover the action bar that a touch
 * shows and its settings item, orientation, delay and scaling reaching a paused MainActivity when
 * it resumes, clearing storage only after yes, and resetting the preferred home screen.
 */
package com.ralvilia.telecanvasusb.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.ralvilia.telecanvasusb.R;
import com.ralvilia.telecanvasusb.Screen;
import com.ralvilia.telecanvasusb.widgets.ContentPlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends StorageTest {
    /**
     * setup takes the activity through create, start and resume.
     */
    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * The preference must show an AlertDialog, since the latest dialog's button is the one
     * clicked; the 100 ms tick lets the app act on the answer.
     */
    static void answer(SettingsActivity settings, String key, int button) {
        fragment(settings).findPreference(key).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        Screen.run(100);
    }

    @Test
    public void touchShowsTheActionBarForFiveSecondsAndSettingsOpensTheSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));

        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        // Shown at 4.5 s after the touch and gone by 5.1 s.
        Screen.run(4500);
        assertTrue(activity.getSupportActionBar().isShowing());
        Screen.run(600);
        assertFalse(activity.getSupportActionBar().isShowing());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings menu item starts SettingsActivity by an explicit component.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsTurnTheScreensAndSetDelayAndScaling() throws IOException {
        media(MainActivity.localFolder, "1_a.png");
        // Paused as when the settings screen covers it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        SettingsActivity settings = open();
        ListPreference orientation = fragment(settings).findPreference("orientation");
        // The value is stored only if the change listener accepts it, as for a user's choice; the
        // rotation takes effect at once in the settings screen's own root child.
        if (orientation.callChangeListener("90")) orientation.setValue("90");
        Screen.run(100);
        assertEquals(90f, ((android.view.ViewGroup) settings.findViewById(R.id.root)).getChildAt(0).getRotation(), 0);
        ListPreference scaling = fragment(settings).findPreference("scaling");
        scaling.setValue("stretch");
        // The delay is written straight to the preferences, in seconds.
        preferences.edit().putInt("image_delay", 3).apply();
        // Home, the up button, finishes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // On resume MainActivity reads the settings: rotation 90, delay 3 s as 3000 ms, and
        // stretch as FIT_XY for images and RESIZE_MODE_FILL for video.
        main.resume();
        Screen.run(100);
        MainActivity activity = main.get();
        assertEquals(90f, ((android.view.ViewGroup) activity.findViewById(R.id.root)).getChildAt(0).getRotation(), 0);
        assertEquals(3000, ((ContentPlayerView) activity.findViewById(R.id.contentPlayerView)).getImageDelay());
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) activity.findViewById(R.id.contentImage)).getScaleType());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, ((StyledPlayerView) activity.findViewById(R.id.contentVideo)).getResizeMode());
    }

    @Test
    public void clearStorageEmptiesTheLocalFolderOnlyAfterYes() throws IOException {
        media(MainActivity.localFolder, "1_a.png");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The negative answer leaves the folder untouched.
        answer(settings, "clear", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("1_a.png"), Arrays.asList(MainActivity.localFolder.list()));

        fragment(settings).findPreference("clear").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The user leaves the screen while the storage is still being cleared.
        controller.pause().stop().destroy();
        // Clearing goes on after the activity is destroyed; up to 5 s are allowed for its toast.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == 0; i++) Screen.run(100);
        assertEquals("Storage has been cleared", ShadowToast.getTextOfLatestToast());
        // The folder is emptied but still exists, since list() returns an array rather than null.
        assertEquals(0, MainActivity.localFolder.list().length);
    }

    @Test
    public void resetLauncherClearsThePreferredHomeAndOpensTheChooser() {
        SettingsActivity settings = open();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName main = new ComponentName(settings, MainActivity.class);
        // MainActivity is made the preferred home first, so the reset has something to clear.
        settings.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{main}, main);

        answer(settings, "reset_launcher", AlertDialog.BUTTON_POSITIVE);
        List<IntentFilter> filters = new ArrayList<>();
        // getPreferredActivities returns how many entries this package still has; 0 means the home
        // preference is gone.
        assertEquals(0, settings.getPackageManager().getPreferredActivities(filters, new ArrayList<>(), settings.getPackageName()));
        // The next started activity is a chooser intent, ACTION_MAIN with only CATEGORY_HOME.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, chooser.getAction());
        assertEquals(Collections.singleton(Intent.CATEGORY_HOME), chooser.getCategories());
    }
}
