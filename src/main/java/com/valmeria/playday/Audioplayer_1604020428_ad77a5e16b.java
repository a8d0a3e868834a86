/*
 * Shows the current playlist's titles in a RecyclerView grid and drives two flows through shared
 * fields. onCreate registers playlistReceiver and asks the playlist manager to load the playlist
 * file; the receiver shows loaded tracks, or when there is no file has the built-in arrays
 * expanded and saved, then shows them. A tap shows waiting dialog 3 and starts a MetadataFetcher
 * whose listener passes the result to showFetchResult, which moves to the UI thread, where a
 * display runnable fills the track fields and shows dialog 2, built from them by onCreateDialog. A
 * long press asks AudioCacheService to download the track.
 */
package com.valmeria.playday;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The main screen: the current playlist's track titles in a grid. A tap shows a track's info, a
 * long press downloads the track into the audio cache.
 */
public class Audioplayer_1604020428_ad77a5e16b extends AppCompatActivity {

    /**
     * Kept from the fetcher's status reports with codes -3 and -1.
     */
    String lastStatusMessage;

    /**
     * What dialog 2 shows.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * Set true by both display paths once the fields are filled; a failed fetch leaves it
     * unchanged.
     */
    boolean trackInfoUpdated;

    /**
     * Gets a new adapter each time showPlaylist runs.
     */
    private RecyclerView grid;

    /**
     * Shows the playlist once it is loaded or expanded. On the first start there is no file yet,
     * so the built-in playlist is expanded from its arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, where LocalBroadcastManager delivers. On NOT_LOADED an
            // empty playlist named from resources is made current before the manager is asked to
            // expand the four arrays.
            if (Audioplayer_1604020428_ad77a5e16b_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Playlist playlist = new Playlist();
                playlist.id = getString(R.string.playlist_id);
                playlist.name = getString(R.string.playlist_name);
                Audioplayer_1604020428_ad77a5e16b_PlaylistManager.setCurrentPlaylist(playlist);

                Intent expand = new Intent(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.ACTION_EXPAND, null,
                        context, Audioplayer_1604020428_ad77a5e16b_PlaylistManager.class);
                expand.putExtra(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                // The same file the load in onCreate reads; with SAVE_AFTER_EXPANDING the manager
                // is asked to save there, so a later start can load it.
                expand.putExtra(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
                expand.putExtra(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // LOADED lands here, and so does the EXPANDED that answers the request above,
                // showing the current playlist's tracks.
                showPlaylist(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));

        IntentFilter filter = new IntentFilter(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // An IntentFilter matches only when it holds every category of the broadcast, so this is
        // needed for broadcasts that add CATEGORY_DEFAULT, as AudioCacheSaver.broadcast does.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started only after the receiver is registered, so the reply cannot arrive unheard.
        startService(Audioplayer_1604020428_ad77a5e16b_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; a playlist broadcast after this reaches no
        // receiver here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist(final List<AudioItem> tracks) {
        // Every call replaces the adapter and so redraws the whole grid; the adapter reads the
        // list it was given on each bind.
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The row is cast to TextView when bound, so the root of track_item must be a
                // TextView.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // Listeners are set on every bind because a recycled holder may have shown another
                // track; each lambda captures this position's item.
                holder.itemView.setOnClickListener(view -> {
                    // Dialog 3 is up before the fetch starts, so it is there for the result
                    // runnables to remove.
                    showDialog(3);
                    // A new fetcher and listener per tap; two quick taps run two fetches, each
                    // reporting with its own item, and the later result decides what dialog 2
                    // shows.
                    new MetadataFetcher(item.file, new Audioplayer_1604020428_ad77a5e16b_FetchListener(Audioplayer_1604020428_ad77a5e16b.this, item)).start();
                });
                holder.itemView.setOnLongClickListener(view -> {
                    Intent download = new Intent("com.example.playday.AudioCache.action.DOWNLOAD", null,
                            Audioplayer_1604020428_ad77a5e16b.this, AudioCacheService.class);
                    // The track's file URI becomes the key AudioCacheService downloads under.
                    download.putExtra("com.example.playday.extra.FROM_URI", item.file);
                    startService(download);
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });
    }

    /**
     * Dialog 2 shows the track fields; dialog 3 is shown while they are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity keeps a dialog made here until removeDialog, and calls this again only
        // after that, so both dialogs are removed before each new display.
        if (id == 3) {
            ProgressDialog waiting = new ProgressDialog(this);
            waiting.setMessage(getString(R.string.getting_track_info));
            return waiting;
        }
        // Any other id, in practice 2, reads the six fields only now, at creation. Example: after
        // track A's dialog, tapping B without removing dialog 2 would show A's text again.
        return new AlertDialog.Builder(this)
                .setMessage(getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackYear,
                        trackComment, trackDescription))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The menu's one item opens the settings.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not checked, so any menu item opens SettingsActivity.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    /**
     * Hands a fetch's result to the main thread: a failure to the failure toast, a track with no
     * tags to the tagless display, and its tags to the track info display.
     */
    static void showFetchResult(final Audioplayer_1604020428_ad77a5e16b activity, final AudioItem item, final FetchResult result) {
        // May be called off the UI thread; runOnUiThread runs the chosen runnable at once on the
        // UI thread or posts it there. failed is tested first, so a failed result always gets the
        // toast. Example: failed false with null info picks the tagless display; with info, the
        // lambda builds the info display on the UI thread and passes that info.
        activity.runOnUiThread(result.failed ? new Audioplayer_1604020428_ad77a5e16b_FetchFailureToast(activity)
                : result.info == null ? new Audioplayer_1604020428_ad77a5e16b_TaglessTrackDisplay(activity, item)
                : () -> new Audioplayer_1604020428_ad77a5e16b_TrackInfoDisplay(activity, item).onTrackInfo(result.info));
    }

    /**
     * Once the track fields are filled: a tag the track lacks is shown blank.
     */
    static void blankMissingTags(Audioplayer_1604020428_ad77a5e16b activity) {
        // String.format prints a null argument as null, so a tag missing from the fetched info,
        // such as a null artist, becomes blank; title, comment and description are left as set.
        activity.trackArtist = activity.trackArtist == null ? "" : activity.trackArtist;
        activity.trackAlbum = activity.trackAlbum == null ? "" : activity.trackAlbum;
        activity.trackYear = activity.trackYear == null ? "" : activity.trackYear;
    }

    /**
     * Once dialog 3 is closed: an earlier track's dialog 2 goes, so the next one is made anew
     * from the fields.
     */
    static void discardTrackInfoDialog(Audioplayer_1604020428_ad77a5e16b activity) {
        activity.removeDialog(2);
    }

    /**
     * Before dialog 2 is shown: the fetch's status message is spent.
     */
    static void clearStatusMessage(Audioplayer_1604020428_ad77a5e16b activity) {
        activity.lastStatusMessage = null;
    }
}
