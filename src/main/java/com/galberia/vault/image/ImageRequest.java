/*
 * Holds a Glide request builder plus accumulated options; each load clones the builder, so one
 * configured request serves many models without changing itself.
 */
package com.galberia.vault.image;

import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/** A Glide request with its options, reusable for many models. */
public class ImageRequest<T> {

    private final RequestBuilder<T> builder;
    private RequestOptions options = new RequestOptions();

    ImageRequest(RequestBuilder<T> builder) {
        this.builder = builder;
    }

    public ImageRequest<T> override(int width, int height) {
        // Loads made after this call apply the new size.
        options = options.override(width, height);
        return this;
    }

    public RequestBuilder<T> load(Object model) {
        return builder.clone().load(model).apply(options);
    }
}
