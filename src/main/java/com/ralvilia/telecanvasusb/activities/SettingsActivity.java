/*
 * Settings screen whose preference fragment edits the same default shared preferences that
 * MainActivity applies on each resume, plus actions to empty the local media folder and to reset
 * the default home app. The whole screen is rotated by the stored orientation so it matches the
 * player, and changing that preference rotates it at once. Any options item, including the up
 * arrow, closes the screen and returns to MainActivity, whose onResume reapplies the settings.
 */
package com.ralvilia.telecanvasusb.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.ralvilia.telecanvasusb.R;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        RotateLayout root = findViewById(R.id.root);
        int orientation = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("orientation", "0"));
        root.setAngle(orientation);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // Each lookup is null-checked, since a key missing from the preference XML gives no
            // preference.
            Preference clear = findPreference("clear");
            if (clear != null) {
                clear.setOnPreferenceClickListener(preference -> {
                    // Held from the click, as the fragment may be detached before the thread ends.
                    Activity activity = requireActivity();
                    new AlertDialog.Builder(getContext())
                            .setMessage("Do you really want to clear storage?")
                            .setPositiveButton("Yes", (dialog, which) -> new Thread(() -> {
                                Glide.get(activity).clearDiskCache();
                                try {
                                    FileUtils.cleanDirectory(MainActivity.localFolder);
                                    activity.runOnUiThread(() -> {
                                        Toast.makeText(activity, "Storage has been cleared", Toast.LENGTH_SHORT).show();
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }).start())
                            .setNegativeButton("No", null)
                            .show();
                    return true;
                });
            }
            Preference reset_launcher = findPreference("reset_launcher");
            if (reset_launcher != null) {
                reset_launcher.setOnPreferenceClickListener(preference -> {
                    new AlertDialog.Builder(getContext())
                            .setMessage("Do you really want to reset default launcher")
                            .setPositiveButton("Yes", (dialog, which) -> {
                                // getContext is checked because the dialog can outlive the
                                // fragment's attachment to the activity.
                                if (getContext() != null) {
                                    resetPreferredLauncherAndOpenChooser(getContext());
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                    return true;
                });
            }

            Preference orientation = findPreference("orientation");
            if (orientation != null) {
                // Returning true lets the new value be saved for MainActivity to read when it
                // resumes; the angle is set here as well so this screen turns at once.
                orientation.setOnPreferenceChangeListener((preference, newValue) -> {
                    RotateLayout root = requireActivity().findViewById(R.id.root);
                    root.setAngle(Integer.parseInt(newValue.toString()));
                    return true;
                });
            }
        }
    }

    /**
     * Clearing this package's preferred activities drops it as the default home app, and starting
     * a HOME intent then lets the system ask which home app to use. NEW_TASK is set because the
     * context passed in need not be an activity.
     */
    public static void resetPreferredLauncherAndOpenChooser(Context context) {
        PackageManager packageManager = context.getPackageManager();

        packageManager.clearPackagePreferredActivities(context.getPackageName());

        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(selector);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item closes the screen, not only the up arrow.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
