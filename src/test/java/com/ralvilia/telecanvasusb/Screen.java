package com.ralvilia.telecanvasusb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.lang.reflect.Field;
import java.time.Duration;

/** The host's part shared by the tests and the launcher: its clock, and what the screen shows. */
public final class Screen {
    private Screen() {}

    /** Moves the app's clock on by ms, with short real pauses for the player's own thread. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs until the screen shows what, for at most 20 s of the app's time. */
    public static void waitFor(Activity activity, String what) {
        for (int i = 0; i < 200 && !what.equals(showing(activity)); i++) run(100);
        assertEquals(what, showing(activity));
    }

    /** "image NAME", "video NAME", "slide DRAWABLE" or "nothing". */
    public static String showing(Activity activity) {
        StyledPlayerView video = activity.findViewById(R.id.contentVideo);
        ImageView image = activity.findViewById(R.id.contentImage);
        ImageView slider = activity.findViewById(R.id.image_slider);
        if (video.getVisibility() == View.VISIBLE) {
            return "video " + video.getPlayer().getCurrentMediaItem().localConfiguration.uri.getLastPathSegment();
        }
        if (image.getVisibility() == View.VISIBLE) {
            try {
                Object request = image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
                Field model = request.getClass().getDeclaredField("model");
                model.setAccessible(true);
                return "image " + ((Uri) model.get(request)).getLastPathSegment();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        Drawable slide = slider.getDrawable();
        return slide == null ? "nothing"
                : "slide " + activity.getResources().getResourceEntryName(shadowOf(slide).getCreatedFromResId());
    }
}
