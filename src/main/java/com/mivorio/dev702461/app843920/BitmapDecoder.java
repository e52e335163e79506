/*
 * Decodes an image stream with BitmapFactory in two passes: first only the image's dimensions are
 * read, then the image is decoded at a power-of-two sample size that fits the bound. decodeStream
 * takes its bound from its own parameters, which shadow the static maxWidth and maxHeight; those
 * fields only hold a bound for callers to read through isSizeSet and the getters.
 */
package com.mivorio.dev702461.app843920;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images down-sampled to fit a bound, so that large photos do not fill the memory.
 * The bound is set once, by BitmapLoader; 0 means no bound.
 */
public final class BitmapDecoder {

    static int maxWidth;
    static int maxHeight;

    private BitmapDecoder() {
    }

    public static boolean isSizeSet() {
        return maxWidth > 0 && maxHeight > 0;
    }

    public static int getMaxWidth() {
        return maxWidth;
    }

    public static int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Decodes the stream, halving the size until it fits maxWidth x maxHeight. Returns null when
     * the stream is no image. The caller closes the stream.
     */
    public static Bitmap decodeStream(InputStream in, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bound of 0 or less on either side skips the bounds pass entirely and decodes the image
        // at full size.
        if (maxWidth > 0 && maxHeight > 0) {
            if (!in.markSupported()) {
                in = new BufferedInputStream(in);
            }
            // The largest mark limit lets reset rewind over however many bytes the bounds pass
            // consumed; if the rewind still fails, the method gives null.
            in.mark(Integer.MAX_VALUE);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            try {
                in.reset();
            } catch (IOException e) {
                return null;
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeStream(in, null, options);
    }

    /** The smallest power of two that shrinks width x height to fit the bound. */
    static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        // Example: 4000 x 3000 into 1024 x 768 fails at 1 and at 2 (2000 x 1500); at 4 it is 1000
        // x 750, which fits, so 4 is returned. An unreadable image reports -1 sizes, which fit at
        // once and give 1.
        while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
