/*
 * Holds one lazily made instance whose init builds the global ImageLoader configuration, and whose
 * displayImage overloads pass a uri and a view to that loader with default, given or
 * placeholder-based options. init must run before any display, since the library refuses to
 * display without a configuration.
 */
package com.bravario.car.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Sets up the shared ImageLoader once per process and displays images through it. Screens that
 * call ImageLoader.getInstance() directly use the same setup.
 */
public class ImageLoaderUtil {

    private static ImageLoaderUtil sInstance;

    private ImageLoaderUtil() {
    }

    public static synchronized ImageLoaderUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoaderUtil();
        }
        return sInstance;
    }

    /**
     * Images are kept in memory and on disk by default. Outside "production" the loader also
     * writes its debug log.
     */
    public void init(Context context, String environment) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options);
        // Any value other than exactly "production", null included, turns on the debug log.
        if (!"production".equals(environment)) {
            builder.writeDebugLogs();
        }
        // The library keeps the first configuration it receives, so a later init call does not
        // change it.
        ImageLoader.getInstance().init(builder.build());
    }

    public void displayImage(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    /**
     * Shows the given drawable while loading, for an empty uri and when loading fails.
     */
    public void displayImage(String uri, ImageView imageView, int defaultImageRes) {
        // Built on every call, with the same caching and RGB_565 as init's defaults, because
        // options passed to displayImage replace the defaults instead of adding to them.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImageRes)
                .showImageForEmptyUri(defaultImageRes)
                .showImageOnFail(defaultImageRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }
}
