/*
 * Stand-in for the outside image loader library: a small working replacement with only the members
 * that the Dgad SDK calls.
 */
package ir.media.async.callback;

public interface DownloadListener {
    /**
     * On the main thread: e is null and result the written File when the download succeeded.
     */
    void onComplete(Exception e, Object result);
}
