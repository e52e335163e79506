/*
 * Implements BitmapLoader's load callback for one ImageView and one path, comparing the view's tag
 * with the path before showing the result.
 */
package com.mivorio.dev702461.app843920;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded bitmap into its ImageView, but only while the view's tag is still the path it was
 * loaded for: a recycled view bound to another path since then keeps its own picture.
 */
public class ImageLoadCallback implements BitmapLoader.LoadCallback {

    private final ImageView imageView;
    private final String assetPath;

    public ImageLoadCallback(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    @Override
    public void onLoaded(BitmapDrawable drawable) {
        if (assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag marks the view as filled, so a second delivery for the same path no
            // longer matches and is ignored.
            imageView.setTag(null);
        }
    }
}
