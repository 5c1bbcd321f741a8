/*
 * Tests AudioCacheService end to end under Robolectric. Each test gets a freshly created, started
 * and bound service and drives it through the AudioCacheControl binder or action intents. Queued
 * services run through AudioCacheExample.settle, and the tests check item states, files and the
 * local broadcasts gathered in sent. Downloads come from a loopback HttpServer whose URL path
 * picks the response: .mp3 for audio, "missing" for 404, "slow" to stall.
 */
package com.torvalin.dangdutorgenterbaik;

import static com.torvalin.dangdutorgenterbaik.AudioCacheExample.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.torvalin.dangdutorgenterbaik.CacheItem.CacheItemState;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name in these tests is this prefix plus a short name.
     */
    private static final String PREFIX = "com.torvalin.dangdutorgenterbaik.";
    /**
     * All zero bytes; only the length matters: the server announces 40000 and sends them in two
     * writes.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * Filled on the main thread, in delivery order, by the receiver registered in startAndBind.
     */
    private final List<Intent> sent = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheControl control;
    private HttpServer server;
    /**
     * Stalls the slow response after its first 100 bytes until the test has destroyed the
     * downloader.
     */
    private final CountDownLatch downloaderDestroyed = new CountDownLatch(1);

    @Before
    public void startAndBind() {
        // AsyncTasks run inline, so a FileDeleteTask callback has already run when the action that
        // started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new app per test: the services of earlier tests must not hear this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // START is delivered before binding, the same order AudioCacheExample uses.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.START"), 0, 1);
        // Unchecked cast: the binder is taken to be a ServiceBinder that holds the control.
        control = ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // CANCELLED is not listened to, so the cancel test checks the item's state instead of
        // broadcasts.
        for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR"
                .split(" ")) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Frees the port; a test that never calls serve leaves server null.
            server.stop(0);
        }
    }

    private void start(String action, String... extras) throws Exception {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        // Extras come as name and value pairs: start("SAVE_CACHE", "FILENAME", "c5") puts PREFIX +
        // "extra.FILENAME" = "c5", and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(PREFIX + "extra." + extras[i], extras[i + 1]);
        }
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    /** The broadcasts sent so far, each as its short action and its FILE or FROM_URI extra. */
    private List<String> sent() {
        List<String> result = new ArrayList<>();
        for (Intent intent : sent) {
            String file = intent.getStringExtra(PREFIX + "extra.FILE");
            // A broadcast with neither extra reads, for example, "SAVED null", since concatenating
            // null gives "null".
            result.add(intent.getAction().replace(PREFIX + "AudioCache.broadcast.", "") + " "
                    + (file != null ? file : intent.getStringExtra(PREFIX + "extra.FROM_URI")));
        }
        return result;
    }

    private File cachedFile(String url) throws Exception {
        // Always the same file name, so each test calls this at most once.
        File file = new File(control.getCacheDirectory(), "file.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // Set on the current map directly, since the control has no path setter.
        service.currentCache.setPath(url, file.getPath());
        // Availability is what makes isCached true; DOWNLOADED matches the state a finished
        // download would leave.
        control.setItemAvailable(url, true);
        control.setItemStatus(url, CacheItemState.DOWNLOADED);
        return file;
    }

    private String serve() throws Exception {
        // Port 0 picks a free port, bound to loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
            // Only .mp3 paths get audio/mpeg; other paths get text/html, which the error test
            // expects to be refused.
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // A path with "missing" in it gets 404, yet still with a full body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200,
                    AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 100 bytes are flushed, so the downloader is already reading when a
                // slow response stalls.
                out.write(AUDIO, 0, 100);
                out.flush();
                if (exchange.getRequestURI().getPath().contains("slow")) {
                    try {
                        downloaderDestroyed.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // The rest completes the 40000 bytes that the header announced.
                out.write(AUDIO, 100, AUDIO.length - 100);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void waitFor(String url, CacheItemState state) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // the worker thread's broadcasts reach the service.
        for (int i = 0; i < 500 && control.getItem(url).state != state; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, control.getItem(url).state);
    }

    private boolean downloadNotificationShown() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Looked up by id, so any notification posted under audio_download_notification counts as
        // shown.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void boundClientHearsStatusChanges() throws Exception {
        List<String> heard = new ArrayList<>();
        // The lambda hears the change directly, while the broadcast carries the state's name in
        // STATUS.
        control.setStatusListener((file, status) -> heard.add(file + " " + status));
        control.setItemStatus("u", CacheItemState.QUEUED);
        settle();
        assertEquals("[u QUEUED]", heard.toString());
        assertEquals("[STATUS_CHANGE u]", sent().toString());
        assertEquals("QUEUED", sent.get(0).getStringExtra(PREFIX + "extra.STATUS"));
        // The "audio_cache" channel that the saver and updater notifications use must exist.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
    }

    @Test
    public void itemStateThroughControl() throws Exception {
        control.setItemProgressStatus("u", 40, CacheItemState.DOWNLOADING);
        // setItemProgress changes no state, so only the call above sends a STATUS_CHANGE.
        control.setItemProgress("u", 60);
        assertTrue(control.hasItem("u"));
        assertFalse(control.isCached("u"));
        control.setItemAvailable("u", true);
        assertTrue(control.isCached("u"));
        CacheItem item = control.getItem("u");
        assertEquals(CacheItemState.DOWNLOADING, item.state);
        assertEquals(60, item.progress);
        assertFalse(control.hasItem("v"));
        // getItem("v") returns a fresh READY item without adding it, so v is still absent.
        assertEquals(CacheItemState.READY, control.getItem("v").state);
        // Both URLs end in x.mp3, so only their UUID prefixes keep the paths apart.
        assertFalse(service.currentCache.createFilePath("http://h/a/x.mp3")
                .equals(service.currentCache.createFilePath("http://h/b/x.mp3")));
        settle();
        assertEquals("[STATUS_CHANGE u]", sent().toString());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cachedFile("u");
        start("DELETE", "FROM_URI", "u");
        assertFalse(file.exists());
        assertFalse(control.isCached("u"));
        // DELETE removes the file but keeps the item, now READY and unavailable, with its path, so
        // getItemName below still gives file.mp3.
        assertEquals(CacheItemState.READY, control.getItem("u").state);
        assertTrue(sent().contains("DELETED u"));
        assertEquals(file.getName(), control.getItemName("u"));
    }

    @Test
    public void deleteFailsOrIsRefused() throws Exception {
        File file = cachedFile("u");
        file.delete();
        // Replaces the file with a non-empty directory at the same path, so File.delete returns
        // false.
        new File(file, "inside").mkdirs();
        // The delete is accepted; its failure shows only later, as an ERROR carrying the
        // unable_to_delete_file text.
        assertTrue(control.deleteItem("u"));
        settle();
        assertEquals("ERROR u", sent().get(sent().size() - 1));
        assertEquals(service.getString(R.string.unable_to_delete_file, file.getPath()),
                sent.get(sent.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // An item that is not cached is refused at once.
        assertFalse(control.deleteItem("not cached"));
    }

    @Test
    public void fullMapDropsItsEldestItemAndFile() throws Exception {
        File file = cachedFile("eldest");
        // "eldest" plus defaultCacheSize new items is one over the limit, so only eldest is
        // evicted. With a size of 3, for example, u0, u1 and u2 make four items.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            control.setItemStatus("u" + i, CacheItemState.READY);
        }
        settle();
        assertFalse(file.exists());
        assertFalse(control.hasItem("eldest"));
        assertTrue(control.hasItem("u0"));
        // The eviction is reported as DELETED, like a DELETE action.
        assertTrue(sent().contains("DELETED eldest"));
    }

    @Test
    public void saveCacheWritesTheCurrentMap() throws Exception {
        cachedFile("u");
        // v has a state and progress that cachedFile does not set, so the round trip checks all
        // five fields.
        control.setItemProgressStatus("v", 7, CacheItemState.ERROR);
        start("SAVE_CACHE", "FILENAME", "c5");
        // The save's broadcast carries neither FILE nor FROM_URI, hence "SAVED null".
        assertTrue(sent().contains("SAVED null"));
        AudioCacheMap loaded = AudioCacheMap.load(service.getFileStreamPath("c5"));
        assertEquals(control.getItemPath("u"), loaded.getPath("u"));
        assertTrue(loaded.isCached("u"));
        assertEquals(CacheItemState.DOWNLOADED, loaded.getItem("u").state);
        assertEquals(CacheItemState.ERROR, loaded.getItem("v").state);
        assertEquals(7, loaded.getItem("v").progress);
    }

    @Test
    public void saveOnlyIfChangedAndOnDestroy() throws Exception {
        service.selectCache("c7", false);
        settle();
        control.setItemStatus("u", CacheItemState.READY);
        // Without FILENAME the save writes the current cache, c7, which is why the file exists to
        // delete below.
        start("SAVE_CACHE");
        File file = service.getFileStreamPath("c7");
        assertTrue(file.delete());
        Intent intent = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
        // Nothing has changed since the last save, so an ONLY_IF_CHANGED save must not bring the
        // deleted file back.
        service.onStartCommand(intent.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
        settle();
        assertFalse(file.exists());
        // A change in the same millisecond as the save counts as saved.
        Thread.sleep(2);
        control.setItemStatus("u", CacheItemState.QUEUED);
        // Destroying the service saves the changed map, as the QUEUED state read back from c7
        // shows.
        controller.destroy();
        settle();
        assertEquals(CacheItemState.QUEUED, AudioCacheMap.load(file).getItem("u").state);
    }

    @Test
    public void selectCacheLoadsAndMergesTheFile() throws Exception {
        cachedFile("u");
        control.setItemStatus("v", CacheItemState.ERROR);
        start("SAVE_CACHE", "FILENAME", "c6");
        // c6's registration is set to null, so selecting it has to read the saved file.
        AudioCacheService.registerCache("c6", null);
        // Starts a save that is still queued when the select comes.
        service.saveCache("other");
        service.selectCache("c6", true);
        // Right after the select the current map does not hold v yet, because the file has not
        // been read.
        assertFalse(control.hasItem("v"));
        control.setItemStatus("u", CacheItemState.QUEUED);
        // The load waits for the running save to end.
        assertEquals(1, shadowOf(service.getApplication()).getAllStartedServices().size());
        settle();
        assertTrue(sent().contains("LOADED null"));
        assertEquals(CacheItemState.ERROR, control.getItem("v").state);
        // The item held until the load wins over the file's.
        assertEquals(CacheItemState.QUEUED, control.getItem("u").state);
        // Loading a file that does not exist ends in an ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "missing");
        assertEquals("ERROR ", sent().get(sent().size() - 1));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIn() throws Exception {
        cachedFile("u");
        start("SAVE_CACHE", "FILENAME", "old");
        AudioCacheService.registerCache("old", null);
        // "old" is left with a null registration, and "current" is selected, so only the loader
        // below brings u in.
        service.selectCache("current", false);
        control.setItemStatus("v", CacheItemState.QUEUED);
        Intent intent = new Intent(service, AudioCacheLoader.class);
        intent.putExtra(PREFIX + "extra.FILENAME", "old");
        // The loader is started by hand with MERGE_AND_DELETE, which its answer echoes back.
        service.startService(intent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        settle();
        assertTrue(control.isCached("u"));
        assertTrue(control.hasItem("v"));
        // u is merged into the map registered as current, and v, set before the merge, is kept.
        assertTrue(AudioCacheService.getCache("current").isCached("u"));
        assertFalse(service.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.wasNotFound(service, "old"));
        // Saving "old" again brings the file back, yet loading it gives only ERROR, because the
        // loader checks wasNotFound before it reads the file.
        start("SAVE_CACHE", "FILENAME", "old");
        int count = sent.size();
        start("LOAD_CACHE", "FILENAME", "old");
        assertEquals("[ERROR ]", sent().subList(count, sent.size()).toString());
    }

    @Test
    public void downloadFetchesTheUrlIntoTheCache() throws Exception {
        String url = serve() + "a.mp3";
        service.selectCache("c3", false);
        settle();
        // The test later finds this intent's "autoplay" broadcast, sent once the download is done.
        PendingIntent autoplay = PendingIntent.getBroadcast(service, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
        intent.putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.AUTOPLAY", true);
        service.onStartCommand(intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The download notification is up right after DOWNLOAD, before any other service has run.
        assertTrue(downloadNotificationShown());
        settle();
        assertTrue(sent().containsAll(Arrays.asList("DOWNLOADING " + url, "DOWNLOADED " + url)));
        // All 40000 bytes arrived, from both of the server's writes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(control.getItemPath(url)).toPath()));
        assertTrue(control.isCached(url));
        assertEquals(CacheItemState.DOWNLOADED, control.getItem(url).state);
        assertEquals("autoplay", shadowOf(service.getApplication()).getBroadcastIntents().get(0).getAction());
        assertFalse(downloadNotificationShown());
        // The c3 file records the download as well.
        assertTrue(AudioCacheMap.load(service.getFileStreamPath("c3")).isCached(url));
        // Without force, a URL already cached is answered with ALREADY_IN_CACHE and no
        // notification.
        assertTrue(control.startDownload(url, false, false, null));
        settle();
        assertEquals("ALREADY_IN_CACHE " + url, sent().get(sent().size() - 1));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        String base = serve();
        // One 404 and one text/html response; both end in ERROR with an IOException message from
        // FileDownloader and leave no file.
        for (String url : new String[] {base + "missing.mp3", base + "page"}) {
            assertTrue(control.enqueueDownload(url));
            settle();
            assertEquals(CacheItemState.ERROR, control.getItem(url).state);
            assertFalse(new File(control.getItemPath(url)).exists());
            assertEquals("ERROR " + url, sent().get(sent().size() - 1));
            assertTrue(sent.get(sent.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE")
                    .startsWith("java.io.IOException"));
        }
        assertFalse(downloadNotificationShown());
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        // With no active network enqueueDownload returns false at once and posts no notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(control.enqueueDownload(base + "a.mp3"));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        String url = serve() + "slow.mp3";
        assertTrue(control.enqueueDownload(url));
        // The downloader is built by hand from the queued intent instead of through settle, so the
        // test can destroy it mid-download; its worker thread then runs on its own, hence waitFor.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(service.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(url, CacheItemState.DOWNLOADING);
        // destroy comes before countDown, so destroyed is already true when the stalled read
        // returns; in the other order the download could finish.
        downloader.destroy();
        downloaderDestroyed.countDown();
        waitFor(url, CacheItemState.CANCELLED);
        assertFalse(new File(control.getItemPath(url)).exists());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = serve() + "a.mp3";
        service.selectCache("A", false);
        settle();
        assertTrue(control.enqueueDownload(url));
        String path = control.getItemPath(url);
        // Switching to B before settling, so the download finishes after A is no longer current.
        service.selectCache("B", false);
        settle();
        AudioCacheMap a = AudioCacheMap.load(service.getFileStreamPath("A"));
        assertTrue(a.isCached(url));
        // A's file holds the download at the path chosen while A was current, and B never gets the
        // item.
        assertEquals(path, a.getPath(url));
        assertEquals(CacheItemState.DOWNLOADED, a.getItem(url).state);
        assertTrue(sent().contains("DOWNLOADED " + url));
        assertFalse(control.hasItem(url));
    }
}
