/*
 * Replacement for the image loader library com.imaging.loader, which no registry serves: only
 * the members that the app calls. It fetches an image by its URL and decodes it.
 */
package com.imaging.loader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class BitmapLoader {

    private static BitmapLoader instance;

    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    // Fetches on a worker thread, since Android forbids network on the main thread, and waits
    // for it; null when the image can't be had.
    public Bitmap loadBitmap(final String url) {
        FutureTask<Bitmap> task = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            public Bitmap call() throws Exception {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        });
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }
}
