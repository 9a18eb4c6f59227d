// Stand-in for the image loader's module interface: a module adjusts the builder before the
// loader is created.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
