package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's URI. The screens' sync task and the
 * loader, saver and updater services use it off the main thread, so every access holds the map's
 * lock; the listeners are called after it is released. When more entries than the capacity are
 * held, the least recently used one is dropped and its file deleted.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Shared stand-in for "no map"; with a capacity of 0 it never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile FileDeleteListener deleteListener;
    volatile CacheStatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= AudioCacheMap.this.capacity) return false;
                String path = pathOf(eldest.getValue());
                FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The map of a screen's own cache file, "<screen>_cache.dat" as each screen selects it, when
     * AudioCacheService has one registered; else null.
     *
     * @param ownerClass The screen's class name (Playlist.ownerClass)
     */
    public static AudioCacheMap forScreen(String ownerClass)
    {
        if (ownerClass == null) return null;
        return AudioCacheService.getCacheMap(ownerClass.substring(ownerClass.lastIndexOf('.') + 1) + "_cache.dat");
    }

    /**
     * The directory all cache maps download into.
     */
    public String getDirectory()
    {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file path in the directory for a track, e.g. "http://host/a1.mp3" gives ".../1f2e3d4c_a1.mp3";
     * the hash keeps tracks of the same name from different places apart.
     */
    public String createPath(String key)
    {
        String name = String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    private String pathOf(CacheItem item)
    {
        if (item == null || item.fileName == null || item.fileName.length() <= 0) return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Entry for the key, added when missing.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, boolean changed)
    {
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, getState(key));
        }
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * True when the entry is marked downloaded and has a file name; the file itself is not checked.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.pinned && pathOf(item).length() > 0;
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null ? item.copy() : CacheItem.empty());
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        return (item != null ? item.state : CacheItem.CacheState.NONE);
    }

    /**
     * Full path of the entry's file, empty when it has none.
     */
    public synchronized String getPath(String key)
    {
        return pathOf(items.get(key));
    }

    /**
     * Path of the entry's downloaded file when a track can be played from it: the file is there
     * and no download of it is queued or running (which may still be writing it); else null. The
     * downloaded flag is not asked: the screens' sync task clears it off Wi-Fi, where the file is
     * needed most.
     */
    public synchronized String getPlayablePath(String key)
    {
        CacheItem item = items.get(key);
        String path = pathOf(item);
        if (path.length() <= 0 || item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING) return null;
        return (new File(path).exists() ? path : null);
    }

    /**
     * The entry's file as a "file://" URI for a media player, empty when it has none.
     */
    public String getExtendedPath(String key)
    {
        String path = getPath(key);
        return (path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "");
    }

    /**
     * Only the file name is kept; the path is always read back in the cache directory.
     */
    public void setPath(String key, String path)
    {
        String name = new File(path).getName();
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = !name.equals(item.fileName);
            item.fileName = name;
        }
        changed(key, changed);
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.pinned != downloaded;
            item.pinned = downloaded;
        }
        changed(key, changed);
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        changed(key, changed);
    }

    public void setPosition(String key, int position)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.position != position;
            item.position = position;
        }
        changed(key, changed);
    }

    public void setPositionAndState(String key, int position, CacheItem.CacheState state)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.position != position || item.state != state;
            item.position = position;
            item.state = state;
        }
        changed(key, changed);
    }

    /**
     * Copies the other map's entries into this one; where both have a key, the other's entry wins.
     */
    public void merge(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Reads a cache file from the app's private files.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.position = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the entries, least recently used first, to a cache file in the app's private files.
     */
    void write(Context context, String filename) throws IOException
    {
        List<Map.Entry<String, CacheItem>> entries = entries();
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
    }
}
