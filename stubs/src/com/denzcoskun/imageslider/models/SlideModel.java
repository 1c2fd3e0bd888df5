// Stand-in for the SlideModel of the image-slideshow library, which no registry here serves.
package com.denzcoskun.imageslider.models;

import com.denzcoskun.imageslider.constants.ScaleTypes;

public class SlideModel {
    private final int imageDrawable;
    private final ScaleTypes scaleType;

    public SlideModel(int imageDrawable, ScaleTypes scaleType) {
        this.imageDrawable = imageDrawable;
        this.scaleType = scaleType;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public ScaleTypes getScaleType() {
        return scaleType;
    }
}
