/*
 * Plays image and video files full screen, taking them from a folder named "00" either at the root
 * of another storage volume or under primary external storage. Each resume checks storage access
 * and applies the rotation, image-delay and scale preferences. It then either copies media from
 * the other volume into the local folder on a background thread while slides show progress, or
 * hands the sorted file list to ContentPlayerView. A mount or unmount broadcast recreates the
 * activity so the whole check runs again, and the action bar stays hidden until a touch, hiding
 * itself 5 seconds after the last one.
 */
package com.ralvilia.telecanvasusb.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.ralvilia.telecanvasusb.R;
import com.ralvilia.telecanvasusb.widgets.ContentPlayerView;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Name of the media folder looked for both at the root of every storage volume and under
     * primary external storage.
     */
    private static final String folderName = "00";
    /**
     * 5000 ms: the shortest time the copy-in-progress slide stays up, and the image delay used for
     * the built-in placeholder slides.
     */
    private static final int TIME_TO_WAIT = 5 * 1000;
    private static final int WRITE_PERMISSION_REQUEST = 1000;
    /**
     * Local copy target and fallback playback folder; SettingsActivity also empties it, so both
     * screens depend on this location.
     */
    protected static final File localFolder = new File(Environment.getExternalStorageDirectory(), folderName);
    public static Handler actionBarHandler = new Handler();
    private ContentPlayerView contentPlayerView;
    private RotateLayout root;
    private ImageSlider imageSlider;
    private SharedPreferences sharedPreferences;
    /**
     * Registered only while resumed; any mount or unmount recreates the activity, which reruns
     * onResume and so rescans volumes and recopies or replays content.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark theme is forced whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // The splash screen has to be installed before setContentView.
        SplashScreen.installSplashScreen(this);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Immersive mode hides the status and navigation bars, and FLAG_KEEP_SCREEN_ON keeps the
        // display from sleeping while this activity is visible.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            // The toolbar starts hidden; onUserInteraction shows it again.
            getSupportActionBar().hide();
        }
        contentPlayerView = findViewById(R.id.contentPlayerView);
        root = findViewById(R.id.root);
        imageSlider = findViewById(R.id.image_slider);
        // With readAgain false the XML defaults are written only the first time, so later user
        // changes are kept.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }


    /**
     * On Android 11 and later the user grants all-files access in system settings; the result is
     * not read, and the next onResume simply checks again. Older versions use the runtime write
     * permission, answered in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, WRITE_PERMISSION_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_PERMISSION_REQUEST);
        }
    }

    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public List<String> loadContent(boolean localOnly) {
        List<String> result = new ArrayList<>();

        File folder = null;

        if (!localOnly) {
            for (File file : ContextCompat.getExternalFilesDirs(this, null)) {
                File folderTmp = new File(getRootFolder(file), folderName);
                if (!folderTmp.getAbsolutePath().equals(localFolder.getAbsolutePath()) && folderTmp.exists() && folderTmp.isDirectory()) {
                    folder = folderTmp;
                }
            }
        }

        if (folder == null) {
            folder = localFolder;
        }

        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        if (folder != null && folder.listFiles() != null) {
            for (File file : folder.listFiles()) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type != null && (type.contains("video") || type.contains("image"))) {
                    result.add("file:///" + file.getAbsolutePath());
                }
            }
        }
        Log.i(TAG, "loadContent: " + result.size());
        // Order by the leading number of the file name, falling back to plain string order
        Collections.sort(result, (o1, o2) -> {
            try {
                File file1 = new File(o1);
                File file2 = new File(o2);
                StringBuilder value1 = new StringBuilder();
                StringBuilder value2 = new StringBuilder();
                for (char c : file1.getName().toCharArray()) {
                    if (Character.isDigit(c))
                        value1.append(c);
                    else break;
                }
                for (char c : file2.getName().toCharArray()) {
                    if (Character.isDigit(c))
                        value2.append(c);
                    else break;
                }

                // Example: 2_a.jpg and 10_b.mp4 give 2 - 10 < 0, so 2 comes first although "10"
                // sorts before "2" as text. A name without leading digits, or with digits too long
                // for an int, lands in the catch and the full URI strings are compared instead.
                // Both numbers are non-negative, so the subtraction cannot overflow.
                if (value1.length() == 0 || value2.length() == 0) {
                    throw new Exception();
                }

                return Integer.parseInt(value1.toString()) - Integer.parseInt(value2.toString());
            } catch (Exception e) {
                return o1.compareTo(o2);
            }
        });
        Log.i(TAG, "loadContent: " + result);
        return result;
    }

    // Walks up to the topmost ancestor that still lies on the same volume
    private static String getRootFolder(File file) {
        // A null entry, a volume whose app directory is unavailable, yields null. Each step
        // compares a parent's total space with the starting directory's, so the loop stops at the
        // first parent on a different volume and returns the mount point of the starting one.
        if (file == null) return null;
        long total = file.getTotalSpace();
        File parent;
        while ((parent = file.getParentFile()) != null) {
            if (parent.getTotalSpace() != total) {
                break;
            }
            file = parent;
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground; onResume restarts it through
        // checkPreferences.
        contentPlayerView.stop();
        // When permission was missing, onResume never registered the receiver, so
        // unregisterReceiver throws; that is caught here.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkPermission()) {
            // Creates the local folder so that copies and the clear action in settings have a
            // target.
            if (!localFolder.exists()) {
                localFolder.mkdir();
            }
            checkPreferences();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Mount and unmount broadcasts carry a file: URI, so without this data scheme the
            // filter would match none of them.
            filter.addDataScheme("file");
            registerReceiver(broadcastReceiver, filter);
        } else {
            Toast.makeText(this, "Application requires storage permission", Toast.LENGTH_SHORT).show();
            requestPermissions();
        }
    }


    /**
     * Display settings are applied before checkCopy so that any playback it starts uses the
     * current rotation, delay and scale.
     */
    private void checkPreferences() {
        updateRotation();
        updateImageDelay();
        updateScale();
        checkCopy();
    }

    /**
     * Copy mode applies when the "copy" preference is on (default true) and more than one app
     * files directory exists, meaning a second volume is mounted. It shows a waiting slide, copies
     * on a worker thread, then shows completion slides; it does not start the player itself.
     * Otherwise the player plays the other volume's folder or localFolder, or three placeholder
     * slides appear when both are empty.
     */
    private void checkCopy() {
        Log.i(TAG, "checkCopy: " + sharedPreferences.getBoolean("copy", true));
        File[] files = ContextCompat.getExternalFilesDirs(this, null);
        if (sharedPreferences.getBoolean("copy", true) && files.length > 1) {
            imageSlider.setImageList(Collections.singletonList(new SlideModel(R.drawable.usb_image_4, ScaleTypes.CENTER_INSIDE)));
            long startTime = System.currentTimeMillis();
            Runnable runnable = () -> {
                try {
                    File folder = null;
                    for (File file : files) {
                        // A null entry is a volume whose app directory is unavailable; it is
                        // reported with a toast and skipped.
                        if (file != null) {
                            File folderTmp = new File(getRootFolder(file), folderName);
                            Log.i(TAG, "checkCopy: " + file);
                            if (!folderTmp.getAbsolutePath().equals(localFolder.getAbsolutePath()) && folderTmp.exists() && folderTmp.isDirectory()) {
                                folder = folderTmp;
                            }
                        } else {
                            runOnUiThread(() -> Toast.makeText(this, "File system not supported", Toast.LENGTH_SHORT).show());
                        }
                    }
                    if (folder != null) {
                        // With "clear_and_copy" on (default true), old local files are removed
                        // first; a failed clean is only logged and copying goes on.
                        if (sharedPreferences.getBoolean("clear_and_copy", true)) {
                            try {
                                FileUtils.cleanDirectory(localFolder);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        for (File src : folder.listFiles()) {
                            String type = URLConnection.guessContentTypeFromName(src.getName());
                            if (type != null && (type.contains("image") || type.contains("video"))) {
                                // Only images and videos are copied, chosen by file name as in
                                // loadContent; an IOException stops the loop and shows the error
                                // toast.
                                FileUtils.copyFileToDirectory(src, localFolder);
                            }
                        }
                        // Keeps the waiting slide up for at least TIME_TO_WAIT: a copy taking 1200
                        // ms waits 3800 ms more, one taking 7000 ms waits 0.
                        long timeToWait = Math.max(0, TIME_TO_WAIT - (System.currentTimeMillis() - startTime));
                        Log.i(TAG, "checkCopy: " + timeToWait);
                        // Glide's disk cache has to be cleared off the main thread, which is why
                        // it is done here on the worker.
                        Glide.get(this).clearDiskCache();
                        // The handler posts to the main looper, so the inner runOnUiThread runs
                        // its block at once.
                        Handler handler = new Handler(getMainLooper());
                        handler.postDelayed(() -> runOnUiThread(() -> {
                            List<SlideModel> list = new ArrayList<>();
                            list.add(new SlideModel(R.drawable.usb_image_5, ScaleTypes.CENTER_INSIDE));
                            list.add(new SlideModel(R.drawable.usb_image_6, ScaleTypes.CENTER_INSIDE));
                            imageSlider.setImageList(list);
                        }), timeToWait);
                    } else {
                        runOnUiThread(() -> {
                            Toast.makeText(MainActivity.this, "Folder with name \"" + folderName + "\" doesn't exist.", Toast.LENGTH_LONG).show();
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "Error while copying file", Toast.LENGTH_LONG).show();
                    });
                }
            };
            new Thread(runnable).start();
        } else {
            List<String> contents = loadContent(false);
            if (contents.size() > 0) {
                contentPlayerView.setContents(contents);
                contentPlayerView.start();
            } else {
                // No media anywhere: placeholder slides are shown instead of playback.
                contentPlayerView.setImageScale(ImageView.ScaleType.FIT_CENTER);
                contentPlayerView.setImageDelay(TIME_TO_WAIT);

                List<SlideModel> imageList = new ArrayList<>();
                imageList.add(new SlideModel(R.drawable.usb_image_1, ScaleTypes.CENTER_INSIDE));
                imageList.add(new SlideModel(R.drawable.usb_image_2, ScaleTypes.CENTER_INSIDE));
                imageList.add(new SlideModel(R.drawable.usb_image_3, ScaleTypes.CENTER_INSIDE));
                imageSlider.setImageList(imageList);
            }
        }
    }

    /**
     * Maps the "scaling" preference to a video resize mode and an image scale type: stretch fills
     * and distorts, crop zooms to cover, and fit, which is the default and also catches any
     * unknown value, keeps the whole picture visible.
     */
    private void updateScale() {
        int videoScale;
        ImageView.ScaleType imageScale;
        switch (sharedPreferences.getString("scaling", "fit")) {
            case "stretch":
                videoScale = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                imageScale = ImageView.ScaleType.FIT_XY;
                break;
            case "crop":
                videoScale = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                imageScale = ImageView.ScaleType.CENTER_CROP;
                break;
            case "fit":
            default:
                videoScale = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                imageScale = ImageView.ScaleType.FIT_CENTER;
                break;
        }
        contentPlayerView.setVideoScale(videoScale);
        contentPlayerView.setImageScale(imageScale);
    }

    private void updateImageDelay() {
        // The preference is in seconds; the default 10 becomes 10000 ms.
        contentPlayerView.setImageDelay(1000 * sharedPreferences.getInt("image_delay", 10));
    }

    private void updateRotation() {
        // Orientation is stored as a string of degrees; a non-numeric value throws
        // NumberFormatException here.
        int orientation = Integer.parseInt(sharedPreferences.getString("orientation", "0"));
        root.setAngle(orientation);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item is reported as handled; only the settings item opens SettingsActivity.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        return true;
    }


    /**
     * Throws if the action bar is gone when the hide fires.
     */
    Runnable actionBarRunnable = () -> Objects.requireNonNull(getSupportActionBar()).hide();

    public void restartActionBarHandler() {
        // Removing the pending hide first means each touch pushes the hide back to 5 seconds after
        // the latest one.
        actionBarHandler.removeCallbacks(actionBarRunnable);
        actionBarHandler.postDelayed(actionBarRunnable, 5000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
            restartActionBarHandler();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as from a cancelled request, is ignored, and a denial leaves the screen
        // as it is until the next onResume asks again.
        if (grantResults.length > 0) {
            // Recreating reruns onResume with access in place.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                recreate();
        }
    }
}
