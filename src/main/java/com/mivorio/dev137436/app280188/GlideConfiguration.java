/*
 * Glide module that makes image decoding prefer 32-bit ARGB_8888 bitmaps, trading memory for
 * colour quality.
 */
package com.mivorio.dev137436.app280188;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }
}
