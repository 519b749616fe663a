/*
 * Robolectric tests that run PlaylistManager's load, expand, save and cancel jobs by calling
 * onHandleIntent directly on a service built by Robolectric, then idling the main looper so its
 * local broadcasts reach a recording receiver. Each test starts from a new LocalBroadcastManager,
 * no current playlist and no AudioService playlist, so static state from an earlier test cannot
 * leak in. Outcomes are checked three ways: the last recorded broadcast of each action, the status
 * the manager stores in its shared preferences, and the static current playlist. The cancel and
 * status-sequence tests listen for changes to those preferences, to step into a job or record each
 * status at the moment it is written.
 */
package com.garvedor.ahmad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garvedor.ahmad.PlaylistManager.*;
import static com.garvedor.ahmad.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist jobs, through the manager's intents handed to its worker as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra that carries the status name as a string, such as "NOT_FOUND", on the manager's
     * broadcasts.
     */
    private static final String STATUS = "com.garvedor.ahmad.PlaylistManager.extra.STATUS";
    /**
     * A framework string array passed as every resource array of an expand; the expanded track
     * count is checked against its length.
     */
    private static final int TYPES = android.R.array.emailAddressTypes;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast, in the order it was delivered.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private PlaylistManager manager;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a singleton: drop the one an earlier test registered with
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        final IntentFilter filter = new IntentFilter(BROADCAST_ERROR__);
        filter.addAction(BROADCAST_PLAYLIST_LOADED__);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED__);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED__);
        filter.addAction(BROADCAST_PLAYLIST_SAVED__);
        // A filter matches only if it holds every category of the intent, so this lets broadcasts
        // carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        manager = newManager();
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private static PlaylistManager newManager() {
        // create() runs onCreate only and starts no command, so the tests hand intents to
        // onHandleIntent themselves.
        return Robolectric.buildService(PlaylistManager.class).create().get();
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // The job runs synchronously on the test thread, but local broadcasts are posted to the
        // main looper; idling delivers them before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Stays null when no broadcast with this action was sent, so callers also use it to assert
        // that none was.
        Intent result = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                result = intent;
            }
        }
        return result;
    }

    /** The preferences the manager stores its status in. */
    private SharedPreferences statusPreferences() {
        // Must be the manager's own preferences file, or listeners registered on it would never
        // see the manager's status writes.
        return app.getSharedPreferences(
                "com.garvedor.ahmad.Audioplayer_1596466633_1933bd3fe5.PlaylistManager", Context.MODE_PRIVATE);
    }

    /** A one-track playlist, saved to the file as it was the given time ago. */
    private Playlist save(String filename, long age) throws Exception {
        // One track, built from parallel arrays of files, titles, descriptions and types.
        final Playlist playlist = new Playlist.PlaylistExpander("id-1", "Title")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"},
                        new String[] {"audio/mpeg"})
                .build();
        final Playlist.PlaylistFileLoader saver = new Playlist.PlaylistFileLoader(playlist);
        // Moving the timestamp back makes a load see the file as that old; an age of two days
        // exceeds the one-day default and gives STALE.
        saver.timestamp -= age;
        saver.save(app, filename);
        return playlist;
    }

    @Test
    public void loadMakesThePlaylistCurrent() throws Exception {
        save("list.json", 0);

        handle(createLoadIntent(app, "list.json"));

        final Intent loaded = last(BROADCAST_PLAYLIST_LOADED__);
        assertEquals("list.json", loaded.getStringExtra(ARGUMENT_FILENAME__));
        assertEquals("id-1", loaded.getStringExtra(ARGUMENT_PLAYLIST_ID__));
        assertEquals("Title", getCurrentPlaylist().title);
        assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).file);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(FRESH, readStatus(app));
    }

    @Test
    public void loadReportsMissingStaleUnnamedAndForeignFiles() throws Exception {
        // A missing file is reported on the not-loaded broadcast, while the empty name below goes
        // to the error broadcast: two channels for two failures.
        handle(createLoadIntent(app, "missing.json"));
        assertEquals(NOT_FOUND, readStatus(app));
        assertEquals("NOT_FOUND", last(BROADCAST_PLAYLIST_NOT_LOADED__).getStringExtra(STATUS));

        handle(createLoadIntent(app, ""));
        assertEquals(ERROR_LOADING, readStatus(app));
        assertEquals("ERROR_LOADING", last(BROADCAST_ERROR__).getStringExtra(STATUS));

        // Without a max age, the default of a day applies
        save("old.json", 2 * DateUtils.DAY_IN_MILLIS);
        final Intent load = createLoadIntent(app, "old.json");
        load.removeExtra("com.garvedor.ahmad.PlaylistManager.extra.MAX_AGE_MILLISECS");
        handle(load);
        assertEquals(STALE, readStatus(app));

        // Valid JSON with no tracks: it reads as a file but cannot be loaded as a playlist.
        try (FileOutputStream out = app.openFileOutput("notes.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"no tracks\"}".getBytes("UTF-8"));
        }
        handle(createLoadIntent(app, "notes.json"));
        assertEquals("notes.json", last(BROADCAST_PLAYLIST_NOT_LOADED__).getStringExtra(ARGUMENT_FILENAME__));
        assertEquals("ERROR_LOADING", last(BROADCAST_PLAYLIST_NOT_LOADED__).getStringExtra(STATUS));
        // The failed load still clears the loading state.
        assertFalse(isLoading(app));

        // None of the four loads left a playlist current.
        assertNull(last(BROADCAST_PLAYLIST_LOADED__));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() throws Exception {
        setCurrentPlaylist(save("list.json", 0));

        // With the trailing flag set, the expand also saves to the named file, as the SAVED
        // broadcast checks.
        handle(createExpandIntent(app, TYPES, TYPES, TYPES, TYPES, "expanded.json", true));

        final String[] types = app.getResources().getStringArray(TYPES);
        assertEquals("id-1", last(BROADCAST_PLAYLIST_EXPANDED__).getStringExtra(ARGUMENT_PLAYLIST_ID__));
        assertEquals("expanded.json", last(BROADCAST_PLAYLIST_SAVED__).getStringExtra(ARGUMENT_FILENAME__));
        assertEquals(types.length, getCurrentPlaylist().tracks.size());
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        // Reloading the saved file shows that the resource strings were written, not just kept in
        // memory.
        handle(createLoadIntent(app, "expanded.json"));
        assertEquals(types[1], getCurrentPlaylist().tracks.get(1).type);

        // No current playlist
        setCurrentPlaylist(null);
        handle(createExpandIntent(app, TYPES, TYPES, TYPES, TYPES, "expanded.json", true));
        assertEquals(ERROR_EXPANDING, readStatus(app));
        assertEquals("ERROR_EXPANDING", last(BROADCAST_ERROR__).getStringExtra(STATUS));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrentPlaylist(save("list.json", 0));

        handle(createSaveIntent(app, "saved.json"));

        assertEquals(SAVED, readStatus(app));
        assertEquals("saved.json", last(BROADCAST_PLAYLIST_SAVED__).getStringExtra(ARGUMENT_FILENAME__));
        final Playlist.PlaylistFileLoader loader = new Playlist.PlaylistFileLoader();
        loader.load(app, "saved.json");
        // The saved file is read back independently of the manager to check the track's
        // description.
        assertEquals("first", new Playlist(loader, app, (byte) 0).tracks.get(0).description);

        // No playlist to save
        setCurrentPlaylist(null);
        handle(createSaveIntent(app, "saved.json"));
        assertEquals(ERROR_SAVING, readStatus(app));
        assertEquals("ERROR_SAVING", last(BROADCAST_ERROR__).getStringExtra(STATUS));
    }

    @Test
    public void cancelEndsARunningLoadOrExpand() throws Exception {
        final Playlist playlist = save("list.json", 0);
        // A CANCEL that arrives while the job runs, as soon as it has stored its status
        final SharedPreferences.OnSharedPreferenceChangeListener cancel = (preferences, key) -> {
            final PlaylistStatus status = readStatus(app);
            if (status == LOADING || status == EXPANDING) {
                manager.onStartCommand(new Intent(ACTION_CANCEL__), 0, 2);
            }
        };
        statusPreferences().registerOnSharedPreferenceChangeListener(cancel);

        handle(createLoadIntent(app, "list.json"));
        assertEquals(CANCELLED_LOADING, readStatus(app));
        assertEquals("CANCELLED_LOADING", last(BROADCAST_ERROR__).getStringExtra(STATUS));
        // A cancelled load leaves no playlist current.
        assertNull(getCurrentPlaylist());

        // The expand runs on a new service instance, not the one the first CANCEL reached.
        manager = newManager();
        setCurrentPlaylist(playlist);
        handle(createExpandIntent(app, TYPES, TYPES, TYPES, TYPES, "expanded.json", true));
        assertEquals(CANCELLED_EXPANDING, readStatus(app));
        assertNull(last(BROADCAST_PLAYLIST_EXPANDED__));
        // A cancelled expand leaves the same playlist object current and sends no EXPANDED
        // broadcast.
        assertSame(playlist, getCurrentPlaylist());
    }

    @Test
    public void statusCallsFollowTheStoredStatus() throws Exception {
        final List<String> seen = new ArrayList<>();
        // Records, at each status write, the stored status followed by whichever in-progress flags
        // are set.
        final SharedPreferences.OnSharedPreferenceChangeListener watch = (preferences, key) ->
                seen.add(readStatus(app) + (isLoading(app) ? " loading" : "") +
                        (isSaving(app) ? " saving" : "") + (isExpanding(app) ? " expanding" : ""));
        save("list.json", 0);
        statusPreferences().registerOnSharedPreferenceChangeListener(watch);

        handle(createLoadIntent(app, "list.json"));
        handle(createExpandIntent(app, TYPES, TYPES, TYPES, TYPES, "list.json", true));

        // The load writes LOADING then FRESH; the expand reports loading, saving and expanding all
        // at once during EXPANDING, and only saving while SAVING.
        assertEquals(Arrays.asList("LOADING loading", "FRESH", "EXPANDING loading saving expanding",
                "EXPANDED", "SAVING saving", "SAVED"), seen);
    }
}
