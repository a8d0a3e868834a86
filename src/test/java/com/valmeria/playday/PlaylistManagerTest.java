/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL scenarios against three playlist manager services
 * that share one protocol and differ only in their naming prefix. use(i) selects a manager class
 * and its prefix, then registers one local receiver for that manager's five broadcasts. intent()
 * and expand() build start intents. run() clears the received list, starts the service through the
 * application and lets Host drive it until the named broadcast arrives. Each manager's current
 * playlist is static and reached by reflection, so every test clears it first and reads it through
 * current(). The last test drives Playlist.PlaylistLoader and PlaylistExpander directly.
 */
package com.valmeria.playday;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of the three playlist managers, each started by the host with its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share this one prefix for all managers. Only actions, broadcasts and preferences
     * use the per-manager prefix.
     */
    private static final String EXTRA = "com.valmeria.playday.PlaylistManager.extra.";
    /**
     * The order must match PREFIXES, because use(i) pairs the two arrays by position.
     */
    private static final List<Class<? extends Service>> TYPES = List.of(
            Audioplayer_1604019288_4f691a9641_PlaylistManager.class,
            Audioplayer_1604020428_ad77a5e16b_PlaylistManager.class,
            Audioplayer_1604021345_bfb41a50fe_PlaylistManager.class);
    /** The prefix of each manager's action and broadcast names; without its dot, its preferences. */
    private static final String[] PREFIXES = {
            Audioplayer_1604019288_4f691a9641_PlaylistManager.getPreferencesName(),
            Audioplayer_1604020428_ad77a5e16b_PlaylistManager.getActionPrefix(),
            Audioplayer_1604021345_bfb41a50fe_PlaylistManager.getKeyPrefix()};

    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Holds every broadcast heard since the last run(), in arrival order, so get(0) is the first
     * one.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread while Host idles the looper, the same thread that reads the
            // list.
            received.add(intent);
        }
    };
    /**
     * type and prefix are null until use() sets them, and every helper below needs them.
     */
    private Class<? extends Service> type;
    private String prefix;

    @Before
    public void clearCurrentPlaylists() throws Exception {
        for (Class<?> t : TYPES) {
            // The (Object) cast passes a single null argument instead of a null varargs array.
            t.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
        }
    }

    @Test
    public void loadGivesBackASavedPlaylist() throws Exception {
        // Beyond the resource tracks, one extra track carries '=', ':', a backslash, '#', a
        // non-ASCII letter and a newline, to check that save and load round-trip them.
        Playlist saved = builtIn(true);
        saved.tracks.add(new AudioItem("https://audio.example.com/x.mp3", "a = b: \\c #d ü\nline", null, ""));
        // Saved once and loaded by each manager in turn. The test relies on a LOAD leaving the
        // file in place.
        new Playlist.PlaylistLoader(saved).save(app, "saved");
        for (int i = 0; i < TYPES.size(); i++) {
            use(i);
            // LOAD names the file with the FILENAME extra, and the manager answers with
            // PLAYLIST_LOADED.
            Intent loaded = run(intent("LOAD", "saved"), "PLAYLIST_LOADED");
            assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("FRESH", status());
            assertEquals(text(saved), text(current()));
            // The loaded playlist is also handed to AudioService.playlist as the same object.
            assertSame(current(), AudioService.playlist);
        }
    }

    @Test
    public void loadTurnsDownMissingAndStaleFiles() throws Exception {
        // A stale file is turned down on its header: its body, with no track count, is not read.
        write("old", System.currentTimeMillis() - 120000 + "\nid=old\n");
        for (int i = 0; i < TYPES.size(); i++) {
            use(i);
            // Nothing was ever written under "missing", so the status is NOT_FOUND.
            assertEquals("NOT_FOUND", run(intent("LOAD", "missing"), "PLAYLIST_NOT_LOADED")
                    .getStringExtra(EXTRA + "STATUS"));
            // The header timestamp is 120000 ms old and the limit is 60000 ms. Since 120000 >
            // 60000, the file is turned down as STALE.
            assertEquals("STALE", run(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L),
                    "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // Neither refusal sets a current playlist.
            assertNull(current());
        }
    }

    @Test
    public void expandBuildsTheBuiltInPlaylistAndSavesIt() throws Exception {
        for (int i = 0; i < TYPES.size(); i++) {
            use(i);
            // builtIn(false) has the metadata but no tracks. EXPAND fills the tracks from the four
            // resource arrays that expand() passes.
            setCurrent(builtIn(false));
            // The wait ends on SAVED, but every broadcast heard before it stays in received.
            run(expand("expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
            // The first broadcast is EXPANDED, so the expansion is announced before the save.
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            assertEquals(text(builtIn(true)), text(current()));
            assertSame(current(), AudioService.playlist);
            // With the current playlist cleared, the LOAD has to read the file the expand saved.
            setCurrent(null);
            run(intent("LOAD", "expanded"), "PLAYLIST_LOADED");
            assertEquals(text(builtIn(true)), text(current()));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (int i = 0; i < TYPES.size(); i++) {
            use(i);
            setCurrent(builtIn(true));
            run(intent("SAVE", "out"), "PLAYLIST_SAVED");
            // delete() returns true only if the save created the file. Deleting it also keeps the
            // next manager from passing on an old file.
            assertTrue(app.getFileStreamPath("out").delete());
        }
    }

    @Test
    public void requestsWithoutNameOrCurrentPlaylistFail() throws Exception {
        for (int i = 0; i < TYPES.size(); i++) {
            use(i);
            // An empty name makes LOAD fail. EXPAND and SAVE fail because @Before left no current
            // playlist.
            assertEquals("ERROR_LOADING", run(intent("LOAD", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_EXPANDING", run(expand("x"), "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_SAVING", run(intent("SAVE", "x"), "ERROR").getStringExtra(EXTRA + "STATUS"));
            // The failed SAVE must not have written a file.
            assertFalse(app.getFileStreamPath("x").exists());
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistLoader(builtIn(true)).save(app, "saved");
        for (int i = 0; i < TYPES.size(); i++) {
            use(i);
            // The CANCEL reaches the live instance on the main thread before its LOAD is handled.
            Intent cancel = new Intent(prefix + "action.CANCEL", null, app, type);
            // Calling onStartCommand directly bypasses Host, so this id never enters lastStartId,
            // and Host's stop check sees only its own starts.
            host.service(type).onStartCommand(cancel, 0, 1000);
            // Host reuses the instance that already took the CANCEL, so that instance handles this
            // LOAD.
            assertEquals("CANCELLED_LOADING", run(intent("LOAD", "saved"), "ERROR")
                    .getStringExtra(EXTRA + "STATUS"));
            assertNull(current());
            // Destroying the cancelled instance makes the next service() call build a new one with
            // no cancel pending.
            host.stop(type);
            setCurrent(builtIn(false));
            // Kept so the wait below can tell when Host has replaced this instance.
            Service expanding = host.service(type);
            expanding.onStartCommand(cancel, 0, 1001);
            assertEquals("CANCELLED_EXPANDING", run(expand("x"), "ERROR").getStringExtra(EXTRA + "STATUS"));
            // Once the host has ended the instance, the expand has sent all that it will.
            host.runUntil(() -> host.service(type) != expanding);
            // Only the cancellation error arrived, with no EXPANDED or SAVED.
            assertEquals(1, received.size());
            assertEquals("CANCELLED_EXPANDING", status());
            // The current playlist is still the trackless one set before the expand.
            assertEquals(text(builtIn(false)), text(current()));
            // Leaves no live instance behind for the next manager's iteration.
            host.stop(type);
        }
    }

    @Test
    public void loaderTurnsDownCorruptFilesAndStopsWhenCancelled() throws IOException {
        // The file has no numeric header line, so load() itself throws.
        write("no-header", "id=x\n");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "no-header");
            fail();
        } catch (IOException e) {
            assertTrue(loader.hasFailed());
        }
        // The header 5 parses as the timestamp, so load() succeeds. The missing track count only
        // fails in toPlaylist().
        write("no-tracks", "5\nid=x\n");
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "no-tracks");
        assertEquals(5, loader.timestamp);
        try {
            loader.toPlaylist(app);
            fail();
        } catch (IOException e) {
            assertTrue(loader.hasFailed());
        }
        new Playlist.PlaylistLoader(builtIn(true)).save(app, "saved");
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "saved");
        // Setting CANCELLED between load and toPlaylist makes it return null instead of building
        // or throwing.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        assertNull(loader.toPlaylist(app));
        // A one-track expander is cancelled before build, so build() returns null.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"music"});
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    /**
     * Drives the manager at index i from here on, hearing its broadcasts.
     */
    private void use(int i) {
        type = TYPES.get(i);
        prefix = PREFIXES[i];
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Unregistering first keeps the single receiver from holding filters from earlier use()
        // calls, which would also collect another manager's broadcasts.
        broadcasts.unregisterReceiver(receiver);
        // The managers' broadcasts carry CATEGORY_DEFAULT, which the filter must hold to match.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        broadcasts.registerReceiver(receiver, filter);
    }

    private Intent intent(String action, String filename) {
        // Every request names a file through the shared FILENAME extra.
        return new Intent(prefix + "action." + action, null, app, type).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Starts the manager with the intent and does the host's part until the broadcast named comes.
     */
    private Intent run(Intent intent, String broadcast) {
        received.clear();
        host.startService(intent);
        // The wait compares actions with the current prefix, so broadcasts from other managers
        // can't end it.
        host.runUntil(() -> received.stream().anyMatch(r -> r.getAction().equals(prefix + "broadcast." + broadcast)));
        // get() can't fail, because runUntil returned only once a matching intent was in the list.
        return received.stream().filter(r -> r.getAction().equals(prefix + "broadcast." + broadcast))
                .findFirst().get();
    }

    private Playlist current() throws Exception {
        // A static method, so invoke gets a null receiver.
        return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /**
     * The status the manager keeps in its preferences.
     */
    private String status() {
        // The preferences name is the prefix without its trailing dot. Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    /**
     * The built-in playlist of the resources, with the tracks of its arrays or with none.
     */
    private Playlist builtIn(boolean withTracks) {
        Playlist playlist = new Playlist();
        playlist.id = app.getString(R.string.playlist_id);
        playlist.name = app.getString(R.string.playlist_name);
        playlist.author = "Valmeria";
        playlist.coverImage = "https://audio.example.com/playday/cover.png";
        playlist.category = "mornings";
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        // With withTracks false the loop ends at once. The loop runs to files.length, so the other
        // three arrays need at least as many entries.
        for (int i = 0; withTracks && i < files.length; i++) {
            playlist.tracks.add(new AudioItem(files[i], res.getStringArray(R.array.playlist_titles)[i],
                    res.getStringArray(R.array.playlist_descriptions)[i],
                    res.getStringArray(R.array.playlist_track_types)[i]));
        }
        return playlist;
    }

    private static String text(Playlist p) {
        // Compares field by field as text, so the test doesn't depend on Playlist.equals. A null
        // field prints as "null".
        StringBuilder text = new StringBuilder(p.id + "|" + p.name + "|" + p.description + "|" + p.author + "|"
                + p.coverImage + "|" + p.category);
        for (AudioItem t : p.tracks) {
            text.append("|").append(t.file).append("|").append(t.title).append("|").append(t.description)
                    .append("|").append(t.trackType);
        }
        return text.toString();
    }

    private void write(String name, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            // Raw bytes are written here without the loader's format, which lets the tests build
            // corrupt or stale files.
            out.write(text.getBytes("UTF-8"));
        }
    }
}
