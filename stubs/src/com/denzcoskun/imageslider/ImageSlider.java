// Stand-in for the ImageSlider of the image-slideshow library, which no registry here serves:
// shows the drawables of its list one after another, each in its scale type, going round.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.denzcoskun.imageslider.models.SlideModel;

import java.util.List;

public class ImageSlider extends ImageView {
    private static final int PERIOD = 5 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable next = this::next;
    private List<SlideModel> slides;
    private int current;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageList(List<SlideModel> slides) {
        this.slides = slides;
        current = -1;
        next();
    }

    private void next() {
        handler.removeCallbacks(next);
        current = (current + 1) % slides.size();
        SlideModel slide = slides.get(current);
        setScaleType(ScaleType.valueOf(slide.getScaleType().name()));
        setImageResource(slide.getImageDrawable());
        handler.postDelayed(next, PERIOD);
    }
}
