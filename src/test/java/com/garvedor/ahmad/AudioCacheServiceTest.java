/*
 * Robolectric tests drive AudioCacheService with action intents and check the broadcasts, item
 * state and files that result. After each command the test takes the next started service intent
 * from the shadow application, builds that worker and calls its onHandleIntent by reflection. The
 * main looper is idled after every step, because posted work and local broadcasts only run then. A
 * receiver records each AudioCache broadcast and the downloader's DOWNLOADED one in arrival order,
 * and the query helpers read that list. A local HttpServer serves fixed audio bytes so downloads
 * go through a real socket, and it is stopped after each test.
 */
package com.garvedor.ahmad;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache jobs, started with the intents a caller sends. The test plays Android's part: it
 * runs each worker service from the intent AudioCacheService really started.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key the service and workers read or broadcast; tests append names such
     * as FILENAME, FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.garvedor.ahmad.extra.";
    /**
     * The .invalid domain never resolves, so this URI only serves as an item key in tests where no
     * download of it runs.
     */
    private static final String URI = "http://example.invalid/a.mp3";
    /**
     * 100000 zero bytes, served as every HTTP body and written as the cached file; the length is
     * also the expected final progress.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in order; tests clear it before a step so that last() only sees
     * that step's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Snapshot of the download notification taken when DOWNLOADED arrives, while it still exists.
     */
    private Notification progressNotification;
    /**
     * Built lazily by start() and kept, so later starts reuse one service; tests set service back
     * to null to get a new one.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Created lazily by url(); it stays null in tests that make no HTTP request.
     */
    private HttpServer server;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // Heard before the service's own receiver, which then ends the foreground notification
            if (intent.getAction().endsWith("FileDownloader.broadcast.DOWNLOADED")) {
                // Looked up by notification id in the shadow NotificationManager; null if none is
                // posted at that moment.
                progressNotification = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a singleton: drop the one an earlier test registered with
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is static, so it is set with a null target; the next getInstance call then
        // builds a new manager.
        instance.setAccessible(true);
        instance.set(null, null);

        // One filter for all recorded actions: DOWNLOADED is in FileDownloader's namespace, the
        // rest in AudioCache's.
        final IntentFilter filter = new IntentFilter("com.garvedor.ahmad.FileDownloader.broadcast.DOWNLOADED");
        for (String name : new String[] {"LOADED", "ERROR", "SAVED", "STATUS_CHANGE", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction("com.garvedor.ahmad.AudioCache.broadcast." + name);
        }
        // An intent matches only if the filter holds all of its categories, so this also admits
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask bodies run inline on the calling thread, so a task finishes inside the call
        // that starts it and idle() only has to deliver its posted results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stopped with no delay, so the port is free before the next test.
            server.stop(0);
        }
    }

    private static Intent action(String name) {
        return new Intent("com.garvedor.ahmad.AudioCache.action." + name);
    }

    private static void idle() {
        // Messages posted to the main thread, local broadcasts included, run only when the looper
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts AudioCacheService with the intent, creating it on the first start. */
    private void start(Intent intent) {
        // The first start builds and creates the service with this intent; later ones only deliver
        // another command to the running instance.
        if (service == null) {
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
            service = controller.get();
        }
        // Every command gets flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** The next service started, which must be of the type. */
    private Intent next(Class<? extends IntentService> type) {
        // Each call removes the oldest started service intent, so workers must be taken in the
        // order they were started.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(type.getSimpleName() + " was not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Does Android's part: creates the worker service and hands it the intent. */
    private void run(Class<? extends IntentService> type, Intent intent) throws Exception {
        // create() runs the worker's onCreate, which must happen before it can handle an intent.
        final IntentService worker = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is looked up on the exact class and opened; calling
        // it runs the job on this thread, not IntentService's worker thread.
        final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(worker, intent);
        // Delivers the broadcasts and posted updates the job produced.
        idle();
    }

    private void runNext(Class<? extends IntentService> type) throws Exception {
        run(type, next(type));
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent last(String name) {
        // The loop keeps overwriting, so the latest match wins; null if none was sent.
        Intent result = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.garvedor.ahmad.AudioCache.broadcast." + name)) {
                result = intent;
            }
        }
        return result;
    }

    private List<String> statusChanges() {
        final List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                // Each entry is the STATUS extra, null when a STATUS_CHANGE lacks it.
                result.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return result;
    }

    private AudioCacheProvider bind() {
        // START runs first so the service exists and has handled a command before it is bound.
        start(action("START"));
        @SuppressWarnings("unchecked")
        final LocalBinder<AudioCacheProvider> binder =
                (LocalBinder<AudioCacheProvider>) service.onBind(new Intent(app, AudioCacheService.class));
        return binder.getService();
    }

    /** Serves AUDIO as audio/mpeg on 127.0.0.1; /missing/ paths answer 404, /page/ ones text/html. */
    private String url(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, read back below; a backlog of 0 takes the
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                final String requested = exchange.getRequestURI().getPath();
                exchange.getResponseHeaders().set("Content-Type",
                        requested.startsWith("/page/") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Every answer, the 404 and HTML ones included, carries the full AUDIO body at a
                // fixed length, so only status and Content-Type tell them apart.
                exchange.sendResponseHeaders(requested.startsWith("/missing/") ? 404 : 200, AUDIO.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(AUDIO);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens a registered cache of that many items; the least recently used, URI, has a file. */
    private File openCacheWithFile(String filename, int items) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // The file is placed in the map's own directory, where item paths are later resolved by
        // stored filename.
        final File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        // Having a filename and being marked downloaded is what makes the item count as cached.
        map.setFilename(URI, file.getName());
        map.setDownloaded(URI, true);
        // URI is entered first and the others after it with progress 0, so URI is the least
        // recently used. For example, items 3 adds .../1 and .../2, three entries in all.
        for (int i = 1; i < items; i++) {
            map.setProgress("http://example.invalid/" + i, 0);
        }
        // Registering the map under the filename lets LOAD_CACHE make it current; tests that use
        // this helper run no AudioCacheLoader.
        AudioCacheService.putCacheMap(filename, map);
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename));
        return file;
    }

    @Test
    public void startCreatesTheChannelAndBindingGivesTheService() {
        // Binding returns the service instance itself; an unknown URI still yields an item, in
        // READY status.
        final AudioCacheProvider cache = bind();

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertSame(service, cache);
        assertEquals(CacheItem.Status.READY, cache.getItem(URI).status);
    }

    @Test
    public void itemCallsOnTheBoundServiceBroadcastStatusChanges() {
        final AudioCacheProvider cache = bind();

        // Only real changes are broadcast: QUEUED here, DOWNLOADING from the progress call; the
        // repeat DOWNLOADING and the flag send no STATUS_CHANGE.
        cache.setItemStatus(URI, CacheItem.Status.QUEUED);
        cache.setItemProgressStatus(URI, 50, CacheItem.Status.DOWNLOADING);
        cache.setItemStatus(URI, CacheItem.Status.DOWNLOADING);
        cache.setItemFlag(URI, true);
        // Delivers the queued local broadcasts before they are counted.
        idle();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statusChanges());
        assertEquals(50, cache.getItem(URI).progress);
        // The flag set above is what makes the item count as cached.
        assertTrue(cache.isItemCached(URI));
    }

    @Test
    public void loadCacheOpensTheFileAsTheCurrentCache() throws Exception {
        final AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.setFilename(URI, "a.mp3");
        saved.setDownloaded(URI, true);
        // Written to the app's private files, where LOAD_CACHE looks up the filename.
        saved.write(app, "open.cache");

        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "open.cache"));
        runNext(AudioCacheLoader.class);

        assertEquals("open.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("open.cache", service.currentFile);
        assertTrue(service.isItemCached(URI));
        // The item path is the cache directory joined with the stored filename.
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getItemPath(URI));

        // A missing file, and one that is no cache file: ERROR, and the file is current and empty
        try (FileOutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            // Text with no tab characters.
            out.write("no tabs here\n".getBytes("UTF-8"));
        }
        for (String filename : new String[] {"missing.cache", "bad.cache"}) {
            // Cleared so that the LOADED from the earlier load can't satisfy the assertions.
            broadcasts.clear();
            start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename));
            runNext(AudioCacheLoader.class);

            assertNotNull(last("ERROR"));
            assertNull(last("LOADED"));
            // Even after an ERROR the requested filename becomes current, with no items loaded.
            assertEquals(filename, service.currentFile);
            assertFalse(service.isItemLoaded(URI));
        }
    }

    @Test
    public void saveCacheWritesTheCurrentFileThatReopensWithTheSameItems() throws Exception {
        // save.cache doesn't exist yet, so this load ends in ERROR but leaves it current and
        // empty, ready to be filled and saved.
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"));
        runNext(AudioCacheLoader.class);
        service.setItemFlag(URI, true);

        start(action("SAVE_CACHE"));
        runNext(AudioCacheSaver.class);
        assertEquals("save.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Unchanged since that save
        start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing has changed since the save, so no saver worker is started.
        assertNull(shadowOf(app).peekNextStartedService());

        // A new service, with no map registered for the file
        controller.destroy();
        service = null;
        // Also clears the static map registered for the file, so the new service must read it from
        // disk through the loader.
        AudioCacheService.putCacheMap("save.cache", null);
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"));
        runNext(AudioCacheLoader.class);
        // The flag set before the save survived the round trip through the file.
        assertTrue(service.isItemCached(URI));
    }

    @Test
    public void downloadStoresTheStreamThenAnswersAlreadyInCache() throws Exception {
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "download.cache"));
        runNext(AudioCacheLoader.class);
        broadcasts.clear();

        final String uri = url("/song.mp3");
        // A broadcast PendingIntent with action play, sent as autoplay when the download ends.
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // DOWNLOAD puts the service in the foreground before any worker runs.
        assertFalse(shadowOf(service).isForegroundStopped());

        runNext(FileDownloader.class);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        assertEquals(uri, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(uri), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        // The snapshot taken at DOWNLOADED shows progress equal to all 100000 bytes.
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        // Only broadcasts sent on the app context are recorded here, not local ones, so the first
        // is the autoplay play action.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The changed cache is saved once the last download ends
        runNext(AudioCacheSaver.class);
        assertNotNull(last("SAVED"));

        // A second DOWNLOAD of a cached URI is answered at once by the service, with no worker and
        // no return to the foreground.
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(service.getItemPath(uri), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAnHttpErrorOrAPageEndsInError() throws Exception {
        bind();
        // Both paths send the full body; the 404 status and the text/html type are each enough to
        // fail the download.
        for (String path : new String[] {"/missing/a.mp3", "/page/a.mp3"}) {
            broadcasts.clear();
            final String uri = url(path);

            start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
            runNext(FileDownloader.class);

            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertNotNull(last("ERROR"));
            assertNull(last("DOWNLOADED"));
            // No file is left at the item's path after a failed download.
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void downloadEndedAfterSwitchingFilesIsRecordedInItsOwnFile() throws Exception {
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.cache"));
        runNext(AudioCacheLoader.class);
        final String uri = url("/switch.mp3");
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // The download intent is taken but not run, so it finishes only after the current file has
        // changed.
        final Intent download = next(FileDownloader.class);

        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "second.cache"));
        runNext(AudioCacheLoader.class);
        run(FileDownloader.class, download);
        // The finished download belongs to first.cache, so a worker records it in that file on
        // disk, not in the loaded second.cache map.
        runNext(AudioCacheUpdater.class);

        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isItemLoaded(uri));
        assertTrue(AudioCacheMap.read(app, "first.cache").isCached(uri));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "merge.cache"));
        runNext(AudioCacheLoader.class);
        service.setItemFlag(URI, true);

        final String other = "http://example.invalid/b.mp3";
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setFilename(other, "b.mp3");
        map.setDownloaded(other, true);
        map.write(app, "other.cache");

        // Started on the app, not through AudioCacheService; MERGE_AND_DELETE folds other.cache
        // into the current cache instead of replacing it.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runNext(AudioCacheLoader.class);

        // LOADED names the merged file, yet the current cache keeps its own item and gains the
        // other.
        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(URI));
        assertTrue(service.isItemCached(other));
        assertFalse(app.getFileStreamPath("other.cache").exists());
        // The merged file is deleted from disk and its registry entry removed.
        assertNull(AudioCacheService.getCacheMap("other.cache"));
    }

    @Test
    public void deleteRemovesTheStreamsFile() throws Exception {
        // A one-item cache whose only item, URI, has a real file.
        final File file = openCacheWithFile("delete.cache", 1);

        // DELETE is handled by the service itself: no worker is run, and the file is gone as soon
        // as the command returns.
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", URI));

        assertFalse(file.exists());
        assertFalse(service.isItemCached(URI));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void pastTheCacheSizeTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        // defaultCacheSize items fill the cache exactly, with URI as the least recently used.
        final File file = openCacheWithFile("bound.cache", AudioCacheService.defaultCacheSize());

        // One new item takes the count past the cache size, so the oldest item, URI, is dropped
        // along with its file.
        service.setItemStatus("http://example.invalid/new.mp3", CacheItem.Status.QUEUED);
        idle();

        assertFalse(file.exists());
        assertFalse(service.isItemLoaded(URI));
        assertEquals(URI, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
