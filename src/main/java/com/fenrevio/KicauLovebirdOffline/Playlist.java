package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, the current track and the play modes. Tracks are moved through in
 * list order, or in a shuffled order of indices kept here while shuffleMode is SHUFFLE.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the list is filled. AUTOMATIC: from the screen's resource arrays. */
    public enum LoadMode { AUTOMATIC }

    /** Why advance() moves on: the Next control, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String description;
    public String version;
    public String author;
    public String language;
    /** Further descriptive text, carried over when the list is expanded. */
    public String title, subtitle, sortOrder;
    /** The kind of list, carried over when the list is expanded. */
    public String category;
    /** The parent list's id and an extra text, carried over when the list is expanded. */
    public String parentId, extra;
    /** The assets folder that asset uris are relative to; null or "" for the assets root. */
    public String folder;
    /** Class name of the screen that owns the list. */
    public String ownerClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The track arrays (files, titles, descriptions, types) the list was expanded from. */
    public String[] files, titles, descriptions, trackTypes;
    /** A position in ms within the current track, carried over when the list is expanded. */
    public int resumePosition;
    /** Play history (times in ms since the epoch) and kind of list, carried over when the list is expanded. */
    public long firstPlayDate, lastPlayDate;
    public String lastListenedTrackId, playlistType;
    public final List<AudioItem> items = new ArrayList<>();

    private int currentIndex = -1;
    /** Track indices in play order for SHUFFLE; null until first needed. */
    private int[] shuffleOrder;
    private static final Random random = new Random();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Ignored unless index is a track of the list or -1 (none). */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when index is the current track, the one the player acts on. */
    public boolean canPlayIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        if (uri == null)
            return -1;
        for (int i = 0; i < items.size(); i++)
            if (uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves on and wraps at the end.
     * TRACK_ENDED stays on the track under ONE_TRACK, wraps under ALL_TRACKS and under OFF stays on
     * the last track and returns false. With no current track the first in play order is taken.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return false;
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex))
            return true;
        int next = positionOf(currentIndex) + 1;
        if (next >= count) {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode != RepeatMode.ALL_TRACKS))
                return false;
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public boolean previous() {
        int count = items.size();
        if (count == 0)
            return false;
        int position = positionOf(currentIndex);
        currentIndex = indexAt(position > 0 ? position - 1 : count - 1);
        return true;
    }

    /** Makes a new shuffle order. The current track comes first, so every other one follows it. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++)
            shuffleOrder[i] = order.get(i);
    }

    /** True when other plays its tracks in the same shuffle order. */
    public boolean sharesShuffleWith(Playlist other) {
        return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** The same playlist (same id), possibly another copy or another version of it. */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null)
            return false;
        if (id == null)
            return other == this;
        return id.equals(other.id);
    }

    /** The very same object. */
    public boolean isSameAs(Playlist other) {
        return other == this;
    }

    /**
     * Called before a screen compares its list with the service's. Lists hold no shared state to
     * settle, so there is nothing to do.
     */
    public static void prepare() {
    }

    /** True when a track type is "feed" or "playlist", which only EXPAND turns into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < Math.min(types.length, files.length); i++)
            if (isExpandableType(types[i]))
                return true;
        return false;
    }

    private static boolean isExpandableType(String type) {
        return "feed".equals(type) || "playlist".equals(type);
    }

    /** Where index stands in play order; -1 when it is not a track. */
    private int positionOf(int index) {
        if (!isValidIndex(index))
            return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        int[] order = playOrder();
        for (int i = 0; i < order.length; i++)
            if (order[i] == index)
                return i;
        return -1;
    }

    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        if ((shuffleOrder == null) || (shuffleOrder.length != items.size()))
            shuffle();
        return shuffleOrder;
    }

    /** "Audio294160/playlist_0" gives "Audio294160". */
    private static String folderOf(String id) {
        if (id == null)
            return null;
        int slash = id.indexOf('/');
        return (slash < 0) ? id : id.substring(0, slash);
    }

    private static String at(String[] values, int index) {
        return ((values != null) && (index < values.length)) ? values[index] : null;
    }

    /** Builds a playlist from a screen's resource arrays, for lists with nothing to expand. */
    public static class PlaylistBuilder {
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        /** The playlist is named after the app. */
        public PlaylistBuilder(Context context) {
            name = AppInfo.getTitle(context, AppInfo.getTitleId(context));
        }

        /** Adds the asset, file and stream tracks of the four parallel arrays; feeds are skipped. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem.Source source = AudioItem.Source.forType(at(types, i));
                if (source != null)
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folderOf(id);
            playlist.ownerClass = ownerClass;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. Runs on a worker
     * thread; setting stopMode to CANCEL from another thread stops it.
     */
    public static class PlaylistLoader {
        public enum LoaderStopMode { NONE, CANCEL }

        public volatile LoaderStopMode stopMode = LoaderStopMode.NONE;
        /** When the opened file was written, ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private boolean failed;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return stopMode == LoaderStopMode.CANCEL;
        }

        /** True when the file held no playlist (it is empty). */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        /** Reads the file and its timestamp. Throws FileNotFoundException when there is no file. */
        public void open(Context context, String filename) throws IOException {
            loading = true;
            try {
                InputStream in = context.openFileInput(filename);
                byte[] data;
                try {
                    data = readAll(in);
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                String text = new String(data, UTF8).trim();
                if (text.length() == 0) {
                    failed = true;
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                loading = false;
            }
        }

        /** The playlist of the file read by open(). */
        public Playlist read(Context context) throws IOException {
            if (json == null)
                throw new IOException("No playlist file has been opened");
            loading = true;
            try {
                return fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                byte[] data;
                try {
                    JSONObject object = toJson(playlist);
                    object.put("timestamp", System.currentTimeMillis());
                    data = object.toString().getBytes(UTF8);
                } catch (JSONException e) {
                    throw new IOException("Playlist could not be written", e);
                }
                if (isCancelled())
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } finally {
                saving = false;
            }
        }

        private byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (!isCancelled() && ((count = in.read(buffer)) != -1))
                out.write(buffer, 0, count);
            return out.toByteArray();
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", playlist.id);
            object.put("name", playlist.name);
            object.put("description", playlist.description);
            object.put("version", playlist.version);
            object.put("author", playlist.author);
            object.put("language", playlist.language);
            object.put("folder", playlist.folder);
            object.put("ownerClass", playlist.ownerClass);
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("source", item.source.name());
                items.put(entry);
            }
            object.put("items", items);
            return object;
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(object, "id");
            playlist.name = text(object, "name");
            playlist.description = text(object, "description");
            playlist.version = text(object, "version");
            playlist.author = text(object, "author");
            playlist.language = text(object, "language");
            playlist.folder = text(object, "folder");
            playlist.ownerClass = text(object, "ownerClass");
            playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            JSONArray items = object.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
                        text(entry, "description"), AudioItem.Source.valueOf(entry.getString("source")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(object.optInt("currentIndex", -1));
            return playlist;
        }

        /** A string member, null when absent (JSONObject.put leaves out null values). */
        private static String text(JSONObject object, String key) {
            return object.isNull(key) ? null : object.optString(key);
        }
    }

    /**
     * Builds a playlist from a screen's resource arrays, turning each "feed" (an RSS feed) and
     * "playlist" (an M3U or PLS file) entry into the tracks it lists. Fetches over the network, so
     * it runs on a worker thread; cancel() may come from any thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String version;
        public String author;
        public String language;
        public String title, subtitle, sortOrder;
        public String category;
        /** The assets folder of the expanded playlist; null takes the first segment of the id. */
        public String folder;
        public String parentId, extra;
        /** Carried over to the expanded playlist as its track arrays. */
        public String[] files, titles, descriptions, trackTypes;
        /** Playback state carried over to the expanded playlist. */
        public int currentIndex = -1;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int resumePosition;
        public long firstPlayDate, lastPlayDate;
        public String lastListenedTrackId, playlistType;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Fetching a feed or playlist file. */
        public boolean isLoading() {
            return loading;
        }

        /** Adding tracks. */
        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the expansion; a fetch under way is cut off. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null)
                running.disconnect();
        }

        /**
         * Adds the tracks of the four parallel arrays. Asset, file and stream entries are taken as
         * they are; an entry whose feed or playlist cannot be fetched or read adds nothing.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            saving = true;
            try {
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    String type = at(types, i);
                    String title = at(titles, i);
                    String trackDescription = at(descriptions, i);
                    try {
                        if ("feed".equals(type)) {
                            items.addAll(parseFeed(fetch(files[i])));
                        } else if ("playlist".equals(type)) {
                            items.addAll(parsePlaylistFile(files[i], new String(fetch(files[i]), UTF8),
                                    title, trackDescription));
                        } else {
                            AudioItem.Source source = AudioItem.Source.forType(type);
                            if (source != null)
                                items.add(new AudioItem(files[i], title, trackDescription, source));
                        }
                    } catch (IOException | XmlPullParserException e) {
                        if (!cancelled)
                            e.printStackTrace();
                    }
                }
            } finally {
                saving = false;
            }
            return this;
        }

        /** The expanded playlist; null when cancelled. */
        public Playlist build() {
            if (cancelled)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.language = language;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.sortOrder = sortOrder;
            playlist.category = category;
            playlist.parentId = parentId;
            playlist.extra = extra;
            playlist.folder = (folder != null) ? folder : folderOf(id);
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.items.addAll(items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.resumePosition = resumePosition;
            playlist.firstPlayDate = firstPlayDate;
            playlist.lastPlayDate = lastPlayDate;
            playlist.lastListenedTrackId = lastListenedTrackId;
            playlist.playlistType = playlistType;
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        private byte[] fetch(String url) throws IOException {
            loading = true;
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                if (cancelled)
                    throw new InterruptedIOException("cancelled");
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + url);
                InputStream in = http.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (cancelled)
                            throw new InterruptedIOException("cancelled");
                        out.write(buffer, 0, count);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                http.disconnect();
                loading = false;
            }
        }

        /** One "file" track per RSS item with an enclosure. */
        private static List<AudioItem> parseFeed(byte[] data) throws IOException, XmlPullParserException {
            List<AudioItem> tracks = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(data), null);
            boolean inItem = false;
            String title = null, text = null, url = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        title = text = url = null;
                    } else if (inItem && "title".equals(tag)) {
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(tag)) {
                        text = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        url = parser.getAttributeValue(null, "url");
                    }
                } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                    inItem = false;
                    if ((url != null) && (url.length() > 0))
                        tracks.add(new AudioItem(url, title, text, AudioItem.Source.FILE));
                }
            }
            return tracks;
        }

        /**
         * The tracks of a PLS ("[playlist]" with FileN/TitleN/LengthN) or M3U (#EXTINF:length,title
         * before each url) file. A length of -1, or none, marks a live stream; a known length a
         * file. Tracks without a title take the entry's title.
         */
        private static List<AudioItem> parsePlaylistFile(String baseUrl, String text, String title,
                String trackDescription) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            String[] lines = text.split("\r\n|\r|\n");
            URL base = new URL(baseUrl);
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                TreeMap<Integer, String[]> entries = new TreeMap<>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    String key = (equals < 0) ? "" : line.substring(0, equals).trim().toLowerCase();
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
                            : key.startsWith("length") ? 2 : -1;
                    if (field < 0)
                        continue;
                    try {
                        int number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                        if (!entries.containsKey(number))
                            entries.put(number, new String[3]);
                        entries.get(number)[field] = line.substring(equals + 1).trim();
                    } catch (NumberFormatException e) {
                        // Not a numbered entry, such as NumberOfEntries.
                    }
                }
                for (String[] entry : entries.values())
                    if (entry[0] != null)
                        tracks.add(playlistTrack(base, entry[0], entry[1], entry[2], title, trackDescription));
            } else {
                String entryTitle = null, length = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        tracks.add(playlistTrack(base, line, entryTitle, length, title, trackDescription));
                        entryTitle = length = null;
                    }
                }
            }
            return tracks;
        }

        private static AudioItem playlistTrack(URL base, String url, String trackTitle, String length,
                String title, String trackDescription) throws IOException {
            boolean live = true;
            try {
                live = (length == null) || (Integer.parseInt(length) < 0);
            } catch (NumberFormatException e) {
                // An unreadable length counts as unknown.
            }
            return new AudioItem(new URL(base, url).toString(),
                    ((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : title,
                    trackDescription, live ? AudioItem.Source.STREAM : AudioItem.Source.FILE);
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
}
