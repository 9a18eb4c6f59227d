// Stand-in for the image loader's builder: holds the settings that modules change.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;

    public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
        this.decodeFormat = decodeFormat;
        return this;
    }
}
