/*
 * Wraps a Glide RequestManager bound to a context. asDrawable starts an ImageRequest whose options
 * can be set once and reused, while get returns Glide's own singleton unwrapped.
 */
package com.galberia.vault.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/** The app's image loader, a thin wrapper over Glide. */
public class ImageLoader {

    private final RequestManager manager;

    /**
     * Private, so instances come only from with.
     */
    private ImageLoader(RequestManager manager) {
        this.manager = manager;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public ImageRequest<Drawable> asDrawable() {
        return new ImageRequest<>(manager.asDrawable());
    }
}
