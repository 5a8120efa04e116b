package com.fenrevio.KicauLovebirdOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP download behind FileDownloader. Runs on the caller's thread.
 */
public class DownloadManager
{
    /**
     * Told the size and the progress of a download. The answer to each progress report says
     * whether to stop: true cancels the download and deletes what was written.
     */
    public interface DownloadCallback
    {
        /**
         * Bytes between two progress reports.
         */
        int getUpdateThreshold();

        /**
         * @return true to cancel the download
         */
        boolean onProgress(long progressBytes);

        /**
         * Called before the first byte when the server says how long the file is.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fetches a URL into a file. Progress is reported each time another threshold of bytes has
     * arrived and once at the end. A failure or a cancel leaves no file behind.
     *
     * @param acceptHeader          Accept header sent with the request, none if null
     * @param unacceptableMimeTypes Content types refused with an IOException, e.g. "text/html"
     * @throws IOException when the server answers other than 200, sends a refused type, or the
     *                     transfer fails
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(AndromoApplication.getAppContext().getString(R.string.download_http_error, code, uri));
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException(AndromoApplication.getAppContext().getString(R.string.download_refused_type, type, uri));
                }
            }
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                callback.setTotalBytes(Long.parseLong(length.trim()));
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long loaded = 0;
                long reported = 0;
                boolean cancelled = false;
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    loaded += n;
                    if (loaded - reported >= callback.getUpdateThreshold()) {
                        reported = loaded;
                        cancelled = callback.onProgress(loaded);
                    }
                }
                complete = !cancelled && (reported == loaded || !callback.onProgress(loaded));
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
