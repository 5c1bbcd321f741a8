/*
 * Each request runs in turn on IntentService's worker thread, so this service never writes two
 * files at once. The write goes through AudioCacheMap.save, which holds the map's lock while it
 * writes, and the answer is one local broadcast: SAVED, CANCELLED or ERROR.
 */
package com.torvalin.dangdutorgenterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. CANCELLED
 * when no map is registered under it. Every broadcast echoes the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must enter the foreground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id and "audio_cache" channel as AudioCacheUpdater.
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this,
                "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
        // The live registered map is saved, not a snapshot: setters on other threads wait on its
        // lock until the write ends.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.CANCELLED";
        // No registered map leaves the file untouched.
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                action = "com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
