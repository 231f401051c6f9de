/*
 * Uses each of six screens end to end, as a person would: it starts the screen from its launcher
 * entry through a ScreenHost, then taps views, menus and context-menu choices and runs the host
 * until the app's services and tasks are done. Online tests first start a LocalServer serving the
 * screen's M3U, so the list gets the two remote rows after the screen's two own clips. Private
 * fields are read by reflection, with a list of names tried because screens name them differently,
 * and the playlist status comes from the screen's manager class. After each test the server is
 * closed and the broadcast manager reset.
 */
package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each screen from its launcher entry, used as a person would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Served as each screen's playlist; the relative "remote.mp3" is resolved on the local server
     * and the -1 entry is the live row, rows 2 and 3 after the screen's two clips.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:95,Remote tune\nremote.mp3\n#EXTINF:-1,Live radio\nhttp://localhost:8000/live\n";
    /**
     * JUnit creates a new instance for each test, so every test gets fresh services and a fresh
     * host.
     */
    private final ScreenHost host = new ScreenHost();
    private final Class<? extends MivorioActivity> type;
    private final String name;
    private final String[] titles;
    private final String[] descriptions;
    private LocalServer server;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio18978.class}, {Audio19807.class}, {Audio19808.class}, {Audio19860.class}, {Audio19955.class}, {Audio19809.class}});
    }

    public ScreenJobsTest(Class<? extends MivorioActivity> type) {
        this.type = type;
        this.name = type.getSimpleName();
        android.content.res.Resources res = host.app.getResources();
        // The screen's own title and description arrays give the expected texts of its first two
        // rows.
        titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", host.app.getPackageName()));
        descriptions = res.getStringArray(res.getIdentifier(name + "_track_descriptions", "array", host.app.getPackageName()));
    }

    /** A field of the screen; the names that differ between screens are tried in turn. */
    private static Object field(MivorioActivity screen, String... names) throws Exception {
        // Names are tried in order and the first declared field wins; if none matches, the
        // AssertionError below fails the test.
        for (String candidate : names) {
            try {
                java.lang.reflect.Field f = screen.getClass().getDeclaredField(candidate);
                f.setAccessible(true);
                return f.get(screen);
            } catch (NoSuchFieldException e) {
                // Another screen's name.
            }
        }
        throw new AssertionError("no field " + Arrays.toString(names));
    }

    private static PlaylistStatus status(MivorioActivity screen) throws Exception {
        // Same lookup as in PlaylistManagersTest, but the reader is given the screen itself as its
        // context.
        for (java.lang.reflect.Method m : Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredMethods()) {
            if (m.getReturnType() == PlaylistStatus.class) {
                m.setAccessible(true);
                return (PlaylistStatus) m.invoke(null, screen);
            }
        }
        throw new AssertionError("no status reader");
    }

    @After
    public void tearDown() {
        // Only online tests create a server.
        if (server != null) {
            server.close();
        }
        host.close();
    }

    private MivorioActivity openOnline() throws Exception {
        // The server must be up before launch, since the expansion that runs at launch fetches the
        // playlist then.
        server = new LocalServer().serve("/" + name + ".m3u", "audio/x-mpegurl", M3U.getBytes("UTF-8"));
        return host.launch(type).get();
    }

    private static String text(MivorioActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int rowCount(MivorioActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private void click(MivorioActivity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(MivorioActivity screen, int id) {
        // clickMenuItem passes the item to the screen's option handling, and settle runs whatever
        // that starts.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        // No server runs here, so the remote part of the playlist expands to nothing.
        MivorioActivity screen = host.launch(type).get();
        assertEquals(screen.getTitle(), screen.getSupportActionBar().getTitle());
        // Offline, the playlist entry expands to nothing and the two clips stay.
        assertEquals(2, rowCount(screen));
        assertEquals(titles[0], ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
        // The expansion run at launch has also saved the playlist.
        assertEquals(PlaylistStatus.SAVED, status(screen));
    }

    @Test
    public void playsPausesStepsStopsAndSeeks() throws Exception {
        MivorioActivity screen = openOnline();
        assertEquals(4, rowCount(screen));
        // Tapping the first row starts it playing; settle runs the player commands this sends.
        ScreenHost.row(screen, 0).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals(titles[0], text(screen, R.id.track_title));
        // The host gives every source 2000 ms, shown as 0:02.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        click(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1000 ms would; fromUser is true, so the player
        // seeks and the current-time label follows.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.settle();
        assertEquals(1000, host.audio.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
        // Stopping also resets the current time to 0:00.
        menu(screen, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        ActivityController<? extends MivorioActivity> controller = host.launch(type);
        MivorioActivity screen = controller.get();
        // First taps: shuffle on, then repeat of the current track; the menu then sets repeat all
        // and shuffle off, and a last tap turns shuffle on again, so the kept state is shuffle on
        // with repeat all.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.repeat_mode_all);
        menu(screen, R.id.shuffle_mode_off);
        click(screen, R.id.indicator_shuffle);
        // The screen is torn down and settled before relaunch, so the modes come back from what it
        // stored.
        controller.pause().stop().destroy();
        host.settle();

        MivorioActivity again = host.launch(type).get();
        Toolbar toolbar = (Toolbar) again.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu checks the menu items from the restored modes.
        again.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void showsTrackInfoOfAssetRemoteAndLiveRows() throws Exception {
        MivorioActivity screen = openOnline();
        // The group 6 choice leads to the track info dialog checked below.
        ScreenHost.contextChoice(screen, 0, 6);
        host.settle();
        assertEquals(titles[0], text(trackInfo(), R.id.title_text));
        assertEquals(descriptions[0], field(screen, "trackInfoDescription", "trackInfoLocation"));

        // The metadata is keyed by the remote row's URL with no headers, so the retriever reports
        // this artist for that row.
        DataSource remote = DataSource.toDataSource("http://localhost:8000/remote.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ScreenHost.contextChoice(screen, 2, 6);
        host.settle();
        // The host prepares a managed dialog only when it first creates it, so the values the
        // dialog shows are read where onPrepareDialog takes them from.
        assertTrue(trackInfo().isShowing());
        assertEquals("The Band", field(screen, "trackInfoArtist"));

        // The live row's lookup reads this page from the stream's server; the checks below rely
        // only on the title text at its end and on the comment beginning "The stream is online".
        server.serve("/7.html", "text/html", "<html><body>5,1,9,50,4,128,Band, The - Hit</body></html>".getBytes("UTF-8"));
        ScreenHost.contextChoice(screen, 3, 6);
        host.settle();
        assertTrue(((String) field(screen, "trackInfoTitle")).endsWith("Band, The - Hit"));
        assertTrue(((String) field(screen, "trackInfoShoutcast", "trackInfoComment")).startsWith("The stream is online"));
        // Runs the clock 31 seconds, past the point where a hung lookup gives up in the next test;
        // a finished lookup must show no message.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLookupThatNeverAnswersGivesUpWithAMessage() throws Exception {
        ActivityController<? extends MivorioActivity> controller = host.launch(type);
        MivorioActivity screen = controller.get();
        // The lookup's worker never runs, as with a file that takes forever to read.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ScreenHost.contextChoice(screen, 0, 6);
        // A lookup the user cancels gives no message later.
        ShadowDialog.getLatestDialog().cancel();
        // After the user cancels, 31 seconds pass with no toast.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertNull(ShadowToast.getTextOfLatestToast());
        ScreenHost.contextChoice(screen, 0, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An uncancelled hung lookup gives up within 31 seconds with this message.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Turned while a lookup runs, the screen asks again before its list is back, when the
        // window restores the progress dialog (the host leaves that step to the test).
        ScreenHost.contextChoice(screen, 0, 6);
        controller.recreate();
        java.lang.reflect.Method restore = android.app.Activity.class.getDeclaredMethod("onPrepareDialog",
                int.class, Dialog.class, android.os.Bundle.class);
        restore.setAccessible(true);
        // Calls Activity's onPrepareDialog by reflection with the latest dialog, as the window
        // does when restoring it; the new screen must then hold a lookup task again.
        restore.invoke(controller.get(), 3, ShadowDialog.getLatestDialog(), null);
        assertNotNull(field(controller.get(), "trackInfoTask", "metadataTask", "infoTask"));
    }

    private static Dialog trackInfo() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getText().toString();
    }

    @Test
    public void cancelledLookupAndAFailedLiveUrlAreNotRepeated() throws Exception {
        MivorioActivity screen = openOnline();
        // Responses wait 1000 ms, so the live row's lookup is still waiting when its progress
        // dialog is cancelled.
        server.delayMillis = 1000;
        ScreenHost.contextChoice(screen, 3, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.settle();
        // Cancelling clears the task and leaves no track info showing.
        assertNull(field(screen, "trackInfoTask", "metadataTask", "infoTask"));
        assertFalse((Boolean) field(screen, "showingTrackInfo"));

        server.delayMillis = 0;
        // The cancelled lookup still holds the task queue until its request ends.
        Thread.sleep(1200);
        ScreenHost.contextChoice(screen, 3, 6);
        host.settle();
        // This server does not serve the page, so after the lookup the live URL is remembered as
        // bad; the page's request count is noted to compare with the next lookup.
        assertEquals("http://localhost:8000/live", field(screen, "lastBadHtml", "lastBadUrl"));
        int asked = server.requests.get("/7.html");
        trackInfo().dismiss();
        ScreenHost.contextChoice(screen, 3, 6);
        host.settle();
        // The second lookup sends no new request for the remembered URL, yet it still shows the
        // info, titled with the row's M3U title.
        assertEquals(asked, (int) server.requests.get("/7.html"));
        assertEquals("Live radio", ((String) field(screen, "trackInfoTitle")));
        assertTrue((Boolean) field(screen, "showingTrackInfo"));
    }

    @Test
    public void setsEachSoundTypeAfterThePermissionsAndRefusesALiveRow() throws Exception {
        MivorioActivity screen = openOnline();
        // With writing settings refused, setting a sound first asks the user.
        ScreenHost.allowWriteSettings(screen, false);
        ScreenHost.contextChoice(screen, 0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Confirming opens the system write-settings page for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user allows it on the system page.
        ScreenHost.allowWriteSettings(screen, true);
        // Once the op is allowed and the result comes back, the screen asks for storage permission
        // with request code 1; the test grants it and delivers the answer itself.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // With both permissions granted, groups 2 and 3 set the notification and alarm sounds
        // without asking again.
        ScreenHost.contextChoice(screen, 1, 2);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        ScreenHost.contextChoice(screen, 0, 3);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // Row 3 is the live entry, refused as an alarm sound with a toast.
        ScreenHost.contextChoice(screen, 3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        MivorioActivity screen = openOnline();
        ScreenHost.contextChoice(screen, 2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a remote row sends its title followed by its URL.
        assertEquals("Listening to Remote tune http://localhost:8000/remote.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
        ScreenHost.row(screen, 1).performClick();
        host.settle();
        menu(screen, R.id.share);
        // Sharing what is playing, here the second clip, sends only its title.
        assertEquals("Listening to " + titles[1], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshesLoadsTheSavedListAndKeepsTheDialogOnRecreation() throws Exception {
        ActivityController<? extends MivorioActivity> controller = host.launch(type);
        MivorioActivity screen = controller.get();
        assertEquals(2, rowCount(screen));
        // The server starts only after the offline launch, so only the refresh can fetch the two
        // remote rows.
        server = new LocalServer().serve("/" + name + ".m3u", "audio/x-mpegurl", M3U.getBytes("UTF-8"));
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // settle finishes it.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rowCount(screen));
        controller.pause().stop().destroy();
        host.settle();
        // With the server gone, the relaunch below can only get its four rows from the saved list.
        server.close();
        server = null;

        controller = host.launch(type);
        screen = controller.get();
        assertEquals(4, rowCount(screen));
        ScreenHost.contextChoice(screen, 1, 6);
        host.settle();
        // After recreation the track info dialog opened for row 1 is shown again with that row's
        // title.
        controller.recreate();
        host.settle();
        assertEquals(titles[1], text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
