/*
 * Exercises the main activity end to end, with Host doing the looper and service work. start()
 * builds the activity and waits for the grid to fill. tap() clicks a cell and waits for the
 * resulting dialog or toast. The tests cover the saved playlist file, tags supplied through
 * ShadowMediaMetadataRetriever, the error toast, and a long-press download served by a local
 * HttpServer. The manager's current playlist is static, so it is cleared before each test and
 * again before a restart. The activity and grid fields are valid only after start().
 */
package com.valmeria.playday;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own Host and its own map of
     * running services.
     */
    private final Host host = new Host();
    private ActivityController<Audioplayer_1604020428_ad77a5e16b> controller;
    private Audioplayer_1604020428_ad77a5e16b activity;
    private RecyclerView grid;

    @Before
    public void clearPlaylist() {
        // The playlist is static and would otherwise carry over from an earlier test, letting the
        // activity skip loading.
        Audioplayer_1604020428_ad77a5e16b_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Starts the main screen and waits until the grid shows the playlist's titles.
     */
    private List<String> start() {
        // setup() runs create, start and resume, so the activity's first service starts are queued
        // before runUntil drains them.
        controller = Robolectric.buildActivity(Audioplayer_1604020428_ad77a5e16b.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.tracks);
        // The wait ends once at least one child is laid out. The titles therefore cover only the
        // cells the grid has laid out.
        host.runUntil(() -> grid.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child is expected to be a TextView itself, not a layout holding one.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private AudioItem firstTrack() {
        // Reads the static playlist, so this is only meaningful after start() has loaded it.
        return Audioplayer_1604020428_ad77a5e16b_PlaylistManager.getCurrentPlaylist().tracks.get(0);
    }

    @Test
    public void firstStartSavesThePlaylistAndLaterStartsLoadIt() {
        // The screen must show the resource titles in the same order.
        List<String> builtIn = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles));
        assertEquals(builtIn, start());
        File file = activity.getFileStreamPath(activity.getString(R.string.playlist_file));
        // The file is written after the grid fills, so the test waits for the file itself.
        host.runUntil(file::exists);

        // Destroying the activity and clearing the static playlist makes the second start read
        // from storage instead of memory.
        controller.destroy();
        Audioplayer_1604020428_ad77a5e16b_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(builtIn, start());
        // This status is read after the restart, so it reflects the file the first start wrote.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1604020428_ad77a5e16b_PlaylistManager.getStatus(activity));
    }

    /**
     * Taps a track and waits for a dialog other than the waiting one, or a toast.
     */
    private Dialog tap(int position) {
        // Remembering this dialog lets the wait ignore one left over from an earlier tap.
        Dialog before = ShadowDialog.getLatestDialog();
        grid.getChildAt(position).performClick();
        // && binds tighter than ||, so the wait ends on a new dialog that isn't a ProgressDialog,
        // or on any toast. A progress dialog shown while tags are read does not end it.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.shownToastCount() > 0);
        // When a toast ended the wait, this can still be the ProgressDialog, as in the
        // failing-source test.
        return ShadowDialog.getLatestDialog();
    }

    private void assertInfoShown(Dialog dialog, AudioItem item, String artist, String album, String year) {
        assertTrue(dialog.isShowing());
        // The expected message comes from the same format resource, so the test checks which value
        // goes into each slot, not the wording. Missing tags appear as empty strings.
        assertEquals(activity.getString(R.string.track_info, item.title, artist, album, year, "", item.description),
                shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void tappingATrackShowsItsTags() {
        start();
        AudioItem item = firstTrack();
        // The tags are registered after start() because firstTrack() needs the loaded playlist.
        ShadowMediaMetadataRetriever.addMetadata(item.file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana Vell");
        ShadowMediaMetadataRetriever.addMetadata(item.file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(item.file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        assertInfoShown(tap(0), item, "Ana Vell", "Dawn", "2019");
    }

    /**
     * After a track with tags, one without shows blanks rather than the earlier track's tags.
     */
    @Test
    public void aTrackWithoutTagsShowsTitleAndDescriptionOnly() {
        start();
        ShadowMediaMetadataRetriever.addMetadata(firstTrack().file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana Vell");
        // Dismissed so that the dialog checked with isShowing below belongs to the second track
        // only.
        tap(0).dismiss();
        AudioItem item = Audioplayer_1604020428_ad77a5e16b_PlaylistManager.getCurrentPlaylist().tracks.get(1);
        assertInfoShown(tap(1), item, "", "", "");
    }

    /**
     * Robolectric's removeDialog forgets dialog 3 without closing it, so only dialog 2 is looked for.
     */
    @Test
    public void aFailingSourceShowsTheToastAndNoInfo() {
        start();
        // The exception is keyed by the DataSource built from the track's file string.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(firstTrack().file),
                new IllegalArgumentException("no such source"));
        // The toast ended the wait, so the latest dialog is still the progress one and no info
        // dialog was shown.
        assertTrue(tap(0) instanceof ProgressDialog);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDownloadsTheTrackIntoTheCache() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring the exact length of 5 lets the client read the whole body and stop.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            // The playlist object is shared with the screen, so the long press on cell 0 uses this
            // URL.
            firstTrack().file = url;
            grid.getChildAt(0).performLongClick();
            // host.service returns the instance the host started from the long press, so isStored
            // reads that instance's state.
            host.runUntil(() -> host.service(AudioCacheService.class).isStored(url));
            AudioCacheService cache = host.service(AudioCacheService.class);
            File file = new File(cache.getItemLocation(url));
            // The downloaded file must sit directly in the cache directory.
            assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
