/*
 * Runs on IntentService's single worker thread, one request at a time. It turns a private cache
 * file into a map through AudioCacheMap.load, passes the map to AudioCacheService.registerCache,
 * and answers with exactly one local broadcast.
 */
package com.torvalin.dangdutorgenterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. A missing
 * file, or one flagged by wasNotFound, gives FILE_NOT_FOUND. Every broadcast echoes the request's
 * extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // FILE_NOT_FOUND stays unless one of the branches below replaces it.
        String action = "com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        // wasNotFound wins even when the file exists again: the merge test saves "old" anew and
        // still gets only ERROR on loading it.
        if (file.exists() && !AudioCacheService.wasNotFound(this, filename)) {
            try {
                // A load that throws leaves registerCache uncalled.
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                action = "com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | IllegalArgumentException e) {
                action = "com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
