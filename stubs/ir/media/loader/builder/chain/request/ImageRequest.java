/*
 * Stand-in for the outside image loader library: a small working replacement with only the members
 * that the Dgad SDK calls. A request reads a file path or fetches an http URL; it either decodes the
 * image into an ImageView or writes the bytes to a file. Callbacks run on the main thread.
 */
package ir.media.loader.builder.chain.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ir.media.async.callback.DownloadListener;
import ir.media.async.callback.ProgressCallback;

public class ImageRequest implements ImageTarget {

    private final Handler main = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String source;
    private ProgressCallback progress;
    private File file;

    public ImageRequest(Context context, String source) {
        this.context = context;
        this.source = source;
    }

    public ImageRequest progress(ProgressCallback callback) {
        progress = callback;
        return this;
    }

    public ImageRequest asBitmap() {
        return this;
    }

    public ImageTarget asTarget() {
        return this;
    }

    public ImageRequest write(File file) {
        this.file = file;
        return this;
    }

    /**
     * Starts writing the source to the file given to write.
     */
    public void setCallback(final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    copy(file);
                } catch (Exception e) {
                    file.delete();
                    error = e;
                }
                final Exception e = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(e, e == null ? file : null);
                    }
                });
            }
        }).start();
    }

    @Override
    public void into(final ImageView view) {
        if (!source.startsWith("http")) {
            final Bitmap bitmap = BitmapFactory.decodeFile(source);
            main.post(new Runnable() {
                @Override
                public void run() {
                    view.setImageBitmap(bitmap);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File tmp = File.createTempFile("img", null, context.getCacheDir());
                    copy(tmp);
                    final Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath());
                    tmp.delete();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private void copy(File target) throws Exception {
        InputStream in;
        long total = -1;
        if (source.startsWith("http")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + source);
            total = connection.getContentLength();
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(source);
        }
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[8192];
        long done = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            done += n;
            if (progress != null) {
                final long downloaded = done, length = total;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.onProgress(downloaded, length);
                    }
                });
            }
        }
        out.close();
        in.close();
    }
}
