/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread;
 * the intent action picks the branch in onHandleIntent. Each step records a PlaylistStatus both in
 * a volatile field and in SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can check progress from other components. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which the expand and save requests later read, so expanding
 * needs a playlist loaded or set beforehand. Cancellation arrives through onStartCommand on the
 * main thread, which flags the running loader or expander and stops the service.
 */
package com.valmeria.playday;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valmeria.playday.Playlist.PlaylistExpander;
import com.valmeria.playday.Playlist.PlaylistLoader;
import com.valmeria.playday.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists on a worker thread
 */
public class Audioplayer_1604021345_bfb41a50fe_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the persisted status under KEY_STATUS; readStatus and
     * saveStatusPref must use the same file name so they see the same value.
     */
    private static final String PREFS_NAME = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Intent actions this service accepts; CANCEL is acted on in onStartCommand, not when it
     * reaches onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent back to listeners, each with Intent.CATEGORY_DEFAULT added.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by the intents sent to the service and the broadcasts it sends back.
     */
    private static final String EXTRA_FILENAME = "com.valmeria.playday.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valmeria.playday.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valmeria.playday.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valmeria.playday.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valmeria.playday.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valmeria.playday.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmeria.playday.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmeria.playday.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmeria.playday.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;

    /**
     * Set when a CANCEL intent arrives; the load and expand branches check it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1604021345_bfb41a50fe_PlaylistManager() {
        super("Audioplayer_1604021345_bfb41a50fe_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns the staleness check in loadPlaylist
     * off, unlike the one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audioplayer_1604021345_bfb41a50fe_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, with the status set to
     * CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        playlistLoader = new PlaylistLoader();

        if (playlistLoader == null) {
            return null;
        }

        try {

            // Taken before the load starts, so the age is measured from that moment.
            long now = System.currentTimeMillis();


            playlistLoader.load(this, filename);


            // When both flags are set, failure wins and the status is ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                updateStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                return null;
            }


            // The check only runs for a positive limit; with a one-day limit of 86,400,000 ms and
            // a file stamped two days earlier, age is about 172,800,000 and the result is STALE,
            // as is a negative age from a timestamp later than now.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }


            // On success the status becomes FRESH and AudioService is told before the caller
            // stores or broadcasts the playlist.
            Playlist playlist = playlistLoader.toPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

            return playlist;

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it is caught first to give
            // NOT_FOUND instead of ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Reads the persisted status through any context, so code outside the service can see its
     * progress; gives UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf needs the stored text to be a constant name, which holds for values written
            // by saveStatusPref through name().
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    public static String getKeyPrefix() {
        return "com.valmeria.playday.Audioplayer_1604021345_bfb41a50fe.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it, ending with SAVED and a saved
     * broadcast, or with ERROR_SAVING and an error broadcast on a null playlist, a null or empty
     * filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || (filename == null || "".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        playlistLoader = new PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {

            playlistLoader.save(this, filename);


            updateStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {

        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        editor.commit();
    }

    /**
     * Reports the current status name, adding the filename and playlist id only when they are
     * non-null, so the status must be updated before this call.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename
            );
        }

        if (playlistId != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
            );
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they reflect whatever was last written, even by a
     * service instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before any broadcast, since every broadcast helper sends through this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader still loading or saving is marked cancelled, unless the status is SAVING, so a
        // save in progress is left to finish.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = LoadState.CANCELLED;
        }


        // A waiting or running expansion is cancelled as well.
        if (playlistExpander != null &&
                (playlistExpander.isWaiting() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day; createLoadIntent always passes 0, which
            // disables the check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

            // A null or empty filename turns the LOADING status into ERROR_LOADING and sends an
            // error broadcast.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }


            Playlist playlist = loadPlaylist(filename, maxAge);

            // A cancel from the flag or from either worker overrides the load result and is
            // reported as CANCELLED_LOADING through the error broadcast.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())
                    ) {

                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (playlist == null) {

                // Failures are sent as NOT_LOADED rather than as an error broadcast, carrying the
                // status that loadPlaylist set.
                Intent loadFailedIntent = new Intent();
                loadFailedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                loadFailedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(loadFailedIntent);

            } else {
                if (playlist != null) {

                    Intent playlistLoadedIntent = new Intent();

                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so receivers calling getCurrentPlaylist get this
                    // playlist.
                    currentPlaylist = playlist;

                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Builds a new playlist with the id, name and metadata of currentPlaylist plus tracks
            // from four string-array resources whose ids come in the extras.
            updateStatus(PlaylistStatus.EXPANDING);

            Playlist oldPlaylist = currentPlaylist;
            Playlist newPlaylist = null;

            if (oldPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String existingPlaylistId = oldPlaylist.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                    0);

            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                    0);

            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);

            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename turns saving off; a null filename does not, and savePlaylist then
            // ends in ERROR_SAVING.
            boolean savePlaylistAfterExpanding =
                    (!"".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // This cancel check comes before the resources are read; a cancel during the build is
            // caught below through the expander.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {

                Resources resources = getResources();

                if (resources != null) {
                    playlistExpander = new PlaylistExpander(oldPlaylist.id,
                            oldPlaylist.name);

                    if (playlistExpander != null) {

                        // Retrieve playlist data
                        String[] trackFiles = resources.getStringArray(filesResId);
                        String[] trackTitles = resources.getStringArray(titlesResId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Set other playlist properties
                        playlistExpander.description = oldPlaylist.description;
                        playlistExpander.author = oldPlaylist.author;
                        playlistExpander.coverImage = oldPlaylist.coverImage;
                        playlistExpander.category = oldPlaylist.category;

                        // The four arrays go to addTracks in files, titles, descriptions, types
                        // order, and build produces the new playlist.
                        newPlaylist =
                                playlistExpander
                                        .addTracks(
                                                trackFiles,
                                                trackTitles,
                                                trackDescriptions,
                                                trackTypes
                                        )
                                        .build();

                    }
                }
            }

            // The expander's own cancel flag is checked first, so a cancel wins over a built
            // playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylistId);
            } else if (newPlaylist != null) {

                updateStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the expanded playlist, before currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {

                    Intent playlistExpandedIntent = new Intent();

                    playlistExpandedIntent.setAction(
                            ACTION_PLAYLIST_EXPANDED
                    );

                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast so receivers read the expanded playlist.
                    currentPlaylist = newPlaylist;

                    playlistExpandedIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            newPlaylist.id
                    );

                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                // Saving follows the broadcast, so listeners get EXPANDED first and then SAVED or
                // an error.
                if (savePlaylistAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }

            } else {
                // Reached when no playlist was built; the error carries the old playlist id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, existingPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // Saves whatever currentPlaylist holds, whether from a load, an expansion or
            // setCurrentPlaylist.
            updateStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // The service is already stopping
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so a cancel reaches the loader
            // and expander while onHandleIntent is still busy on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Ends the service; onDestroy then cancels any loader or expander still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
