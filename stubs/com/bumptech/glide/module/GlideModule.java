// Stand-in for the image loader's module interface: a module adjusts the builder before the
// loader is created.
package com.bumptech.glide.module;

import android.content.Context;
import com.bumptech.glide.GlideBuilder;

public interface GlideModule {
    /**
     * The library's interface also declares registerComponents, which this stub lacks.
     */
    void applyOptions(Context context, GlideBuilder builder);
}
