// Stand-in for the image loader's builder: holds the settings that modules change.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class f_2 {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
