/*
 * Keeps the in-memory audio cache map for one current cache file and drives helper services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) through intents,
 * listening to their local broadcasts to update item state and re-broadcast results under
 * AudioCache.broadcast actions. Shared state ties the flow together: cache and currentFile name
 * the active map, savingFile, loadingFile and pendingFile track in-flight saves and loads, and
 * pendingDownloads with activeDownloads track downloads that hold the service in the foreground.
 * Opening an unknown file registers an empty map in the static audioCacheMaps registry before the
 * loader starts, and saving publishes the map there under its filename before the saver starts.
 * Each status change stamps lastChangeTime, and when the last active download ends the map is
 * saved if it changed since the last save.
 */
package com.garvedor.ahmad;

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
import android.os.Build;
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
 * Serves both as a started service, driven by the actions in onStartCommand, and as a bound
 * AudioCacheProvider whose public methods delegate to the current map.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Registry of cache maps keyed by cache filename, created lazily by putCacheMap. Being static
     * it outlives any one service instance, so a map published here stays reachable by name after
     * this instance is destroyed.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Name of the file whose save or load is in flight, or the empty string for none. Receivers
     * drop helper broadcasts whose FILENAME does not match, and loadCacheFile and startSaver use
     * them to avoid starting a second job for the same file.
     */
    private String savingFile, loadingFile;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update edits the same
     * builder instead of creating a new notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Created and registered in onCreate, unregistered and set back to null in onDestroy; a null
     * field means the receiver is not registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Number of downloads currently holding the service in the foreground.
     * showForegroundNotification raises it; the terminal broadcasts for an active download lower
     * it, clamp it at zero, and at zero save changes and leave the foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. It is null rather than empty when nothing is pending;
     * addPending recreates it and the receivers null it again once the last URI is removed.
     */
    private Set<String> pendingDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new LocalBinder built around this instance.
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the notification channel, makes sure a usable map is current, then registers the
     * four receivers; broadcastManager is assigned first because every registration below goes
     * through it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize broadcast manager and notification channel
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from API 26, so older devices skip straight on. The id
        // "audio_cache" must match the one getNotificationBuilder uses, and the low importance
        // with no badge, lights or vibration keeps progress updates quiet.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel nc =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }

        // The field initializer already provides a map, so a new one replaces it only when it is
        // missing or is the shared EMPTY instance. Attaching statusListener afterwards makes every
        // status change stamp lastChangeTime and broadcast STATUS_CHANGE.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;

        // Initialize broadcast receiver objects
        if (downloaderReceiver == null) {
            // Each filter collects the result actions of one helper service, so each receiver sees
            // only the events it handles.
            final IntentFilter fdFilter = new IntentFilter("com.garvedor.ahmad.FileDownloader.broadcast.DOWNLOADED");

            fdFilter.addAction("com.garvedor.ahmad.FileDownloader.broadcast.DOWNLOADING");
            fdFilter.addAction("com.garvedor.ahmad.FileDownloader.broadcast.PROGRESS");
            fdFilter.addAction("com.garvedor.ahmad.FileDownloader.broadcast.CANCELLED");
            fdFilter.addAction("com.garvedor.ahmad.FileDownloader.broadcast.ERROR");

            fdFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fdFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter fmFilter = new IntentFilter("com.garvedor.ahmad.AudioCacheSaver.broadcast.SAVED");

            fmFilter.addAction("com.garvedor.ahmad.AudioCacheSaver.broadcast.CANCELLED");
            fmFilter.addAction("com.garvedor.ahmad.AudioCacheSaver.broadcast.ERROR");

            fmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, fmFilter);
                // The empty string marks that no save is in flight, so startSaver's duplicate
                // check passes for any real filename.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter flFilter = new IntentFilter("com.garvedor.ahmad.AudioCacheLoader.broadcast.LOADED");

            flFilter.addAction("com.garvedor.ahmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            flFilter.addAction("com.garvedor.ahmad.AudioCacheLoader.broadcast.CANCELLED");
            flFilter.addAction("com.garvedor.ahmad.AudioCacheLoader.broadcast.ERROR");

            flFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, flFilter);
                // The empty string marks that no load is in flight, so loadCacheFile can start any
                // non-empty file.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // The updater reports through its own SAVED, CANCELLED and ERROR actions, which are
            // kept apart from the saver's actions of the same names.
            final IntentFilter fmFilter = new IntentFilter("com.garvedor.ahmad.AudioCacheUpdater.broadcast.SAVED");

            fmFilter.addAction("com.garvedor.ahmad.AudioCacheUpdater.broadcast.CANCELLED");
            fmFilter.addAction("com.garvedor.ahmad.AudioCacheUpdater.broadcast.ERROR");

            fmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, fmFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only get the service started, while the
     * other actions route to saveCache, openCache, download and deleteItem.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.garvedor.ahmad.AudioCache.action.START")) {
            // No action required
        }
        else if (action.equals("com.garvedor.ahmad.AudioCache.action.SAVE_CACHE")) {
            // Starts an AudioCacheSaver service that saves the current cache
            // object
            String filename = intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFile. For example, SAVE_CACHE with
            // no extra while currentFile is "songs" saves "songs"; with both empty, startSaver
            // gets an empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime; without it every request goes to saveCache.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.garvedor.ahmad.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.garvedor.ahmad.AudioCache.action.LOAD_CACHE")) {
            // Opens the file as the current cache; openCache starts an AudioCacheLoader when no
            // map is registered for it
            String filename = intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // After the fallback, an empty name means there is nothing to open, so currentFile and
            // cache stay as they are.
            if (filename != null && filename.length() > 0) {
                openCache(filename, false);
            }
        }
        else if (action.equals("com.garvedor.ahmad.AudioCache.action.SET_ITEM")) {
            // No action required
        }
        else if (action.equals("com.garvedor.ahmad.AudioCache.action.DOWNLOAD")) {
            // Download the audio stream
            download(intent.getStringExtra("com.garvedor.ahmad.extra.FROM_URI"),
                intent.getBooleanExtra("com.garvedor.ahmad.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.garvedor.ahmad.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.garvedor.ahmad.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.garvedor.ahmad.AudioCache.action.DELETE")) {
            // Delete the audio stream
            deleteItem(intent.getStringExtra("com.garvedor.ahmad.extra.FROM_URI"));
        }

        // Service should not be restarted after being destroyed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent i) {
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper broadcast can reach this instance while it
        // tears down its state.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This saves currentFile when it changed since the last save. It must run before cache is
        // set to null. startSaver first publishes the map in
        // audioCacheMaps, so the map stays reachable by filename after this service drops it.
        saveCurrentIfChanged();

        // The map may live on in audioCacheMaps, so its listeners are cleared to stop it from
        // calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Both timestamps start at 0, so a fresh instance reports no change until a status change, a
     * load or a merge stamps lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    // Saves the current cache if it changed since the last save
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /* *********************************************************************** *
     * Miscellaneous helper functions
     * *********************************************************************** */

    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is published under the filename before the saver starts, and savingFile is
            // set before the start so the saver's result broadcast is recognised.
            putCacheMap(filename, cache);

            intent.putExtra("com.garvedor.ahmad.extra.FILENAME", filename);
            savingFile = filename;
            // ContextCompat starts a foreground service on API 26 and later and falls back to a
            // plain startService on older releases.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /* *********************************************************************** *
     * Broadcast helper functions
     * *********************************************************************** */

    LocalBroadcastManager broadcastManager;

    /**
     * Reports that a cache file finished loading or merging; the receiver calls it only after
     * currentFile and cache are updated.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvedor.ahmad.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when a cached copy on disk is reused, with the URI and the existing path.
     */
    private void broadcastAlreadyInCache(String uri, String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvedor.ahmad.extra.FROM_URI", uri);
        intent.putExtra("com.garvedor.ahmad.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the FILENAME extra tells listeners which
     * file it was.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvedor.ahmad.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra, so listeners get a non-null value when no file is
     * named.
     */
    final void broadcastError() {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvedor.ahmad.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, carries both the file and a readable message; the delete paths use
     * it.
     */
    final void broadcastErrorMessage(String file, String message) {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvedor.ahmad.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvedor.ahmad.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished save; only the saver receiver calls it, after lastSaveTime is stamped.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvedor.ahmad.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A single instance is attached to every map that becomes current, so all of them feed the
     * same change timestamp and broadcasts.
     */
    private AudioCacheProvider.StatusListener statusListener = new StatusChangeListener();

    private class StatusChangeListener implements AudioCacheProvider.StatusListener {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // Stamping the time first makes hasChangedSinceSave true for any status change, which
            // lets saveCurrentIfChanged and ONLY_IF_CHANGED saves pick it up.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();

            intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.garvedor.ahmad.extra.STATUS", status.name());
            intent.putExtra("com.garvedor.ahmad.extra.FILE", filename);

            broadcastManager.sendBroadcast(intent);

            // The optional listener field gets the same event after the broadcast has gone out.
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE set, the loaded file is folded into
     * the current cache and then removed; otherwise a load is accepted only if it is still for
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvedor.ahmad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // In merge mode, loading currentFile itself is skipped, so a file is never
                    // merged into itself and then deleted.
                    if (intent.getBooleanExtra("com.garvedor.ahmad.extra.MERGE_AND_DELETE", false)) {
                        boolean startDelete = false;

                        // Merge the loaded cache into the current one and
                        // remove the loaded file afterwards
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            // The loader is expected to have placed its result in the registry
                            // under this filename; when nothing is registered, nothing is merged
                            // or deleted and no LOADED broadcast follows.
                            AudioCacheMap loadedCache = getCacheMap(filename);

                            if (loadedCache != null) {
                                // The loaded map gets this service's listeners before it becomes
                                // current, so later changes and deletions in it are reported.
                                loadedCache.deleteListener = deleteCallback;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != null &&
                                        loadedCache != cache &&
                                        cache != null) {
                                    // merge is called on the loaded map with the current map as
                                    // argument, and the loaded map then becomes current.
                                    loadedCache.merge(cache);
                                }
                                cache = loadedCache;

                                // Registering the merged map under currentFile makes later saves
                                // and getCacheMap lookups of the current file find it, not the map
                                // it replaced.
                                putCacheMap(currentFile, cache);

                                startDelete = true;

                                // Delete file
                                File file = getFileStreamPath(filename);
                                final String absPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(absPath);
                                }

                                // Records the merged file as not found in preferences once it has
                                // been handed off for deletion.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 &&
                                        audioCacheMaps != null) {
                                    // Dropping the registry entry releases the loaded map under
                                    // its old name; it stays reachable under currentFile.
                                    audioCacheMaps.remove(filename);
                                }
                            }
                        }

                        // LOADED is broadcast only after an actual merge, and the change stamp
                        // makes the merged result eligible for the next save.
                        if (startDelete) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A load for a file that is no longer current is ignored. For example,
                        // after switching from "a" to "b", a late LOADED for "a" changes nothing;
                        // for "b", openCache with merge true finds the registered map, reattaches
                        // listeners and, if it is not already the current map, merges the current
                        // map into it.
                        if (filename.equals(currentFile)) {
                            openCache(filename, true);

                            // A deferred load that has now finished no longer needs to wait in
                            // pendingFile.
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // File is no longer being loaded
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.garvedor.ahmad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

                // Only a cancellation of the file being loaded is reported; stale cancellations
                // for other files are dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    // File is no longer being loaded
                    loadingFile = "";
                }
            }
            else if ("com.garvedor.ahmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

                // A merge source that is missing is only recorded in preferences; for a normal
                // load of the current loadingFile it is reported as an error.
                if (intent.getBooleanExtra("com.garvedor.ahmad.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    // File is no longer being loaded
                    loadingFile = "";
                }
            }
            else if ("com.garvedor.ahmad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

                // Errors while loading a merge source are ignored; only the file being loaded in
                // normal mode produces an ERROR broadcast.
                if (!intent.getBooleanExtra("com.garvedor.ahmad.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        // File is no longer being loaded
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Writes true under "notfound_" plus the filename into the private "AudioCacheService"
     * preferences; null or empty names are skipped, and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String KEY_NOT_FOUND = "notfound_";

                    editor.putBoolean(KEY_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Maps FileDownloader events onto the current map, keeps pendingDownloads and activeDownloads
     * in step, updates the progress notification and forwards downloads that belong to another
     * cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The local name shadows the field: it is the cache file that was current when
            // download started the job, taken from the extra download put on the intent.
            String currentFile =
                    intent.getStringExtra("com.garvedor.ahmad.extra.AUDIO_CACHE_FILENAME");

            // Whether the event belongs to the cache file currently in use
            boolean isCurrentFile = currentFile != null &&
                    currentFile.equals(AudioCacheService.this.currentFile);

            if ("com.garvedor.ahmad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.garvedor.ahmad.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    // An event for another cache file still updates the current map when that map
                    // also holds the URI.
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String filename =
                                intent.getStringExtra("com.garvedor.ahmad.extra.TO_PATH");

                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Marking the URI pending makes download return true without a second job;
                        // the set ignores a URI already added by download.
                        addPending(uri);
                        broadcastDownloading(uri, filename);
                    }
                }
            }
            else if ("com.garvedor.ahmad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.garvedor.ahmad.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String filename =
                                intent.getStringExtra("com.garvedor.ahmad.extra.TO_PATH");

                        // The downloaded flag and the DOWNLOADED status are set together so
                        // isItemCached and the status listener agree.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // Play the audio stream if requested
                        boolean autoplay =
                                intent.getBooleanExtra("com.garvedor.ahmad.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.garvedor.ahmad.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored so the bookkeeping below still runs.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // No action required
                                }
                            }
                        }

                        // isPending is read before the URI is removed below, since after removal
                        // it would report false and the active count would never drop.
                        final boolean isActive = isCurrentFile || isPending(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filename);

                        // When the last active download ends, the map is saved if it changed and
                        // stopForeground(true) removes the download notification.
                        if (isActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the
                    // AudioCacheUpdater
                    if (!isCurrentFile) {
                        String to_path = intent.getStringExtra("com.garvedor.ahmad.extra.TO_PATH");

                        if (currentFile != null && currentFile.length() > 0 &&
                            uri != null && uri.length() > 0 &&
                            to_path != null && to_path.length() > 0) {
                            final Intent updateIntent =
                                    new Intent("com.garvedor.ahmad.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying the original extras carries AUTOPLAY and AUTOPLAY_INTENT
                                // along; the three extras set after it overwrite any copies of the
                                // same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.garvedor.ahmad.extra.AUDIO_CACHE_FILENAME", currentFile);
                            updateIntent.putExtra("com.garvedor.ahmad.extra.KEY", uri);
                            updateIntent.putExtra("com.garvedor.ahmad.extra.PATH", to_path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.garvedor.ahmad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.garvedor.ahmad.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        // Missing byte counts default to 0, and both are narrowed to int for
                        // setProgress.
                        long progress = intent.getLongExtra("com.garvedor.ahmad.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.garvedor.ahmad.extra.TOTAL_BYTES", 0);

                        String filename =
                                intent.getStringExtra("com.garvedor.ahmad.extra.TO_PATH");

                        // Shows only the last path segment, trying '/' before '\\'. For example,
                        // "/data/files/song.mp3" gives "song.mp3", a name with no separator is
                        // shown whole, and a null path shows nothing.
                        String shortname;
                        if (filename != null) {
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                shortname = filename.substring(index + 1);
                            }
                            else {
                                shortname = filename;
                            }
                        }
                        else {
                            shortname = "";
                        }
                        final Notification notification =
                                getNotificationBuilder().setContentText(shortname)
                                        .setProgress((int) totalSize, (int) progress, false).build();

                        // Using the id passed to startForeground makes each update replace the
                        // foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garvedor.ahmad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.garvedor.ahmad.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);

                        // As with DOWNLOADED, activity is decided before the URI leaves
                        // pendingDownloads.
                        final boolean isActive = isCurrentFile || isPending(uri);
                        if (isActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garvedor.ahmad.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.garvedor.ahmad.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        cache.setStatus(uri, CacheItem.Status.ERROR);

                        final String message =
                                intent.getStringExtra("com.garvedor.ahmad.extra.ERROR_MESSAGE");

                        // A message from the downloader is re-broadcast with ERROR_MESSAGE but no
                        // FILE extra; otherwise broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0) {
                            final Intent errorIntent = new Intent();

                            errorIntent.setAction("com.garvedor.ahmad.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garvedor.ahmad.extra.ERROR_MESSAGE", message);

                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        final boolean isActive = isCurrentFile || isPending(uri);
                        if (isActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String uri, String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvedor.ahmad.extra.FROM_URI", uri);
        intent.putExtra("com.garvedor.ahmad.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvedor.ahmad.extra.FROM_URI", uri);
        intent.putExtra("com.garvedor.ahmad.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFile only. All three outcomes clear
     * savingFile and start any load that was waiting for the save in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvedor.ahmad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // Stamping the save time makes hasChangedSinceSave false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFile = "";

                    // savingFile is already cleared, so loadCacheFile now takes its start branch
                    // instead of deferring the same file again.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.garvedor.ahmad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.garvedor.ahmad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.garvedor.ahmad.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCacheFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra. Only URIs still in
     * pendingDownloads change the active count; a finished update is reported as DOWNLOADED either
     * way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvedor.ahmad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.garvedor.ahmad.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    String filename =
                            intent.getStringExtra("com.garvedor.ahmad.extra.PATH");

                    // Play the audio stream if requested
                    boolean autoplay =
                            intent.getBooleanExtra("com.garvedor.ahmad.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.garvedor.ahmad.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // No action required
                            }
                        }
                    }

                    // Read before the URI is removed, for the same reason as in the downloader
                    // receiver.
                    final boolean isActive = isPending(uri);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filename);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, filename);
                    }
                }
            }
            else if ("com.garvedor.ahmad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error from the updater only release the pending slot; no
                // broadcast is sent for them.
                String uri = intent.getStringExtra("com.garvedor.ahmad.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    final boolean isActive = isPending(uri);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garvedor.ahmad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.garvedor.ahmad.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    final boolean isActive = isPending(uri);
                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        final AudioCacheMap result;
        if (filename != null && filename.length() > 0 &&
                audioCacheMaps != null) {
            result = audioCacheMaps.get(filename);
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * A null map removes the entry, so callers use the same method to publish and to withdraw;
     * null or empty names are ignored, which also keeps null keys out of the ConcurrentHashMap.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                }
                else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Name of the cache file the current map belongs to; empty means none. openCache sets it, and
     * download tags each job with it.
     */
    String currentFile = "";

    /**
     * Epoch-millisecond stamps compared by hasChangedSinceSave.
     */
    private long lastChangeTime, lastSaveTime;

    // Status listener
    private AudioCacheProvider.StatusListener listener;
    /**
     * File whose load waits for its running save to finish; empty means none.
     */
    private String pendingFile = "";

    /**
     * Given to every map this service creates or adopts. A successful deletion is broadcast as
     * DELETED; a failure becomes an ERROR with a message built from the file path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String filename, String file, boolean success) {
            if (success) {
                broadcastDeleted(filename, file);
            }
            else {
                broadcastErrorMessage(
                        filename,
                        getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Created at construction so a map exists before onCreate runs; onCreate keeps it unless it is
     * null or EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Without a registered map, a new empty one is created, registered under the filename and made
     * current, and the loader is started; the earlier map is dropped without merging. With a
     * registered map, it is reused, merged with the current map when merge is set, and made
     * current. currentFile follows in both cases.
     */
    final void openCache(String filename, boolean merge) {
        AudioCacheMap loadedCache = getCacheMap(filename);

        if (loadedCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);

            // The loader's LOADED broadcast later calls back into openCache with merge true.
            loadCacheFile(filename);
        }
        else {
            loadedCache.deleteListener = deleteCallback;
            loadedCache.statusListener = statusListener;
            if (merge && cache != null &&
                    loadedCache != cache) {
                loadedCache.merge(cache);
            }

            cache = loadedCache;
        }

        currentFile = filename;
    }

    final void saveCache(String filename) {
        // Always saves the current map, under whatever name is given.
        startSaver(filename, cache);
    }

    /**
     * Skips empty names and a file already being loaded, and defers a file whose save is running
     * to pendingFile. Unlike saving, the loader is started as a plain service.
     */
    final void loadCacheFile(String filename) {
        // Example: while "a" is being saved, loadCacheFile("a") only sets pendingFile to "a", and
        // the saver receiver calls it again once the save finishes.
        if (filename != null && filename.equals(savingFile)) {
            pendingFile = filename;
        }
        else if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvedor.ahmad.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A deferred load that has now started is no longer pending.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * The set is created on first use; adding a URI twice keeps one entry.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe, and false whenever no download is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null &&
                pendingDownloads.contains(uri);
    }

    /**
     * Empty when no map is current.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Each job raises the count but they all share one notification id, so several downloads
        // show a single foreground notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true if the uri is already pending, if an existing cached file is reused, or if a
     * download job was started. Otherwise it returns false. The foreground notification is shown,
     * and activeDownloads goes up, only when a download job starts, so each rise has its end.
     */
    public final boolean download(String uri,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent) {
        boolean result;

        // A URI already in flight is reported as success without starting a second job.
        if (isPending(uri)) {
            result = true;
        }
        else {
            if (cache != null && uri != null && uri.length() > 0) {
                String filename;
                // A cached copy is reused only without overwrite and while its file still exists.
                // For example, a cached URI whose file was removed falls through and is downloaded
                // again.
                if (!overwrite && cache.isCached(uri)) {
                    filename = cache.getPath(uri);
                    File file = new File(filename);

                    if (file.exists()) {
                        cache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, filename);
                        result = true;
                    }
                    else {
                        result = false;
                    }
                }
                else {
                    result = false;
                }

                if (!result) {
                    // With storage unavailable nothing changes and false is returned.
                    if (StorageUtils.isStorageAvailable()) {
                        cache.setStatus(uri, CacheItem.Status.QUEUED);

                        final File dir = new File(cache.getDirectory());
                        // The result of mkdirs is not checked; an existing directory is fine.
                        dir.mkdirs();

                        // A new filename is recorded before the intent is built, so getPath below
                        // already returns the target path.
                        filename = cache.createFilename(uri);
                        cache.setFilename(uri, filename);

                        Intent intent =
                                new Intent(this, FileDownloader.class);

                        intent.putExtra("com.garvedor.ahmad.extra.FROM_URI", uri);
                        intent.putExtra("com.garvedor.ahmad.extra.TO_PATH", cache.getPath(uri));
                        intent.putExtra(
                                "com.garvedor.ahmad.extra.ACCEPT_HEADER",
                                "audio/*");

                        intent.putExtra("com.garvedor.ahmad.extra.AUTOPLAY", autoplay);
                        // Tags the job with the current cache file, which the receiver later
                        // compares to decide whether the event belongs to the current map.
                        intent.putExtra(
                                "com.garvedor.ahmad.extra.AUDIO_CACHE_FILENAME",
                                currentFile);

                        intent.putExtra(
                                "com.garvedor.ahmad.extra.TIMESTAMP",
                                System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            intent.putExtra(
                                    "com.garvedor.ahmad.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                        }

                        // The downloader always gets OVERWRITE false; the overwrite parameter only
                        // decides above whether the cached copy is reused.
                        intent.putExtra(
                                "com.garvedor.ahmad.extra.OVERWRITE", false);

                        // Responses typed text/html are listed as unacceptable to the downloader.
                        final ArrayList<String> unacceptables = new ArrayList<>();
                        unacceptables.add("text/html");

                        intent.putStringArrayListExtra(
                                "com.garvedor.ahmad.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptables);

                        // The foreground notification is shown before the downloader starts, and
                        // the URI is marked pending right after, so a repeated call returns early.
                        showForegroundNotification(
                                getNotificationBuilder()
                                        .setContentText("")
                                        .build());
                        startService(intent);
                        addPending(uri);

                        result = true;
                    }
                    else {
                        result = false;
                    }
                }
            }
            else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever the item is cached and storage is available, even though the file
     * deletion runs asynchronously; its outcome arrives later as DELETED or ERROR. A cached item
     * whose file is already gone is reset to READY without a broadcast.
     */
    public final boolean deleteItem(final String uri) {
        boolean result;

        if (cache != null && uri != null && uri.length() > 0 &&
                StorageUtils.isStorageAvailable() && cache.isCached(uri)) {
            final String path = cache.getPath(uri);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    DeleteFileTask deleteTask =
                            new DeleteFileTask(
                                    new DeleteFileTask.Callback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            if (result) {
                                                // On success the item stays in the map, marked not
                                                // downloaded and READY, so it can be downloaded
                                                // again.
                                                cache.setDownloaded(uri, false);
                                                cache.setStatus(uri, CacheItem.Status.READY);
                                                broadcastDeleted(uri, path);
                                            }
                                            else {
                                                broadcastErrorMessage(
                                                        uri,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                    deleteTask.execute(path);
                }
                else {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }

            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * The setters below do nothing when no map is current.
     */
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(uri, flag);
        }
    }

    public final void setItemProgressStatus(String uri,
                                      int progress,
                                      CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * With no map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String uri) {
        return cache != null
                ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * True only when the current map holds an entry for the URI, whether or not it has been
     * downloaded.
     */
    public final boolean isItemLoaded(String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    public final boolean isItemCached(String uri) {
        return cache != null
                ? cache.isCached(uri) : false;
    }

    /**
     * With no map, the path and name getters return the empty string.
     */
    public final String getItemPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    public final String getItemName(String uri) {
        return cache != null ? cache.getName(uri) : "";
    }

    /**
     * The first argument goes under FROM_URI; deleteCallback passes the name it receives from the
     * map there, while deleteItem passes the URI.
     */
    final void broadcastDeleted(String filename, String path) {
        final Intent intent = new Intent();

        intent.setAction("com.garvedor.ahmad.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvedor.ahmad.extra.FROM_URI", filename);
        intent.putExtra("com.garvedor.ahmad.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }
}
