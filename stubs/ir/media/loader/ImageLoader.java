/*
 * Stand-in for the outside image loader library: a small working replacement with only the members
 * that the Dgad SDK calls. ImageLoader.with(context).load(source) starts a request for a file path
 * or an http URL.
 */
package ir.media.loader;

import android.content.Context;

import ir.media.loader.builder.chain.request.ImageRequest;

public class ImageLoader {

    private final Context context;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageRequest load(String source) {
        return new ImageRequest(context, source);
    }
}
