/*
 * Stand-in for the outside image loader library: a small working replacement with only the members
 * that the Dgad SDK calls.
 */
package ir.media.loader.builder.chain.request;

import android.widget.ImageView;

public interface ImageTarget {
    /**
     * Decodes the image, off the main thread for a URL, and sets it into view on the main thread.
     */
    void into(ImageView view);
}
