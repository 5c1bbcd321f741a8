/*
 * main runs the single test start through JUnit. start builds and binds the service with a
 * printing receiver, then walks the words of "intents" and builds one Intent at a time. An intent
 * goes to deliver only when the next -a, the next --select or the end arrives, since its -n, --es
 * and --ez words follow it. settle runs between steps so that every service the code starts also
 * runs.
 */
package com.torvalin.dangdutorgenterbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * README's start, not a test: Robolectric plays Android for AudioCacheService. It creates the
 * service, delivers START, binds it, and hands it the intents in the system property "intents",
 * the way am startservice would: "-a ACTION [-n SERVICE] [--es KEY VALUE] [--ez KEY BOOLEAN]",
 * where a name without a dot takes the package's action or extra prefix, and -n sends the intent
 * to another service of the package. "--select NAME" selects a cache file through the binder, as
 * the app's screen does: at once, while the intent before it may still run. It runs every service
 * that the code starts and prints every broadcast that AudioCacheService sends. main runs it
 * through JUnit only because Robolectric needs one.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AudioCacheExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 when the run passed and 1 otherwise, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Does Android's part until nothing is left: runs the services that were started, lets their
     * worker threads finish and the main looper deliver what they sent.
     */
    static void settle() throws Exception {
        // True at first, so the loop runs at least once even when the main looper is already idle.
        boolean started = true;
        // A pass that started a service goes round again, so that service's worker looper is idled
        // and what it posts to the main looper gets delivered.
        while (started || !shadowOf(Looper.getMainLooper()).isIdle()) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Idling a looper runs what is queued on it, the IntentService worker loopers and
                // the main looper alike.
                shadowOf(looper).idle();
            }
            started = false;
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                started = true;
                // Each started intent gets a fresh service instance, created and started with that
                // intent the way the system would, start id 1.
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    private static String name(String name, String prefix) {
        // "START" with the action prefix becomes the prefix plus "START"; a name with a dot, such
        // as an Android action, is kept as given.
        return name.contains(".") ? name : prefix + name;
    }

    @Test
    public void start() throws Exception {
        // AsyncTasks such as FileDeleteTask then run at once on the calling thread, so their
        // callbacks need no extra settling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // CANCELLED is listened to here as well, though the service test's receiver leaves it out.
        for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR"
                .split(" ")) {
            filter.addAction("com.torvalin.dangdutorgenterbaik.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }, filter);
        // Called on the built instance directly rather than through startService, so this instance
        // is the one that handles START.
        service.onStartCommand(new Intent("com.torvalin.dangdutorgenterbaik.AudioCache.action.START"), 0, 1);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service
                .onBind(new Intent(service, AudioCacheService.class));
        // With no property the split gives one empty word, which the isEmpty check skips; a value
        // cannot hold spaces, since every run of whitespace separates words.
        String[] words = System.getProperty("intents", "").trim().split("\\s+");
        Intent intent = null;
        for (int i = 0; i < words.length; i++) {
            // The pending intent is complete once the next -a or --select arrives, so it is
            // delivered first and then cleared, so it is never delivered twice.
            if (words[i].equals("--select") || words[i].equals("-a")) {
                deliver(service, intent);
                intent = null;
            }
            if (words[i].equals("--select")) {
                // No settle comes before this call, so the intent delivered just above may still
                // be running.
                binder.getService().selectCache(words[++i], true);
                settle();
            } else if (words[i].equals("-a")) {
                // Settles first, so whatever the intent delivered above started has run before the
                // next intent is built.
                settle();
                intent = new Intent(name(words[++i], "com.torvalin.dangdutorgenterbaik.AudioCache.action."));
            } else if (words[i].equals("-n")) {
                // -n, --es and --ez need an -a before them. Each words[++i] takes the next word as
                // its argument, so a flag at the very end throws ArrayIndexOutOfBoundsException.
                intent.setClassName(service, name(words[++i], "com.torvalin.dangdutorgenterbaik."));
            } else if (words[i].equals("--es")) {
                intent.putExtra(name(words[++i], "com.torvalin.dangdutorgenterbaik.extra."), words[++i]);
            } else if (words[i].equals("--ez")) {
                // Any value other than "true", ignoring case, gives false.
                intent.putExtra(name(words[++i], "com.torvalin.dangdutorgenterbaik.extra."),
                        Boolean.parseBoolean(words[++i]));
            } else if (!words[i].isEmpty()) {
                // Catches stray words, such as a value left over after a flag.
                throw new IllegalArgumentException("Unknown word in intents: " + words[i]);
            }
        }
        // The last intent has no following -a or --select to deliver it.
        deliver(service, intent);
        settle();
    }

    /**
     * An intent for another service is started through the service's context, as am would.
     */
    private static void deliver(AudioCacheService service, Intent intent) throws Exception {
        if (intent != null) {
            if (intent.getComponent() == null) {
                // Without a component the intent is for AudioCacheService itself and is handled at
                // once on this thread.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Queued in Robolectric until settle builds and starts the named service.
                service.startService(intent);
            }
        }
    }
}
