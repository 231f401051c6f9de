/*
 * Tests AudioService by calling its onStartCommand directly under Robolectric. ShadowMediaPlayer
 * gives every source one second of media, except the broken remote track, which fails with an
 * IOException. Each local broadcast is recorded as a short string so that tests can compare the
 * order of broadcasts. setUp creates and binds the service to reach the instance, then gives it a
 * three-track playlist. After each command, send drains the main looper so that prepare,
 * completion and broadcast callbacks have run before the assertions. The class also covers
 * starting playback through the playlist manager when the service has no playlist, and
 * SetRingtoneService.
 */
package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The Robolectric application, used to register receivers, start services and save the
     * playlist file.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver from setUp, in the order the broadcasts arrive.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source plays for one second, but the broken one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The exception is keyed to the data source built from exactly this address, so only the
        // third track fails to prepare, and aTrackThatCannotBePlayedGivesAnError depends on that.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/broken.mp3"), new IOException("no"));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the text after the last dot, so an action ending in ".STATE_CHANGED" is
                // recorded as "STATE_CHANGED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // A state extra takes precedence over an error extra, and an intent carrying
                // neither is recorded by its name alone, as track, text and position changes are
                // in the expected lists below.
                events.add(state != null ? name + ":" + state : error != null ? name + ":" + error : name);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_POSITION_CHANGED}) {
            filter.addAction(action);
        }
        // LocalBroadcastManager delivers these broadcasts through the main looper, which is why
        // every step below idles that looper before reading events.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Robolectric only creates the service here and never starts it; the binder returned by
        // onBind is cast to ServiceBinder, and its serviceReference yields the live instance that
        // the tests drive directly.
        service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class,
                new Intent(ScreenHost.START)).create().get().onBind(new Intent(ScreenHost.START)))
                .serviceReference.get();
        // Two asset tracks and one remote track, with titles One, Two and Broken, and a source
        // kind given for each track.
        playlist = new Playlist.PlaylistBuilder("Audio18978", "Audio18978/playlist_6").addTracks(
                new String[] {"Audio18978_1.wav", "Audio18978_2.wav", "http://localhost:8000/broken.mp3"},
                new String[] {"One", "Two", "Broken"}, new String[0], new String[] {"asset", "asset", "remote"}).build();
        service.setPlaylist(playlist);
    }

    /**
     * Sends action with the given track index and startId 1. The tests below pass -1 to resume the
     * paused track, or to start at track 0 when nothing has played yet.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playPauseResumeAndStopAreBroadcastInOrder() {
        send(service.getPlayAction(), 1);
        // A fresh play broadcasts the track change, then the text change, then Preparing, and only
        // after the looper has run, Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
        assertEquals("Two", service.getNowPlayingText());
        // The value 1000 comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());
        assertTrue(AudioItem.areSameTracks(playlist.getItem(1), service.getCurrentItem()));
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // Index -1 resumes the paused track instead of choosing another one, so the current index
        // stays 1.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        service.seekTo(500);
        ShadowLooper.idleMainLooper();
        // The position broadcast arrives only after the looper has idled, so it is the last event
        // recorded.
        assertEquals("POSITION_CHANGED", events.get(events.size() - 1));
        assertEquals(500, service.getCurrentPosition());
        send(service.getStopAction(), 0);
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 1));
        // After a stop the service reports position -1 rather than 0.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheModes() {
        // With no current track, index -1 starts at track 0.
        send(service.getPlayAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling for 1100 ms runs past the one-second end of the track; in ONE_TRACK mode the
        // completion replays the same index.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the next completion moves on to index 1.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        // The shuffle mode is set and shuffle() is called before Next, so Next follows the
        // shuffled order; the test only checks that the index left 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getNextAction(), 0);
        assertTrue(playlist.getCurrentIndex() != 1);
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        // Preparing the third track throws the IOException registered in setUp, and the error
        // message names the track by its title.
        send(service.getPlayAction(), 2);
        assertEquals("ERROR:Unable to play Broken", events.get(events.size() - 1));
        assertTrue(service.isStopped());
        // With no playlist, play reports an error broadcast instead of throwing.
        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        assertEquals("ERROR:The playlist is not available", events.get(events.size() - 1));
    }

    @Test
    public void downloadAndPlayLoadsTheSavedPlaylistFirst() throws Exception {
        // Saves the playlist as JSON so that the manager can load it back once the service asks
        // for it.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio18978_playlist.json");
        service.setPlaylist(null);
        // The load intent is wrapped in a PendingIntent. Because the service has no playlist, it
        // uses this intent and the manager prefix to obtain the playlist before it plays track 1.
        PendingIntent load = PendingIntent.getService(context, NotificationIds.nextId(),
                Audio18978_PlaylistManager.createLoadIntent(context, "Audio18978_playlist.json"), 0);
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio18978")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio18978_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load), 0, 1);
        // The shadow application records the start of the playlist manager instead of running it,
        // so the test fetches that intent and runs it by hand.
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(Audio18978_PlaylistManager.class.getName(), sent.getComponent().getClassName());
        Audio18978_PlaylistManager manager = Robolectric.buildIntentService(Audio18978_PlaylistManager.class).create().get();
        // onHandleIntent is called through reflection on the test thread, which loads the saved
        // file and hands the playlist back to the service, which then starts track 1.
        Method handle = Audio18978_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, sent);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(playlist.isEqualTo(service.getPlaylist()));
    }

    @Test
    public void setRingtoneServiceSetsEachSoundTypeAndReportsFailure() {
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // LocalBroadcastManager rejects an intent whose categories are not all in the filter, so
        // the filter includes DEFAULT so that replies carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            // Each sound type starts unset in Robolectric's settings, so a non-null value
            // afterwards proves the service set it.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, type));
            runRingtoneService(playlist.getItem(0), type);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, type));
        }
        // An asset that does not exist makes the service broadcast ERROR, and it comes last in the
        // expected list.
        runRingtoneService(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), replies);
    }

    /**
     * Creates the intent service but runs onHandleIntent synchronously on the test thread, then
     * idles the main looper so that the reply broadcast reaches the receiver before the next
     * assertion.
     */
    private void runRingtoneService(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.folder).putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        SetRingtoneService ringtoneService = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        ringtoneService.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
