/*
 * Runs an Android service that keeps one in-memory audio cache map current, hands downloads to
 * FileDownloader, loads and saves cache files through AudioCacheLoader and AudioCacheSaver, and
 * records downloads meant for other cache files through AudioCacheUpdater. Requests arrive either
 * as action intents in onStartCommand or as direct calls from clients bound through ServiceBinder.
 * Results come back as local broadcasts, which four inner receivers turn into cache state changes
 * and rebroadcast under the service's own AudioCache actions. Maps are shared with the worker
 * services through a static name-to-map registry, and currentKey names the map held in
 * currentCache. Change and save timestamps decide when a save is needed, and one foreground
 * notification stays up while activeDownloadCount is above zero.
 */
package com.torvalin.dangdutorgenterbaik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive this instance itself through ServiceBinder, so their direct calls act on
 * the same fields that the broadcast receivers update on delivery.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static, so every instance and every worker service that calls getCache sees the same maps.
     * It is created on the first registration as a ConcurrentHashMap and stays null until then, so
     * each reader checks it for null first.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Every item query and state change acts on this map. selectCache and a merge-and-delete load
     * replace it, and onDestroy sets it to null, which is why each public accessor checks it
     * first.
     */
    AudioCacheMap currentCache;
    LocalBroadcastManager broadcastManager;
    /**
     * This is the name under which the current map is registered and saved. It is empty until
     * selectCache runs. Save and load commands fall back to it, and it is sent to FileDownloader
     * so the downloader's broadcasts can be matched back to this cache.
     */
    String currentKey = "";
    /**
     * An optional listener, called after the local STATUS_CHANGE broadcast for each status change
     * in the current map.
     */
    private AudioCacheControl.StatusListener externalStatusListener;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Holds the name of the cache file whose save is running, or is empty. It blocks a second save
     * of the same name and makes startLoading queue loads until the saver reports back.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the name of the cache file being loaded, or is empty. A repeated load of that name is
     * ignored until the loader reports a result.
     */
    private String loadingFileName;
    /**
     * Keeps at most one load requested while a save was running, and a later request overwrites an
     * earlier one. The saver receiver starts it once the save reports SAVED, CANCELLED or ERROR
     * for the file being saved.
     */
    private String queuedFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs handed to FileDownloader that have not finished yet. The set is null rather than empty
     * when nothing is pending, and every finish handler sets it back to null after removing the
     * last URL.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Rises by one for each started download and falls by one for each finish, cancel or error
     * that cleans up. It is clamped at zero, and at zero the service saves if needed and leaves
     * the foreground.
     */
    private int activeDownloadCount;
    /**
     * Time of the last item status change or applied load. hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that completed, as echoed back by the saver.
     */
    private long lastSaveTime;
    /**
     * Attached to every map this service makes current. It turns the map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose localized message includes the file
     * name.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String item, String filename, boolean success) {
            if (success) {
                broadcastDeleted(item, filename);
            } else {
                String errMessage = getString(R.string.unable_to_delete_file,
                        filename);
                broadcastErrorMessage(item, errMessage);
            }
        }
    };
    /**
     * Attached to the current map as its status listener. Each change first updates
     * lastChangeTime, so the map counts as unsaved. It then broadcasts the state's enum name with
     * the item key, and finally forwards the change to the external listener if one is set.
     */
    private AudioCacheControl.StatusListener statusChangeListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            // This goes through LocalBroadcastManager, like every broadcast here, so it reaches
            // only receivers registered in this app's process.
            intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.STATUS", status.name());
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * The first constructor argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Stores or replaces the map under a name, or removes the entry when cache is null. A null or
     * empty name is ignored, so no entry ever has an empty key. For example, registerCache("a", m)
     * followed by registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns true only after markNotFound has written the same notfound_-prefixed key into the
     * same preferences file. An empty name, or a key that was never written, gives false.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        // markNotFound uses the same file name.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Field initializers run before this body, so deleteListener is already set when it is passed
     * here. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(
                AudioCacheService.defaultCacheSize(),
                deleteListener);
    }

    /**
     * Each call adds one to activeDownloadCount, matched by one decrement in a finish handler.
     * Calling startForeground again with the same id replaces the shown notification instead of
     * adding another one.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips a null or empty name, a null map, and a name whose save is already running. The map is
     * registered under the name before the saver starts, because the intent carries only the name
     * and a timestamp, so the saver must reach the map through getCache.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME", filename);
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.TIMESTAMP", System.currentTimeMillis());
            savingFileName = filename;
            // ContextCompat uses startForegroundService from Android O onward and plain
            // startService on older versions.
            ContextCompat.startForegroundService(this,
                    intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Writes a per-file flag under notfound_ plus the name, which wasNotFound reads later. apply
     * writes in the background, and a null or empty name writes nothing. The flag is set after a
     * merge-and-delete load and when its source file was not found.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves under currentKey only when a change is newer than the last completed save. startSaving
     * then ignores an empty key or a save already running for that key.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentKey, currentCache);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, so clients call its public methods
        // on the same state the receivers change.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first, because every receiver registration and every broadcast below goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives NetworkChecker the application context before any startDownload or deleteItem call
        // asks it about the network.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id audio_cache must match
        // the id used in getNotificationBuilder. Low importance, with no lights, vibration, badge
        // or lock-screen display, keeps the download notification quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map built in the constructor normally stays in place. A new one is made only if the
        // map is missing or is the shared EMPTY_CACHE.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(),
                    deleteListener);
        }
        currentCache.statusListener = statusChangeListener;
        // Each receiver is registered only while its field is null, so a second onCreate does not
        // register it twice, and onDestroy unregisters each one and sets it to null. This receiver
        // takes all five FileDownloader result actions.
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter(
                    "com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter
                    .addAction("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter
                    .addAction("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.PROGRESS");
            downloadedFilter
                    .addAction("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.CANCELLED");
            downloadedFilter
                    .addAction("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver,
                    downloadedFilter);
        }
        // Registering the saver receiver also resets savingFileName, so no save counts as running
        // at the start.
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter(
                    "com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, savedFilter);
            savingFileName = "";
        }
        // Likewise, loadingFileName starts empty here, so the first load request is never mistaken
        // for a repeat.
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter(
                    "com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.LOADED");
            loadedFilter
                    .addAction("com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter
                    .addAction("com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
            loadingFileName = "";
        }
        // Receives the results of AudioCacheUpdater, which records downloads made for a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter updatedFilter = new IntentFilter(
                    "com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.broadcast.SAVED");
            updatedFilter.addAction("com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.broadcast.CANCELLED");
            updatedFilter.addAction("com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.broadcast.ERROR");
            updatedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updatedFilter);
        }
    }

    /**
     * Saves the current map under the given name rather than currentKey. A null or empty name, or
     * a save already running for that name, does nothing.
     */
    final void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no later result broadcast reaches this instance while
        // the map is being detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A pending change is saved before the map is detached. startSaving registers the map
        // under currentKey, so the saver can still find it after currentCache is cleared.
        saveIfChanged();
        // Clearing both listeners stops the map, which stays in the static registry, from calling
        // back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // The accessors check for null from here on, so a client still holding the binder gets
        // false, empty strings or CacheItem.empty() back.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Dispatches on the action. START and SET_ITEM only make sure the service is running, and
        // an unknown action is ignored.
        String action = intent.getAction();
        if (action.equals("com.torvalin.dangdutorgenterbaik.AudioCache.action.START")) {
            // noop
        } else if (action.equals("com.torvalin.dangdutorgenterbaik.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentKey. If both are empty, startSaving
            // skips the save.
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if a status change is newer than the
            // last completed save. Without it, the save is always attempted.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.torvalin.dangdutorgenterbaik.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.torvalin.dangdutorgenterbaik.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
            // Uses the same fallback to currentKey, and startLoading ignores a name that is still
            // empty.
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            startLoading(filename);
        } else if (action.equals("com.torvalin.dangdutorgenterbaik.AudioCache.action.SET_ITEM")) {
            // noop
        } else if (action.equals("com.torvalin.dangdutorgenterbaik.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE becomes forceDownload, so a true value skips the already-on-disk shortcut.
            // The optional AUTOPLAY_INTENT is passed on to the downloader.
            String url = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.torvalin.dangdutorgenterbaik.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvalin.dangdutorgenterbaik.extra.AUTOPLAY",
                    false);
            PendingIntent pendingIntent = intent
                    .getParcelableExtra("com.torvalin.dangdutorgenterbaik.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, pendingIntent);
        } else if (action
                .equals("com.torvalin.dangdutorgenterbaik.AudioCache.action.DELETE")) {
            // DELETE takes the item key from FROM_URI, the same key that downloads use.
            String url = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI");
            deleteItem(url);
        }
        // Not sticky: if the process is killed, the system does not recreate the service just to
        // deliver a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Replaces any earlier listener. Passing null stops forwarding.
     */
    public final void setStatusListener(AudioCacheControl.StatusListener listener) {
        externalStatusListener = listener;
    }

    /**
     * This setter and the three below act only on the current map and do nothing when there is
     * none, as after onDestroy.
     */
    public final void setItemAvailable(String name, boolean isAvailable) {
        if (currentCache != null) {
            currentCache.setAvailable(name, isAvailable);
        }
    }

    public final void setItemProgress(String name, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(name, progress);
        }
    }

    public final void setItemProgressStatus(String name, int progress,
                                      CacheItem.CacheItemState status) {
        if (currentCache != null) {
            currentCache.setProgress(name, progress, status);
        }
    }

    public final void setItemStatus(String name, CacheItem.CacheItemState status) {
        if (currentCache != null) {
            currentCache.setState(name, status);
        }
    }

    /**
     * Tells listeners that the URL already has a file on disk, with TO_PATH set to that file,
     * instead of starting a download.
     */
    private void broadcastAlreadyInCache(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI", url);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download is recorded, either straight from FileDownloader's result or after
     * AudioCacheUpdater has saved it in another cache file.
     */
    final void broadcastDownloaded(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI", url);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives false when nothing is pending, because pendingDownloads is null then, and also for a
     * null URL.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null
                && pendingDownloads.contains(url);
    }

    /**
     * Example: a change at 5000 ms after a save that started at 4000 ms gives true. If that save
     * had started at 6000 ms, the result is false, because the save began after the change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update changes only the text and bar on the same
     * builder. Ongoing and alert-once keep the notification from being dismissed or alerting again
     * on every update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(
                    context,
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps each URL only once, so a DOWNLOADING broadcast for a URL added by
     * startDownload does not add it a second time.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Makes the map registered under the name current. If no map is registered, an empty one is
     * registered under the name and a load is started to fill it. If merge is true, the current
     * map's entries are merged into the selected map before the switch. The key is updated in both
     * cases.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(),
                    deleteListener);
            currentCache.statusListener = statusChangeListener;
            AudioCacheService.registerCache(filename, currentCache);
            // When LOADED arrives for this name, it is currentKey, so AudioCacheLoaderReceiver
            // calls selectCache again with merge true. That merges the current map into the
            // registered one if the two differ.
            startLoading(filename);
        } else {
            // The listeners are reattached because onDestroy clears them from the map it detaches,
            // and that map stays in the static registry.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Later downloads, and save or load commands that give no filename, use this name.
        currentKey = filename;
    }

    /**
     * Returns true if the URL is already pending, if its cached file still exists (state READY,
     * ALREADY_IN_CACHE sent), or once the downloader has been started. Returns false with no
     * cache, an empty URL, or no network. forceDownload skips the cache check. The foreground
     * notification is posted only once these checks pass, so each count has its finished download.
     */
    public final boolean startDownload(String remoteUrl,
                                 boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        // Should service already be pending download that item, return with success
        if (isPending(remoteUrl)) {
            // A pending URL already has a downloader running and a counted notification, so
            // starting it again would count it twice.
            return true;
        }
        if (currentCache == null || remoteUrl == null || remoteUrl.length() <= 0) {
            return false;
        }
        // A cached entry whose file is gone from disk falls through and is downloaded again.
        if (!forceDownload && currentCache.isCached(remoteUrl)) {
            String file = currentCache.getPath(remoteUrl);
            File cachedFile = new File(file);
            if (!cachedFile.exists()) {
                // File is missing; download it again
            } else {
                currentCache.setState(remoteUrl,
                        CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(remoteUrl, file);
                return true;
            }
        }
        // Without a network nothing changes: the item keeps its state and no download is counted.
        if (!NetworkChecker.isConnected()) {
            return false;
        }
        // The text stays empty until the first PROGRESS broadcast fills in the file name and the
        // bar.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        currentCache.setState(remoteUrl,
                CacheItem.CacheItemState.QUEUED);
        // The cache directory is created before a path is assigned, since the downloader writes to
        // that path. mkdirs simply returns false if the directory already exists.
        new File(currentCache.getDirectory()).mkdirs();
        // The path from createFilePath replaces any path stored for the URL, including one whose
        // file went missing.
        currentCache.setPath(remoteUrl,
                currentCache.createFilePath(remoteUrl));

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI", remoteUrl);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH",
                currentCache.getPath(remoteUrl));
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.ACCEPT_HEADER",
                "audio/*");
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.AUTOPLAY", autoplay);
        // The cache name travels with the request and comes back in every result broadcast. That
        // is how FileDownloaderReceiver tells downloads for the current cache from downloads for
        // another one.
        intent.putExtra(
                "com.torvalin.dangdutorgenterbaik.extra.AUDIO_CACHE_FILENAME",
                currentKey);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // OVERWRITE is always false for the downloader, whatever forceDownload was.
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.OVERWRITE", false);
        ArrayList<String> blocklist = new ArrayList<>();
        blocklist.add("text/html");
        intent.putStringArrayListExtra(
                "com.torvalin.dangdutorgenterbaik.extra.UNACCEPTABLE_MIME_TYPES", blocklist);
        startService(intent);
        // The URL is marked pending only after the downloader starts, and the next call for the
        // same URL checks that first.
        addPendingDownload(remoteUrl);
        return true;
    }

    /**
     * A plain download: it uses the file on disk if there is one and does not autoplay.
     */
    public final boolean enqueueDownload(String remoteUrl) {
        return startDownload(remoteUrl, false, false, null);
    }

    /**
     * Refuses a null or empty key, a missing map, no network, or an item that is not cached. An
     * item with no stored path counts as done. If the file is already gone, the item is only
     * marked unavailable and READY, with no DELETED broadcast.
     */
    public final boolean deleteItem(String name) {
        if (currentCache == null
                || name == null
                || name.length() <= 0
                || !NetworkChecker.isConnected()
                || !currentCache.isCached(name)) {
            return false;
        }
        final String filename = currentCache.getPath(name);
        if (filename == null || filename.length() <= 0) {
            return true;
        }
        File file = new File(filename);
        if (!file.exists()) {
            currentCache.setAvailable(name, false);
            currentCache.setState(name,
                    CacheItem.CacheItemState.READY);
            return true;
        }
        // The method returns true once the delete has started. The callback goes through
        // setItemAvailable and setItemStatus, which check for a current map, then broadcasts
        // DELETED or an error carrying the file name.
        FileDeleteTask deleteTask = new FileDeleteTask(
                new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            setItemAvailable(name, false);
                            setItemStatus(name,
                                    CacheItem.CacheItemState.READY);
                            broadcastDeleted(name, filename);
                        } else {
                            String errMessage = getString(R.string.unable_to_delete_file,
                                    filename);
                            broadcastErrorMessage(name, errMessage);
                        }
                    }
                });
        deleteTask.execute(filename);
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(String name) {
        if (currentCache != null) {
            return currentCache.getItem(name);
        }
        return CacheItem.empty();
    }

    /**
     * This lookup and the four below answer from the current map. With no map they give false or
     * an empty string, never null.
     */
    public final boolean hasItem(String name) {
        if (currentCache != null) {
            return currentCache.contains(name);
        } else {
            return false;
        }
    }

    public final boolean isCached(String name) {
        if (currentCache != null) {
            return currentCache.isCached(name);
        } else {
            return false;
        }
    }

    public final String getItemPath(String name) {
        if (currentCache != null) {
            return currentCache.getPath(name);
        } else {
            return "";
        }
    }

    public final String getItemName(String name) {
        if (currentCache != null) {
            return currentCache.getName(name);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Ignores an empty name and a name whose load is already running. While a save runs, the name
     * is queued instead. Clears queuedFileName when it matches, so the same file is not loaded
     * again after a save.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {
            // A load of any file waits while any save is running. The saver receiver starts it
            // after SAVED, CANCELLED or ERROR.
            if (savingFileName != null && savingFileName.length() > 0) {
                queuedFileName = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME", filename);
            // Set before the loader starts, so another request for the same file is ignored until
            // a result clears it.
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Sent after a load has been applied to the current map, whether an ordinary load or a
     * merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A general error with an empty FILE extra and no message. It is used when the saver or loader
     * fails, or when a download error carries no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error for one item, with the key in FILE and a readable message in ERROR_MESSAGE. It uses
     * the same action as broadcastError, so listeners tell the two apart by their extras.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.ERROR_MESSAGE",
                errorMessage);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item key in FROM_URI and the removed path in TO_PATH. Both the map's delete
     * listener and deleteItem's callback send it.
     */
    final void broadcastDeleted(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI", url);
        intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the three AudioCacheSaver results. Each one ignores results for any file other than
     * savingFileName, then clears that name and starts the load queued during the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is the TIMESTAMP taken when the save started and echoed by the
                    // saver, so a status change made while the save was running still counts as
                    // unsaved.
                    lastSaveTime = intent.getLongExtra(
                            "com.torvalin.dangdutorgenterbaik.extra.TIMESTAMP", System.currentTimeMillis());
                    broadcastSaved(filename);
                    savingFileName = "";
                    // savingFileName is already empty here, so startLoading starts the loader
                    // instead of queueing the name again.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.torvalin.dangdutorgenterbaik.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        /**
         * Rebroadcasts the saver's success under the service's own SAVED action.
         */
        void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE result folds another cache file into
     * the current one. An ordinary result for currentKey makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent
                            .getBooleanExtra(
                                    "com.torvalin.dangdutorgenterbaik.extra.MERGE_AND_DELETE",
                                    false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop the loaded file
                        boolean didLoad = false;
                        // A result that names currentKey is skipped in this branch, and nothing is
                        // broadcast for it.
                        if (!filename.equals(currentKey)) {
                            AudioCacheMap cache = AudioCacheService
                                    .getCache(filename);
                            if (cache != null) {
                                didLoad = true;
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusChangeListener;
                                if (cache != currentCache && currentCache != null) {
                                    // The current map's entries go into the loaded map, which then
                                    // becomes current and is registered under currentKey. The
                                    // other file's entries thus end up under the current name.
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                AudioCacheService.registerCache(currentKey, currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The source file is deleted there once its contents
                                // are merged, and the callback ignores the result.
                                File file = getFileStreamPath(filename);
                                final String actualFilename = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            });
                                    deleteTask.execute(actualFilename);
                                }
                                // The name is flagged so that wasNotFound reports it, and its
                                // registry entry is dropped, leaving the merged map only under
                                // currentKey.
                                AudioCacheService.markNotFound(AudioCacheService.this,
                                        filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        if (didLoad) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // An ordinary load for the current name selects it again with merge, so
                        // entries added to the placeholder map during the load are kept.
                        selectCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The newly selected map counts as changed, so a save is attempted at the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
                // A cancel counts only for the file being loaded. Once loadingFileName is cleared,
                // the same file can be requested again.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
                boolean mergeAndDelete = intent
                        .getBooleanExtra(
                                "com.torvalin.dangdutorgenterbaik.extra.MERGE_AND_DELETE",
                                false);
                // For a merge-and-delete, the missing source is only flagged, with no broadcast.
                // For an ordinary load of the file being loaded, it becomes a general error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this,
                            filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.torvalin.dangdutorgenterbaik.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FILENAME");
                boolean mergeAndDelete = intent
                        .getBooleanExtra(
                                "com.torvalin.dangdutorgenterbaik.extra.MERGE_AND_DELETE",
                                false);
                // Errors in a merge-and-delete are dropped without touching loadingFileName.
                if (mergeAndDelete) {
                    // noop
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentKey or when the map already holds the URL. Each finish,
     * cancel or error that belongs to this service releases one notification count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent
                    .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.AUDIO_CACHE_FILENAME");
            // A null or different cache name makes this false, but such a result can still update
            // the current map if the map contains the URL.
            boolean isCurrentFile = (filename != null && filename
                    .equals(currentKey));
            if ("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String url = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentFile || currentCache.contains(url))) {
                    String destFile = intent
                            .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH");
                    currentCache.setState(url,
                            CacheItem.CacheItemState.DOWNLOADING);
                    // Adding the URL marks it pending, so a DOWNLOAD request for it during the
                    // transfer returns at once without starting a second transfer.
                    addPendingDownload(url);
                    broadcastDownloading(url, destFile);
                }
            }
            if ("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String url = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || currentCache.contains(url)) {
                        String destFile = intent
                                .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH");
                        currentCache.setAvailable(url, true);
                        currentCache.setState(url,
                                CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.torvalin.dangdutorgenterbaik.extra.AUTOPLAY", false);
                        // A download that AudioCacheUpdater records in another cache file is
                        // announced and autoplayed once, by that updater's SAVED.
                        boolean announce = isCurrentFile || filename == null || filename.isEmpty();
                        if (autoplay && announce) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.torvalin.dangdutorgenterbaik.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // noop
                                }
                            }
                        }
                        // Cleanup here means the pending entry and one notification count. It
                        // applies to downloads for the current cache or ones still pending, and
                        // the pending check runs before the URL is removed below.
                        boolean cleanUp = isCurrentFile;
                        if (!cleanUp) {
                            cleanUp = isPending(url);
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (announce) {
                            broadcastDownloaded(url, destFile);
                        }
                        // Example: two started downloads give a count of 2. The first finish
                        // leaves 1 and keeps the notification. The second reaches 0, saves if
                        // changed and removes the notification.
                        if (cleanUp) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // The save starts while the service is still in the foreground.
                                // stopForeground(true) then removes the notification as well.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current map held the URL.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there
                        String destFile = intent
                                .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && url != null && !url.isEmpty()
                                && destFile != null && !destFile.isEmpty()) {
                            // All downloader extras are copied, then the cache name, key and path
                            // are set under the AUDIO_CACHE_FILENAME, KEY and PATH extras.
                            Intent cacheIntent = new Intent(
                                    "com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            cacheIntent.putExtras(intent.getExtras());
                            cacheIntent
                                    .putExtra("com.torvalin.dangdutorgenterbaik.extra.AUDIO_CACHE_FILENAME",
                                            filename);
                            cacheIntent.putExtra("com.torvalin.dangdutorgenterbaik.extra.KEY", url);
                            cacheIntent
                                    .putExtra("com.torvalin.dangdutorgenterbaik.extra.PATH", destFile);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    cacheIntent);
                        }
                    }
                }
            } else if ("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String url = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentFile || currentCache.contains(url))) {
                    long progressBytes = intent
                            .getLongExtra(
                                    "com.torvalin.dangdutorgenterbaik.extra.PROGRESS_BYTES",
                                    0);
                    long totalBytes = intent
                            .getLongExtra(
                                    "com.torvalin.dangdutorgenterbaik.extra.TOTAL_BYTES",
                                    0);
                    String destFile = intent
                            .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH");
                    // Example: a TO_PATH of /data/cache/song.mp3 shows song.mp3. With no forward
                    // slash the last backslash is used, and a path with neither separator is shown
                    // whole.
                    String cleanFilename = "";
                    if (destFile != null) {
                        cleanFilename = destFile;
                        int lastSep = cleanFilename.lastIndexOf('/');
                        if (lastSep < 0) {
                            lastSep = cleanFilename.lastIndexOf('\\');
                        }
                        if (lastSep >= 0) {
                            cleanFilename = cleanFilename.substring(lastSep + 1);
                        }
                    }
                    // Reposts under the foreground notification's id, so the progress bar replaces
                    // that notification instead of adding a second one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(cleanFilename)
                            .setProgress((int) totalBytes, (int) progressBytes,
                                    false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String url = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentFile || currentCache.contains(url))) {
                    // A cancel marks the item CANCELLED and does the same cleanup as a finished
                    // download, but sends no download broadcast.
                    currentCache.setState(url,
                            CacheItem.CacheItemState.CANCELLED);
                    boolean cleanUp = isCurrentFile;
                    if (!cleanUp) {
                        cleanUp = isPending(url);
                    }
                    if (cleanUp) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torvalin.dangdutorgenterbaik.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String url = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentFile || currentCache.contains(url))) {
                    currentCache.setState(url, CacheItem.CacheItemState.ERROR);
                    String message = intent
                            .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.ERROR_MESSAGE");
                    // A non-empty message goes out with the URL through the outer
                    // broadcastErrorMessage. It needs the AudioCacheService.this qualifier because
                    // this inner class declares its own one-argument method of that name.
                    if (message != null && message.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(url, message);
                    } else {
                        broadcastError();
                    }
                    boolean cleanUp = isCurrentFile;
                    if (!cleanUp) {
                        cleanUp = isPending(url);
                    }
                    if (cleanUp) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Rebroadcasts a started transfer with its URL and destination path.
         */
        void broadcastDownloading(String url, String filename) {
            Intent intent = new Intent();
            intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FROM_URI", url);
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.TO_PATH", filename);
            broadcastManager.sendBroadcast(intent);
        }

        // Puts the message in the FILE extra
        void broadcastErrorMessage(String message) {
            Intent intent = new Intent();
            intent.setAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvalin.dangdutorgenterbaik.extra.FILE",
                    message);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. Each result
     * clears the URL from pending and releases a notification count only if the URL is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.torvalin.dangdutorgenterbaik.extra.KEY");
                if (url != null && url.length() > 0) {
                    String destFile = intent
                            .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.torvalin.dangdutorgenterbaik.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored, and the rest of the result is handled
                    // anyway.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.torvalin.dangdutorgenterbaik.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // noop
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, so listeners hear of the download
                    // even when this service never counted it.
                    boolean cleanUp = isPending(url);
                    if (cleanUp) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, destFile);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, destFile);
                    }
                }
            } else if ("com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String url = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Cancel and error only release the pending entry and the notification count,
                    // and no broadcast is sent for them.
                    boolean cleanUp = isPending(url);
                    if (cleanUp) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torvalin.dangdutorgenterbaik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent
                        .getStringExtra("com.torvalin.dangdutorgenterbaik.extra.KEY");
                if (url != null && url.length() > 0) {
                    boolean cleanUp = isPending(url);
                    if (cleanUp) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
