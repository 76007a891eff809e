/*
 * Stand-in for the outside image loader library: a small working replacement with only the members
 * that the Dgad SDK calls.
 */
package ir.media.async.callback;

public interface ProgressCallback {
    /**
     * On the main thread, while a download runs; total is -1 when the server gives no length.
     */
    void onProgress(long downloaded, long total);
}
