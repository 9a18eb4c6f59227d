// Stand-in for the image loader's request builder: the placeholder and the target view of a load.
package com.bumptech.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class RequestBuilder {
    private final Glide glide;
    private final String address;
    private Drawable placeholder;

    RequestBuilder(Glide glide, String address) {
        this.glide = glide;
        this.address = address;
    }

    public RequestBuilder placeholder(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** Shows the placeholder now and the image when it has loaded. */
    public void into(ImageView view) {
        view.setImageDrawable(placeholder);
        glide.load(address, view);
    }
}
