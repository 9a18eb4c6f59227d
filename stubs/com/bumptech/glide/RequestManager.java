// Stand-in for the image loader's request manager: starts a request for an address.
package com.bumptech.glide;

public final class RequestManager {
    private final Glide glide;

    RequestManager(Glide glide) {
        this.glide = glide;
    }

    /**
     * A null address throws in this stub once loaded into a view; the library does not throw for
     * it.
     */
    public RequestBuilder load(String address) {
        return new RequestBuilder(glide, address);
    }
}
