// Stand-in for the ScaleTypes of the image-slideshow library, which no registry here serves.
// Each name is that of the ImageView.ScaleType it gives.
package com.denzcoskun.imageslider.constants;

public enum ScaleTypes {
    CENTER_INSIDE
}
