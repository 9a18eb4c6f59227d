// Stand-in for the image loader's entry point: loads images from web and file addresses off the
// main thread, decodes them in the format that the app's modules choose, and shows them in views.
package com.bumptech.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class Glide {
    private static Glide instance;

    private final Bitmap.Config config;
    /**
     * The cache holds 32 bitmaps whatever their size, unlike Glide, which bounds its memory cache
     * by bytes.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);
    /** The address each view is waiting for; a view bound again drops its older request. */
    private final Map<ImageView, String> targets = new WeakHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pool is fixed at two threads, unlike Glide, which sizes its pool from the device's
     * processor count.
     */
    private final Executor loads = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });

    private Glide(Bitmap.Config config) {
        this.config = config;
    }

    public static RequestManager with(Context context) {
        return new RequestManager(get(context));
    }

    private static synchronized Glide get(Context context) {
        if (instance == null) {
            GlideBuilder builder = new GlideBuilder();
            applyModules(context, builder);
            instance = new Glide(builder.decodeFormat.config);
        }
        return instance;
    }

    /** Lets each module that the manifest names (meta-data valued "GlideModule") set up the builder. */
    private static void applyModules(Context context, GlideBuilder builder) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return;
            }
            for (String name : info.metaData.keySet()) {
                if ("GlideModule".equals(String.valueOf(info.metaData.get(name)))) {
                    ((com.bumptech.glide.module.GlideModule) Class.forName(name).getDeclaredConstructor().newInstance())
                            .applyOptions(context, builder);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot apply the image loader's modules", e);
        }
    }

    /** Shows the image at the address in the view once it is loaded. */
    void load(final String address, final ImageView view) {
        targets.put(view, address);
        Bitmap cached = cache.get(address);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        loads.execute(() -> {
            // The image is decoded at its full size, unlike Glide, which downsamples to fit the
            // target view.
            final Bitmap bitmap = decode(address);
            mainHandler.post(() -> {
                if (bitmap == null) {
                    return;
                }
                cache.put(address, bitmap);
                if (address.equals(targets.get(view))) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    private Bitmap decode(String address) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        Uri uri = Uri.parse(address);
        // Any address without an http or https scheme is read as a file path, unlike Glide, which
        // also loads content and resource addresses.
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
