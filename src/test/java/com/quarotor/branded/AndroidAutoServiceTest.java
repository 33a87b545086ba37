/*
 * Robolectric tests of the Android Auto browse tree and session callbacks in the single-station
 * build, driven through the Car harness. Each test stores two playlists of one podcast each and
 * connects a fresh browser. nextCommand drains the started-service queue and runs each command, so
 * the session's playback state can be read back afterwards. Analytics events are read from the
 * log, and car mode is switched on through the shadow UI mode manager.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The single-station build as a car sees it: Listen Live and the podcasts. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    private Car car;

    @Before
    public void connect() {
        // Talk is stored before Arts, so the expected arts-then-talk order checks sorting by
        // title, not insertion order.
        Car.store(new PodcastPlaylist("talk", "Talk"), new PodcastPlaylist("arts", "Arts"),
                new Podcast("t1", "City talk", "http://127.0.0.1:8000/t1.mp3", "talk"),
                new Podcast("a1", "Galleries", "http://127.0.0.1:8000/a1.mp3", "arts"));
        car = new Car();
    }

    @Test
    public void rootOffersListenLiveAndPodcastsOnlyWithPlaylists() {
        List<MediaItem> root = car.children("rootMediaId");
        assertEquals(List.of("listenLiveMediaId", "podcastsMediaId"), Car.ids(root));
        assertTrue(root.get(0).isPlayable() && root.get(1).isBrowsable());
        // Emptying Realm removes every playlist, and the expected root then has no podcasts
        // folder.
        Car.store();
        assertEquals(List.of("listenLiveMediaId"), Car.ids(car.children("rootMediaId")));
    }

    @Test
    public void podcastsListPlaylistsByTitleAndAPlaylistItsPodcasts() {
        List<MediaItem> playlists = car.children("podcastsMediaId");
        assertEquals(List.of("arts", "talk"), Car.ids(playlists));
        assertTrue(playlists.get(0).isBrowsable());
        List<MediaItem> podcasts = car.children("talk");
        assertEquals(List.of("t1"), Car.ids(podcasts));
        assertTrue(podcasts.get(0).isPlayable());
    }

    @Test
    public void playFromMediaIdPlaysListenLiveOrAPodcastAndTheCarSeesIt() {
        // An unknown media id must start no service.
        car.controls().onPlayFromMediaId("unknown", null);
        assertNull(car.nextCommand());
        car.controls().onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals("StreamService ACTION_PLAYER_PLAY", car.nextCommand());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        // Listen Live exposes no custom actions, while a podcast exposes both 30-second jumps.
        assertEquals(List.of(), customActions());
        car.controls().onPlayFromMediaId("t1", null);
        assertEquals("PodcastService ACTION_PLAYER_PLAY_REMOTE", car.nextCommand());
        // Playing by media id must also make that episode the application's selection, which is
        // looked up here through its URL.
        assertEquals("t1", car.app.getSelectedPodcast().getPodcastId());
        assertEquals(List.of("jumpBack30", "jumpForward30"), customActions());
        car.controls().onStop();
        assertEquals("PodcastService ACTION_PLAYER_STOP", car.nextCommand());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state().getState());
        assertEquals(List.of("jumpBack30", "jumpForward30"), customActions());
    }

    @Test
    public void playAndPauseReachTheCurrentPlayerAndAreTrackedOnlyInCarMode() {
        car.controls().onPlay();
        assertEquals("StreamService ACTION_PLAYER_PLAY", car.nextCommand());
        car.controls().onPause();
        assertEquals("StreamService ACTION_PLAYER_STOP", car.nextCommand());
        // With the stream already stopped, a second pause must send nothing.
        car.controls().onPause();
        assertNull(car.nextCommand());
        // Outside car mode, none of these calls may log an analytics event.
        assertEquals(List.of(), Car.events());

        shadowOf(car.app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        car.controls().onPlayFromMediaId("t1", null);
        // Drains the remote-play command so the next assertion sees the pause.
        car.nextCommand();
        car.controls().onPause();
        assertEquals("PodcastService ACTION_PLAYER_STOP", car.nextCommand());
        // A search with any query resumes the current podcast player with a plain play command.
        car.controls().onPlayFromSearch("anything", null);
        assertEquals("PodcastService ACTION_PLAYER_PLAY", car.nextCommand());
        // Three events carry the android auto source, one for each call made after switching to
        // car mode.
        assertEquals(3, Car.events().stream().filter(event -> event.contains("source=android auto")).count());
    }

    @Test
    public void jumpActionsGoToThePodcastPlayer() {
        car.controls().onCustomAction("jumpBack30", null);
        assertEquals("PodcastService ACTION_PLAYER_BACKWARD", car.nextCommand());
        car.controls().onCustomAction("jumpForward30", null);
        assertEquals("PodcastService ACTION_PLAYER_FORWARD", car.nextCommand());
        // Unknown custom actions must be ignored.
        car.controls().onCustomAction("other", null);
        assertNull(car.nextCommand());
    }

    @Test
    public void mediaKeysToggleOrSetThePlayer() {
        // PLAY_PAUSE toggles the stopped stream to play, and the handler reports the key as
        // consumed.
        assertTrue(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("StreamService ACTION_PLAYER_PLAY", car.nextCommand());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("StreamService ACTION_PLAYER_STOP", car.nextCommand());
        // Both toggles are tracked with the lock screen source, even outside car mode.
        assertEquals(2, Car.events().stream().filter(event -> event.contains("source=lock screen")).count());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("StreamService ACTION_PLAYER_PLAY", car.nextCommand());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals("StreamService ACTION_PLAYER_STOP", car.nextCommand());
        // STOP with the stream already stopped is expected to send nothing.
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(car.nextCommand());
        car.controls().onPlayFromMediaId("t1", null);
        car.nextCommand();
        // Once a podcast has been played, the toggle goes to the podcast player instead of the
        // stream.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("PodcastService ACTION_PLAYER_STOP", car.nextCommand());
        // Unhandled keys and key-up events return false and send nothing.
        assertFalse(press(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertFalse(car.controls().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY))));
        assertNull(car.nextCommand());
    }

    @Test
    public void mediaButtonReceiverEndsAnOrderedBroadcastThatCarriesAKey() {
        List<Intent> later = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // A negative priority makes this receiver run after default-priority receivers in the
        // ordered broadcast.
        filter.setPriority(-1);
        car.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // Without a key event, the broadcast still reaches the later receiver.
        car.app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        Car.idle();
        assertEquals(1, later.size());
        car.app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), null);
        Car.idle();
        // With a key event the count stays at one, so the broadcast ended before the later
        // receiver, and no service was started.
        assertEquals(1, later.size());
        assertNull(car.nextCommand());
    }

    /**
     * Sends a key-down media button intent straight to the session callback and returns whether it
     * was handled.
     */
    private boolean press(int keyCode) {
        return car.controls().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private PlaybackStateCompat state() {
        return car.app.getmSession().getController().getPlaybackState();
    }

    /**
     * Names of the session's current custom actions, in the order the playback state lists them.
     */
    private List<String> customActions() {
        return state().getCustomActions().stream().map(PlaybackStateCompat.CustomAction::getAction).collect(Collectors.toList());
    }
}
