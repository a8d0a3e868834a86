/*
 * Runs playlist load, expand and save jobs one at a time on a background worker and reports each
 * outcome through local broadcasts. A load reads a playlist from a file, can reject it as too old,
 * and makes it the shared current playlist. An expand builds a new playlist from the current one's
 * metadata plus four string-array resources, makes that current, and can then save it. Each step
 * records a PlaylistStatus both in an instance field and in private SharedPreferences, so other
 * components can query progress through the static helpers. A cancel request sets flags that
 * running jobs check after their main step.
 */
package com.valmeria.playday;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604019288_4f691a9641_PlaylistManager extends IntentService {

    /**
     * These names, and CLASS below, build the preference file name, the action strings and the
     * broadcast strings, so any change breaks existing callers and receivers.
     */
    private static final String PACKAGE = "com.valmeria.playday";
    private static final String CLASS = "Audioplayer_1604019288_4f691a9641.PlaylistManager";

    private static final String STATUS_PREFERENCES = PACKAGE + "." + CLASS;
    private static final String STATUS_KEY = "STATUS";

    private static final String STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = PACKAGE + "." + CLASS + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE + "." + CLASS + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE + "." + CLASS + ".action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE + "." + CLASS + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "." + CLASS + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "." + CLASS + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "." + CLASS + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE + "." + CLASS + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "." + CLASS + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * 24 * 3600000 is 86,400,000 milliseconds, which still fits in int arithmetic before the
     * widening to long.
     */
    private static final long MILLISECS_PER_DAY = 24 * 3600000;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader persister;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a playlist loaded by one service instance is still there for a later expand or
     * save, even after the service has been destroyed and recreated.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1604019288_4f691a9641_PlaylistManager() {
        super(Audioplayer_1604019288_4f691a9641_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any playlist that loads
     * without error is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1604019288_4f691a9641_PlaylistManager.class);
        i.putExtra(FILENAME, filename);
        i.putExtra(MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns the loaded playlist only when its status ends as FRESH; every other path returns
     * null and leaves the reason in the status field, which the caller puts in the not-loaded
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        persister = new Playlist.PlaylistLoader();

        if (persister != null) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the playlist's age.
                long startms = System.currentTimeMillis();
                persister.load(this, filename);

                if (!persister.isCancelled() && !persister.hasFailed()) {
                    // A positive max age rejects playlists saved too long ago or in the future
                    long diff = startms - persister.timestamp;
                    // With maxAge 86,400,000, a file stamped 90,000,000 ms before the start gives
                    // a diff above the limit and is STALE; a timestamp later than the start gives
                    // a negative diff and is also STALE.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = persister.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(persister.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * error starts as true and is cleared only after a successful save, so a null playlist, a null
     * or empty filename, or an IOException each end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            persister = new Playlist.PlaylistLoader(playlist);

            if (persister != null) {
                try {
                    persister.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These helpers read the persisted status rather than the volatile field, so they work from
     * any component with a Context, even while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds broadcastError and onDestroy, and the preference serves the static readers;
     * both must be updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String k, PlaylistStatus v) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(k, v.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // sends a broadcast and receivers reading getStatus see it.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // The stored text is always written by putStatus from an enum name, which lets valueOf
            // turn it back into the same constant.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Unlike STATUS_PREFERENCES, this name ends with a dot.
     */
    public static String getPreferencesName() {
        return PACKAGE + "." + CLASS + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);

        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so each caller sets the failing status before calling
        // this.
        i.putExtra(STATUS, status.name());

        if (filename != null) {
            i.putExtra(FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so destroying the service does not mark a file write
        // as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (persister != null && (persister.isLoading() || persister.isSaving())) {
                persister.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the job it should stop; super still queues it,
        // and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (persister != null) {
                persister.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // An intent without this extra gets a one-day limit, while createLoadIntent passes
                // 0 to disable the check.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any cancel flag, whether from the service, the loader or an existing expander,
                // turns even a loaded playlist into CANCELLED_LOADING.
                boolean persisterCancelled = persister != null && persister.isCancelled();
                boolean expanderCancelled = expander != null && expander.isCancelled();

                if (cancelled || persisterCancelled || expanderCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes current only on this path, so a failed or
                    // cancelled load leaves the previous current playlist in place.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set in loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why nothing loaded.
                    broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A missing extra gives 0, which does not name any resource, so callers must
                // supply all four array IDs for getStringArray to succeed.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                boolean save = false;

                // Expanding works only from a playlist that an earlier load or setCurrentPlaylist
                // left in place.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                }

                String filename = intent.getStringExtra(FILENAME);

                // A null filename also passes this test, so saving can still be requested;
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources r = getResources();

                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // The expander is given only the id and name, so the rest of the
                            // metadata is copied here to carry it into the expanded playlist.
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.coverImage = playlist.coverImage;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander can be cancelled from the main thread while addTracks runs, so a
                // built playlist is thrown away if cancellation was seen.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers that call getCurrentPlaylist get the new playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs only after the expanded broadcast, so receivers get both the
                    // expanded broadcast and then the saved or error broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever playlist is current when this intent is handled, which
                // may be the result of an earlier expand.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
