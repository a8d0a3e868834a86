/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. The progress status lives
 * in a volatile field and is also written to private SharedPreferences, so the static helpers can
 * query it from any Context without a service instance. A static current playlist links the
 * actions: LOAD sets it, EXPAND reads it and replaces it with the expanded result, and SAVE writes
 * it to a file. CANCEL is handled in onStartCommand on the main thread, where it sets a flag,
 * cancels the active loader or expander and stops the service.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604020428_ad77a5e16b_PlaylistManager extends IntentService
{
    /**
     * The prefix ends with a dot; with that dot removed, it also names the SharedPreferences file
     * used by getStatus and saveStatus.
     */
    public static final String ACTION_PREFIX = "com.valmeria.playday.Audioplayer_1604020428_ad77a5e16b.PlaylistManager.";

    /**
     * Key under which the status enum's name is stored in that preferences file.
     */
    private static final String STATUS_NAME = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.valmeria.playday.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.valmeria.playday.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS= "com.valmeria.playday.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.valmeria.playday.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valmeria.playday.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmeria.playday.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmeria.playday.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmeria.playday.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of zero or less accepts a saved playlist of any age; createLoadIntent passes 0,
     * while onHandleIntent falls back to one day when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmeria.playday.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives each service instance and is shared by the three actions and by
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread while the worker may be busy, and checked by
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Each operation replaces these with a new instance, so a cancel reaches only the loader or
     * expander that is currently active.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Obtained in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1604020428_ad77a5e16b_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1604020428_ad77a5e16b_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept the
     * file no matter how old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604020428_ad77a5e16b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded, was not cancelled and the file is fresh
     * enough. Otherwise it returns null and the status is STALE, NOT_FOUND, ERROR_LOADING or
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file is not
                // added to the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: timestamp 10000 ms before now, with a max of 86400000, gives an
                    // age of 10000, which is fresh. A negative age counts as stale unless the max
                    // age is zero or less.
                    long ageMillis = now - loader.timestamp;

                    if ((maxAgeMilliSecs <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMilliSecs)))
                    {
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; a missing file maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Reads the persisted status instead of the field, so callers outside the service see what the
     * worker last recorded.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name has to match the one used in saveStatus exactly, or the status is never
        // found.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS_NAME)))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));

        return (status);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other classes choose the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast; success returns early, so the code at the end runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!("".equals(filename))))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so that onStartCommand can reach it; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                // The status is set before the broadcast, so receivers that call getStatus already
                // see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change passes through here, so the field and the stored value never drift
     * apart.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_NAME, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String keyName, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(keyName, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows the setStatus call.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the failing status first; the
     * filename and playlist id extras are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks are true only while the stored status still holds that value; once a load
     * finishes as FRESH, for example, isLoadingOrExpanding returns false.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers the broadcasts only to receivers registered inside this
        // app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A loading or saving loader is cancelled through its
        // state.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
            loader.state = PlaylistLoader.LoadState.CANCELLED;

        // The expander is cancelled only while it is running or waiting.
        if ((expander != null) && (expander.isRunning() || expander.isWaiting()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before anything else, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                if ((filename != null) && (!("".equals(filename))))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even when a playlist was read; this includes the flag from onStartCommand
                    // and an expander left over from an earlier EXPAND.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is replaced before the broadcast, so receivers
                            // can call getCurrentPlaylist at once.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status that loadPlaylist left, for example STALE when the
                        // file is older than the max age, so receivers can tell why nothing was
                        // loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist resultPlaylist = null;
                final Playlist playlist;

                setStatus(PlaylistStatus.EXPANDING);

                // Works on the static playlist, so LOAD or setCurrentPlaylist must have run first;
                // otherwise the request ends in ERROR_EXPANDING with neither id nor filename.
                playlist = currentPlaylist;

                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // The four resource ids name string arrays that are read together and handed
                    // to addTracks in the same order.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpand = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag set and a filename other than ""; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (("".equals(filename)) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        saveAfterExpand = false;
                    else
                        saveAfterExpand = true;

                    // A cancel that arrived before expansion starts stops the request here, before
                    // any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // Stored in the field so that CANCEL and onDestroy can reach it; the
                            // current playlist's metadata is copied onto it before the tracks are
                            // added.
                            expander = new PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null)
                            {
                                String[] filenames = res.getStringArray(filenamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.coverImage = playlist.coverImage;
                                resultPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's cancel state outranks a built result, so a cancelled
                    // expansion is reported as CANCELLED_EXPANDING even when build returned a
                    // playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (resultPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: notify AudioService, replace the static playlist,
                        // broadcast EXPANDED, then optionally save, which sends its own SAVED or
                        // error broadcast and moves the status from EXPANDED through SAVING.
                        AudioService.onPlaylistExpanded(resultPlaylist);

                        if (resultPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = resultPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpand)
                            savePlaylist(resultPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only after its argument checks pass, so this
                // early call makes the status show SAVING even before those checks run.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is still handling an earlier intent; stopSelf then ends the
        // service, and its onDestroy cancels anything still active.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            if (loader != null)
                loader.state = PlaylistLoader.LoadState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // The CANCEL intent is still passed to super and queued, but onHandleIntent does nothing
        // with it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
