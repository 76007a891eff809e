/*
 * Streams one HTTP response into a file on a new thread and reports through the handler. It posts
 * a progress call after each chunk, then onSuccess once the streams are closed. If anything
 * throws, it posts onError instead. source, destination, handler and callback must all be set
 * before start. The handler runs the posted calls in the order they were posted.
 */
package ir.pelravik;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads source to the file destination on its own thread. The callback runs on handler's
 * thread; onError receives the destination, so that the caller can delete what was written.
 */
final class FileDownloader {

    String source;
    String destination;
    Handler handler;
    DownloadCallback callback;

    interface DownloadCallback {
        void onProgress(String file, int size);

        void onSuccess();

        void onError(String error);
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Only status 200 counts. Any other code, such as 206 or 404, throws here and
                    // reaches onError through the catch below.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new Exception("HTTP " + connection.getResponseCode());
                    // The destination's parent directories are created first, because opening a
                    // FileOutputStream in a folder that does not exist fails.
                    new File(destination).getParentFile().mkdirs();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(destination);
                    byte[] buffer = new byte[8192];
                    int size = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        size += n;
                        // The running total is copied into a final local so that each posted
                        // report carries the count from its own chunk, not from a later moment.
                        // With full 8192-byte reads, the reports would be 8192, 16384 and so on.
                        final int done = size;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(destination, done);
                            }
                        });
                    }
                    out.close();
                    in.close();
                    // onSuccess is posted after every progress post on the same handler. The
                    // callback therefore sees the last progress before success.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(destination);
                        }
                    });
                }
            }
        }).start();
    }
}
