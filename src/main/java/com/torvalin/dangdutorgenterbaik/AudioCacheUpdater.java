/*
 * Runs one request at a time on IntentService's worker thread. It finds a map for the file:
 * registered, loaded, or new and empty. It marks KEY as downloaded at PATH and writes the whole
 * map back. The download test switches from cache A to B before the download ends and finds the
 * download in A's file, not in the current map.
 */
package com.torvalin.dangdutorgenterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download, KEY at PATH, in the cache file AUDIO_CACHE_FILENAME, which is no
 * longer current. It takes the map registered under that name, else the file, else an empty map,
 * and writes the file. Every broadcast echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it must enter the foreground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this,
                "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent
                .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.KEY");
        File file = getFileStreamPath(filename);
        String action = "com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A registered map is changed in place, so its other users see the item at once; a
            // loaded or new map lives only for this write.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A malformed file throws here before anything is written, giving ERROR.
                cache = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // setPath creates the item if needed, which can evict the eldest and delete its file.
            // Path and availability are set before the state, so a status listener sees a complete
            // item.
            cache.setPath(url, intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.PATH"));
            cache.setAvailable(url, true);
            cache.setState(url, CacheItem.CacheItemState.DOWNLOADED);
            // Writes every item of the map, replacing the file's earlier content.
            cache.save(file);
        } catch (IOException | IllegalArgumentException e) {
            action = "com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
