package com.mivorio.dev702461.app843920;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Changes a single setting; every other configuration value is left untouched.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 configuration) {
        // Prefer ARGB_8888 bitmaps for higher image quality.
        configuration.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
