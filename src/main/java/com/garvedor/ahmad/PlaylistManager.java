/*
 * Callers build LOAD, SAVE and EXPAND intents with the create methods and start the service. Each
 * job sets a PlaylistStatus that is kept both in a field and in private shared preferences, so
 * readStatus, isLoading and the other static checks work without binding. A successful load or
 * expand replaces the static current playlist and hands it to AudioService, and SAVE, or a save
 * after expanding, writes a playlist back. Cancellation is cooperative: a flag plus the CANCELLED
 * state of the running loader or expander, polled by the worker between steps.
 */
package com.garvedor.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.garvedor.ahmad.Playlist.PlaylistExpander.ExpanderState;
import com.garvedor.ahmad.Playlist.PlaylistFileLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.garvedor.ahmad.PlaylistStatus.*;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. It persists
 * each status change to shared preferences and reports results through local broadcasts. CANCEL is
 * acted on in onStartCommand on the main thread, because a queued CANCEL would only reach
 * onHandleIntent after the current job had finished.
 */
public class PlaylistManager
        extends IntentService
{

    /**
     * Shared start of every action and broadcast name and of the preferences file name.
     */
    private static final String PREFIX_ = "com.garvedor.ahmad.Audioplayer_1596466633_1933bd3fe5.";

    private static final String PLAYLIST_MANAGER_PREFIX      = "PlaylistManager.";
    /**
     * An action is PREFIX_ plus "PlaylistManager.action." plus the operation name.
     */
    private static final String ACTION_PREFIX_               = PREFIX_ +
                                                               PLAYLIST_MANAGER_PREFIX +
                                                               "action.";
    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so callers must use these
     * constants rather than build keys from getActionPrefix.
     */
    private static final String ARGUMENT_PREFIX_             =
            "com.garvedor.ahmad." + PLAYLIST_MANAGER_PREFIX;
    /**
     * Broadcasts follow the same scheme under "PlaylistManager.broadcast.".
     */
    private static final String BROADCAST_PREFIX_            = PREFIX_ +
                                                               PLAYLIST_MANAGER_PREFIX +
                                                               "broadcast.";
    /**
     * EXPAND and CANCEL are public so callers can match or send them directly; LOAD and SAVE stay
     * private and are reached through createLoadIntent and createSaveIntent.
     */
    public static final String  ACTION_EXPAND__              = ACTION_PREFIX_ +
                                                               "EXPAND";
    public static final String  ACTION_CANCEL__              = ACTION_PREFIX_ +
                                                               "CANCEL";
    public static final String  BROADCAST_PLAYLIST_LOADED__  = BROADCAST_PREFIX_ +
                                                               "PLAYLIST_LOADED";
    /**
     * Sent for a load that ended without a playlist; its STATUS extra tells STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    public static final String  BROADCAST_PLAYLIST_NOT_LOADED__  = BROADCAST_PREFIX_ +
                                                               "PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_PLAYLIST_EXPANDED__= BROADCAST_PREFIX_ +
                                                               "PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE__                = ACTION_PREFIX_ +
                                                               "SAVE";
    public static final String  BROADCAST_PLAYLIST_SAVED__   = BROADCAST_PREFIX_ +
                                                               "PLAYLIST_SAVED";
    /**
     * Sent for every failure and cancel, with STATUS plus FILENAME or PLAYLIST_ID when known.
     */
    public static final String  BROADCAST_ERROR__            = BROADCAST_PREFIX_ +
                                                               "ERROR";
    private static final String ACTION_LOAD__                = ACTION_PREFIX_ +
                                                               "LOAD";
    public static final String  ARGUMENT_FILENAME__          = ARGUMENT_PREFIX_ +
                                                               "extra.FILENAME";
    public static final String  ARGUMENT_PLAYLIST_ID__       = ARGUMENT_PREFIX_ +
                                                               "extra.PLAYLIST_ID";
    private static final String ARGUMENT_STATUS__            = ARGUMENT_PREFIX_ +
                                                               "extra.STATUS";

    private static final String ARGUMENT_MAX_AGE_MILLISECS__ = ARGUMENT_PREFIX_ +
                                                               "extra.MAX_AGE_MILLISECS";
    /**
     * One day, 86,400,000 ms, used by loads whose intent lacks the max-age extra.
     */
    static final long   DEFAULT_MAX_AGE_MILLISECS__        = DateUtils.DAY_IN_MILLIS;

    /**
     * Resource ids of four string arrays that EXPAND reads in parallel.
     */
    private static final String ARGUMENT_FILES_RES_ID__      = ARGUMENT_PREFIX_ +
                                                               "extra.FILES_RES_ID";
    private static final String ARGUMENT_TITLES_RES_ID__     = ARGUMENT_PREFIX_ +
                                                               "extra.TITLES_RES_ID";
    private static final String ARGUMENT_DESCRIPTIONS_RES_ID__ =
            ARGUMENT_PREFIX_ + "extra.DESCRIPTIONS_RES_ID";
    private static final String ARGUMENT_TRACK_TYPES_RES_ID__= ARGUMENT_PREFIX_ +
                                                               "extra.TRACK_TYPES_RES_ID";
    /**
     * A save after expanding happens only when this is true and the filename is not empty.
     */
    private static final String ARGUMENT_SAVE_AFTER_EXPANDING__ =
            ARGUMENT_PREFIX_ + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that keeps the last status across service instances and app
     * restarts.
     */
    private static final String PREFERENCE_FILENAME_ = PREFIX_ +
                                                       "PlaylistManager";
    private static final String PREFERENCE_STATUS_ = "STATUS";

    /**
     * Set in onCreate, which runs before any job, so the broadcast helpers always have it.
     */
    private LocalBroadcastManager
                       broadcastManager;

    /**
     * These fields are volatile because they are written on the worker thread and read or changed
     * from the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander
                       playlistExpander;
    /**
     * Holds the loader of the latest load or save; both kinds of job share this field.
     */
    private volatile Playlist.PlaylistFileLoader
                       fileLoader;
    /**
     * Set on the main thread by CANCEL and read by the worker after each load and before each
     * expand.
     */
    private volatile boolean
                       cancelled;
    /**
     * In-memory copy of the last status, read for the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus
                       status = PlaylistStatus.UNKNOWN;
    /**
     * This field is static, so the playlist outlives each service instance and is shared with
     * callers of getCurrentPlaylist.
     */
    private static Playlist
                       currentPlaylist;

    public PlaylistManager() {
        // The name given to super names the worker thread.
        super("PlaylistManager");
    }

    @NonNull
    static Intent createLoadIntent(final Context context,
                                   final String  playlistFilename)
    {
        // The intent targets this class explicitly, and its action names the job.
        final Intent result = new Intent(ACTION_LOAD__, null, context,
                                         PlaylistManager.class);
        result.putExtra(ARGUMENT_FILENAME__, playlistFilename);
        // A max age of 0 turns off the age check for loads started through this intent.
        // DEFAULT_MAX_AGE_MILLISECS__ applies only when the extra is absent.
        result.putExtra(ARGUMENT_MAX_AGE_MILLISECS__, 0L);

        return result;
    }

    @NonNull
    static Intent createSaveIntent(final Context context,
                                   final String  playlistFilename)
    {
        // The playlist saved is whatever is current when the job runs, not when this intent is
        // made.
        final Intent result = new Intent(ACTION_SAVE__, null, context,
                                         PlaylistManager.class);
        result.putExtra(ARGUMENT_FILENAME__, playlistFilename);

        return result;
    }

    /**
     * Filename and saveAfterExpanding decide where the expanded playlist is written; an empty
     * filename turns saving off.
     */
    @NonNull
    static Intent createExpandIntent(final Context context,
                                     final int     filesResId,
                                     final int     titlesResId,
                                     final int     descriptionsResId,
                                     final int     trackTypesResId,
                                     final String  playlistFilename,
                                     final boolean saveAfterExpanding)
    {
        final Intent result = new Intent(ACTION_EXPAND__, null, context,
                                         PlaylistManager.class);
        result.putExtra(ARGUMENT_FILES_RES_ID__, filesResId);
        result.putExtra(ARGUMENT_TITLES_RES_ID__, titlesResId);
        result.putExtra(ARGUMENT_DESCRIPTIONS_RES_ID__, descriptionsResId);
        result.putExtra(ARGUMENT_TRACK_TYPES_RES_ID__, trackTypesResId);
        result.putExtra(ARGUMENT_FILENAME__, playlistFilename);
        result.putExtra(ARGUMENT_SAVE_AFTER_EXPANDING__, saveAfterExpanding);

        return result;
    }

    /**
     * Returns a playlist only when the status ends FRESH. Every other outcome returns null, with
     * the status saying why, or with LOADING left in place on cancel.
     */
    @Nullable
    private Playlist loadPlaylist(@NonNull final String filename,
                                  final long           maxAgeInMilliSecs)
    {
        Playlist result = null;

        // A new loader on each call, so a cancel that came before this line marked only the
        // previous loader; onHandleIntent then catches it through cancelled.
        fileLoader = new Playlist.PlaylistFileLoader();

        if(fileLoader != null){
            try {
                // Taken before reading, so age is measured from the start of the load.
                final long currentTime = System.currentTimeMillis();
                fileLoader.load(this,
                        filename);

                // On cancel the status is left as set by the caller, normally LOADING; on FAILED
                // it becomes ERROR_LOADING. Both return null.
                if(!fileLoader.isCancelled() && !(fileLoader.state == FileState.FAILED)) {
                    final long age = currentTime - fileLoader.timestamp;

                    boolean playListTooOld = false;

                    if (maxAgeInMilliSecs > 0) {
                        // A negative age means the file's timestamp is in the future, which also
                        // counts as too old. Example: max age 86,400,000 ms (one day) and a file
                        // stamped 25 h ago gives age 90,000,000, which is STALE and returns null.
                        playListTooOld = age < 0 || age > maxAgeInMilliSecs;
                    }

                    // A stale playlist is parsed but dropped, and AudioService keeps its previous
                    // one.
                    if (!playListTooOld)
                    {
                        result = new Playlist(fileLoader,
                                this,
                                (byte) 0);

                        setStatus(FRESH);
                        // AudioService hears about the playlist before it becomes the current
                        // playlist, which happens in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(STALE);
                    }
                } else if(!fileLoader.isCancelled()) {
                    // FAILED means the file was read but its JSON was malformed or lacked a
                    // required key.
                    setStatus(ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it reports the last job's status from any component, even
     * after the service is gone; UNKNOWN when none was ever stored.
     */
    @NonNull
    static PlaylistStatus readStatus(@NonNull final ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_FILENAME_,
                Context.MODE_PRIVATE);

        if(prefs != null) {
            if(prefs.contains(PREFERENCE_STATUS_)){
                // prefs.contains guarantees a stored value, so the default is never used. valueOf
                // throws if the stored name is not a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS_,
                        status.name()));
            }
        }

        return status;
    }

    /**
     * This prefix starts every action and broadcast name, for example PREFIX_ +
     * "PlaylistManager.broadcast.ERROR".
     */
    @NonNull
    public static String getActionPrefix() {
        return PREFIX_ + PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Status goes from SAVING to SAVED or ERROR_SAVING; only success sends PLAYLIST_SAVED, and
     * every failure sends the error broadcast. The parameter hides the static field of the same
     * name.
     */
    private void savePlaylist(@Nullable final Playlist currentPlaylist,
                              @Nullable final String   playlistFilename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if(currentPlaylist    != null &&
           playlistFilename != null && !"".equals(playlistFilename))
        {
            // Persisted before the loader exists, so isSaving is true for the whole write.
            setStatus(SAVING);
            // The save loader replaces fileLoader, so a CANCEL now marks it; save never checks
            // that state, so the write is not interrupted.
            fileLoader = new Playlist.PlaylistFileLoader(currentPlaylist);

            if(fileLoader != null)
            {
                try {
                    fileLoader.save(this,
                            playlistFilename);
                    // SAVED is persisted before the broadcast, so receivers calling isSaving see
                    // false.
                    setStatus(SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(ERROR_SAVING);
        // No playlist id is passed, so the error carries only the filename, which may be null.
        broadcastError(playlistFilename,
                null);
    }

    private void broadcastPlaylistSaved(@NonNull final String playlistFilename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED__);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARGUMENT_FILENAME__,
                playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(@Nullable final String filename,
                                @Nullable final String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR__);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which operation failed, for example ERROR_SAVING
        // versus CANCELLED_LOADING.
        intent.putExtra(ARGUMENT_STATUS__,
                        status.name());

        // Load errors pass a filename and expand errors a playlist id, so receivers get whichever
        // applies.
        if(filename != null) {
            intent.putExtra(ARGUMENT_FILENAME__,
                            filename);
        }

        if(playlistId != null) {
            intent.putExtra(ARGUMENT_PLAYLIST_ID__,
                    playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is set before persisting, so a broadcast sent right after carries the same status
     * that readStatus returns.
     */
    private void setStatus(@NonNull final PlaylistStatus status){
        this.status = status;
        putStatus(PREFERENCE_STATUS_,
                  status);
    }

    private void putStatus(@NonNull final String key,
                           @NonNull final PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME_,
                Context.MODE_PRIVATE);

        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key,
                                value.name());
                // commit() writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Set on the worker thread by broadcastPlaylistLoaded and broadcastPlaylistExpanded, and by
     * callers of setCurrentPlaylist.
     */
    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Like the other checks, this reads preferences and needs no running service.
     */
    static boolean isExpanding(@NonNull final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoading(@NonNull final ContextWrapper contextWrapper){
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(@NonNull final ContextWrapper contextWrapper){
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, after the queue empties or after the stopSelf of a cancel.
     * Marking the loader or expander lets a job still on the worker thread stop at its next check.
     */
    @Override
    public void onDestroy() {
        // cancel a file operation that is still in progress, unless a save is running
        if(status       != SAVING     &&
           fileLoader   != null       &&
           (fileLoader.state == FileState.PENDING ||
            fileLoader.state == FileState.RUNNING))
        {
            fileLoader.state = FileState.CANCELLED;
        }

        if(playlistExpander != null &&
           (playlistExpander.state == ExpanderState.PENDING ||
            playlistExpander.state == ExpanderState.RUNNING)
        ){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null){
            final String action = intent.getAction();

            // The action picks the job, and an unknown action does nothing.
            if(ACTION_LOAD__.equals(action)){
                // LOADING is persisted before the filename is checked, so readStatus reports
                // loading for the whole job.
                setStatus(LOADING);
                final String  filename             = intent.getStringExtra(ARGUMENT_FILENAME__);
                // getLongExtra returns the default when the stored value is not a long, which is
                // why createLoadIntent puts 0L rather than 0.
                final long    maxAgeInMilliSecs    = intent.getLongExtra(ARGUMENT_MAX_AGE_MILLISECS__,
                        DEFAULT_MAX_AGE_MILLISECS__);

                // A missing or empty filename is rejected with ERROR_LOADING before any file
                // access.
                if(filename == null || "".equals(filename)){
                    setStatus(ERROR_LOADING);
                    broadcastError(filename,
                            null);
                    return;
                }

                final Playlist playlist            = loadPlaylist(filename,
                        maxAgeInMilliSecs);

                // Cancellation is checked even when a playlist was loaded, and it takes
                // precedence: the result is then reported as CANCELLED_LOADING, not as loaded.
                if(cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    // Overwrites whatever loadPlaylist set, FRESH included.
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename,
                            null);
                    return;
                }

                // Only a FRESH playlist becomes current; a stale one was read but discarded.
                if(playlist != null){
                    broadcastPlaylistLoaded(playlist,
                                            filename);
                }
                else{
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if(ACTION_EXPAND__.equals(action)){
                // Persisted before the current playlist is checked, so isLoading and isSaving are
                // true for the whole job.
                setStatus(EXPANDING);
                final Playlist 
                              currentPlaylist           = getCurrentPlaylist();

                // Expanding needs a current playlist from an earlier load or expand in this
                // process, since the field is static and not persisted.
                if(currentPlaylist != null){
                    Playlist playlist   = null;
                    final String  currentPlaylistId         = currentPlaylist.id;
                    final int     filesResId                = intent.getIntExtra(ARGUMENT_FILES_RES_ID__,
                            0);
                    final int titlesResId                   = intent.getIntExtra(ARGUMENT_TITLES_RES_ID__,
                            0);
                    final int descriptionsResId             = intent.getIntExtra(ARGUMENT_DESCRIPTIONS_RES_ID__,
                            0);
                    final int trackTypesResId               = intent.getIntExtra(ARGUMENT_TRACK_TYPES_RES_ID__,
                            0);
                    // Example: saveAfterExpanding true with filename "" gives false, and no save
                    // happens.
                    final String newPlaylistFilename        = intent.getStringExtra(ARGUMENT_FILENAME__);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    final boolean overwriteExistingPlaylist = !"".equals(newPlaylistFilename) &&
                                                              intent.getBooleanExtra(ARGUMENT_SAVE_AFTER_EXPANDING__,
                                                              false);

                    // This check only catches a cancel that arrived before expanding started. A
                    // cancel during expanding is caught through playlistExpander.isCancelled()
                    // below.
                    if(cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,
                                currentPlaylistId);
                        return;
                    }
                    else{
                        final Resources resources = getResources();

                        if(resources != null) {
                            // The new playlist keeps the current id, title and the other four
                            // fields, but its tracks come only from the four arrays, not from the
                            // current playlist's tracks.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id
                                    ,
                                    currentPlaylist.title
                                    );

                            if(playlistExpander != null) {
                                // All four resource ids must be supplied. The default of 0 is not
                                // a valid resource id, and getStringArray throws
                                // Resources.NotFoundException for it.
                                final String[] filesArray = resources.getStringArray(
                                        filesResId);
                                final String[] titlesArray = resources.getStringArray(
                                        titlesResId);
                                final String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(
                                        trackTypesResId);

                                // Copied before addTracks, since build passes these fields on as
                                // they are.
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.language = currentPlaylist.language;

                                // addTracks returns the expander, so build runs right after, even
                                // after a cancel; the cancel check below then discards that
                                // playlist.
                                playlist = playlistExpander.addTracks(filesArray,
                                        titlesArray,
                                        descriptionsArray,
                                        trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // Checked before the playlist result, so a cancel is reported as
                    // CANCELLED_EXPANDING and no save is attempted.
                    if((playlistExpander != null && playlistExpander.isCancelled())){
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,
                                currentPlaylistId);
                        return;
                    }

                    // playlist is null here only when getResources returned null.
                    if(playlist != null){
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist before it becomes the
                        // current playlist in broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        // After a save the persisted status ends as SAVED or ERROR_SAVING, not
                        // EXPANDED.
                        if(overwriteExistingPlaylist) {
                            savePlaylist(playlist,
                                         newPlaylistFilename);
                        }
                    }
                    else{
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null,
                                currentPlaylistId);
                    }
                }
                else{
                    // Without a current playlist the error carries neither a filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null,
                            null);
                }
            }
            else if(ACTION_SAVE__.equals(action)){
                // Set here and again inside savePlaylist, so the saving status also covers reading
                // the current playlist.
                setStatus(SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String  playlistFilename = intent.getStringExtra(ARGUMENT_FILENAME__);

                savePlaylist(currentPlaylist,
                             playlistFilename);
            }
            else if(ACTION_CANCEL__.equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Carries the status that explains the failure and the filename that was tried.
     */
    private void broadcastPlaylistNotLoaded(@NonNull final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED__);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ARGUMENT_STATUS__,
                status.name());
        intent.putExtra(ARGUMENT_FILENAME__,
                filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the loaded broadcast, this one attaches only the id, which equals the previous
     * playlist's id.
     */
    private void broadcastPlaylistExpanded(@NonNull final Playlist playlist) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_EXPANDED__);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers calling getCurrentPlaylist
        // see the new playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(ARGUMENT_PLAYLIST_ID__,
                playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(@NonNull final Playlist playlist,
                                         @NonNull final String  filename)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED__);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before the broadcast goes out, so receivers see the loaded
        // playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(ARGUMENT_FILENAME__,
                filename);
        intent.putExtra(ARGUMENT_PLAYLIST_ID__,
                playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs for every start request before it is queued; only CANCEL gets special handling here.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int    flags,
                              final int    startId)
    {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so this is the
        // only place a cancel can reach a running load or expand.
        if(intent != null && ACTION_CANCEL__.equals(intent.getAction())){

            // This flag is never reset, so once set it stays set for the rest of this service
            // instance's life.
            cancelled = true;

            // Whatever loader is held gets marked, even one that already finished or belongs to a
            // save.
            if(fileLoader != null) {
                fileLoader.state = FileState.CANCELLED;
            }

            if(playlistExpander != null) {
                // addTracks sees this at its next check and stops adding tracks.
                playlistExpander.cancel();
            }

            // stopSelf() without a start id stops the service no matter how many start ids are
            // outstanding, so intents still queued behind the current job are dropped.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent,
                flags,
                startId);
    }


}
