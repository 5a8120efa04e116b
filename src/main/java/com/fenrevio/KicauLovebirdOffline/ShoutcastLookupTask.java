package com.fenrevio.KicauLovebirdOffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the server's 7.html page holds seven
 * comma-separated values (listeners now, status, peak, maximum, unique listeners, bitrate, stream
 * title).
 */
public class ShoutcastLookupTask extends ItemTask<String, TrackInfo>
{
    /** The server answered, but not with a status page: not worth asking again. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached; it may answer next time. */
    static final int ERROR_NO_CONNECTION = -2;
    /** The server refused the status page: not worth asking again. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MS = 15000;

    /**
     * Called on the main thread with the status, or with the stream URL and an ERROR_ code.
     */
    public interface DownloadListener
    {
        void onTrackInfo(TrackInfo info);

        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    public ShoutcastLookupTask(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    TrackInfo load(String url)
    {
        this.url = url;
        try
        {
            // The status page sits at the root of the server, whatever the stream's own path.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    error = ERROR_HTTP;
                    return null;
                }
                TrackInfo info = parse(read(connection.getInputStream()));
                if (info == null)
                {
                    error = ERROR_BAD_PAGE;
                }
                return info;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            error = ERROR_NO_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (info != null)
        {
            listener.onTrackInfo(info);
        }
        else
        {
            listener.onError(url, error);
        }
    }

    /**
     * The status on a 7.html page, whose body reads e.g. "12,1,40,100,30,128,Artist - Song"; null when
     * the page does not hold six numbers and a title. The title may itself contain commas.
     */
    static TrackInfo parse(String page)
    {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            return new TrackInfo(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static int number(String field)
    {
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
