/*
 * Drives the live stream service and the podcast service under Robolectric. Each is started with a
 * foreground-service intent, then car.nextCommand() runs before the test reads the service's
 * private MediaPlayer by reflection to check its source, play state and position. Every test here
 * uses one shared Car fixture. Its tap() presses a service's lock-screen button, nextCommand()
 * gives the next command as a "Service ACTION" string or null, and Car.events() gives the logged
 * analytics events as "name Bundle[...]" strings in order.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The live stream and the podcast player, with their lock-screen buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    private final Car car = new Car();

    @Test
    public void theStreamPlaysAndTheLockScreenButtonStopsAndRestartsIt() throws Exception {
        // The service is looked up from the fixture only after nextCommand() has handled this
        // start, so the player field is read once the play command has reached it.
        ContextCompat.startForegroundService(car.app, new Intent(car.app, StreamService.class).setAction("com.quarotor.kickfm979.ACTION_PLAYER_PLAY"));
        car.nextCommand();
        StreamService service = car.service(StreamService.class);
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        // The stream plays the URL held in the stream_url string resource, compared through the
        // shadow player's recorded data source.
        assertEquals(DataSource.toDataSource(car.app.getString(R.string.stream_url)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && car.app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, car.app.getCurrentPlayer());

        // The same button toggles: pressed while playing it sends STOP, and pressed again while
        // stopped it sends PLAY, each logging one streaming_player event whose action is pause or
        // play.
        car.tap(service);
        assertEquals("StreamService ACTION_PLAYER_STOP", car.nextCommand());
        assertFalse(player.isPlaying() || car.app.isPlaying());
        car.tap(service);
        assertEquals("StreamService ACTION_PLAYER_PLAY", car.nextCommand());
        assertTrue(car.app.isPlaying());
        assertEquals(List.of("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), Car.events());
    }

    @Test
    public void playsPausesResumesAndJumpsWithinTheEpisode() {
        // The selected URL matches the stored podcast's URL, which is how PLAY_REMOTE finds the
        // episode to load.
        Car.store(new Podcast("t1", "City talk", "http://127.0.0.1:8000/t1.mp3", "talk"));
        car.app.setSelectedPodcastURL("http://127.0.0.1:8000/t1.mp3");
        command("PLAY_REMOTE");
        MediaPlayer player = ReflectionHelpers.getField(car.service(PodcastService.class), "player");
        assertTrue(player.isPlaying() && car.app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, car.app.getCurrentPlayer());
        // Advancing the looper clock 40 s puts the shadow player at 40 000 ms, so BACKWARD lands
        // at 10 000 (a 30 s jump) and a second BACKWARD stops at 0 rather than going to -20 000.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        command("BACKWARD");
        assertEquals(10_000, player.getCurrentPosition());
        command("BACKWARD");
        assertEquals(0, player.getCurrentPosition());
        command("STOP");
        assertFalse(player.isPlaying() || car.app.isPodcastPlaying());
        // FORWARD works while stopped: 0 + 30 000 = 30 000 without starting playback, and PLAY
        // then resumes from there.
        command("FORWARD");
        assertEquals(30_000, player.getCurrentPosition());
        command("PLAY");
        assertTrue(player.isPlaying() && car.app.isPodcastPlaying());
        ShadowLooper.idleMainLooper(560, TimeUnit.SECONDS);
        // After 560 s more the position is 590 000, and FORWARD gives 600 000 rather than 620 000,
        // so the jump is capped at that point.
        command("FORWARD");
        assertEquals(600_000, player.getCurrentPosition());
        // The player field is read again after PLAY_REMOTE because the episode is loaded afresh,
        // and it starts at 0.
        command("PLAY_REMOTE");
        assertEquals(0, ReflectionHelpers.<MediaPlayer>getField(car.service(PodcastService.class), "player").getCurrentPosition());
    }

    @Test
    public void lockScreenButtonCommandsTheSelectedPodcastAndLogsTwoEvents() throws Exception {
        Car.store(new Podcast("t1", "City talk", "http://127.0.0.1:8000/t1.mp3", "talk"));
        // With a podcast stored but no URL selected, the lock-screen broadcast starts no command
        // and logs no event.
        car.app.sendBroadcast(new Intent("com.quarotor.kickfm979.BROADCAST_PLAYER_PLAY").setClass(car.app, NotificationPodcastPlayerBroadcastReceiver.class));
        Car.idle();
        assertNull(car.nextCommand());
        assertEquals(List.of(), Car.events());

        car.app.setSelectedPodcastURL("http://127.0.0.1:8000/t1.mp3");
        command("PLAY");
        car.tap(car.service(PodcastService.class));
        assertEquals("PodcastService ACTION_PLAYER_STOP", car.nextCommand());
        car.tap(car.service(PodcastService.class));
        assertEquals("PodcastService ACTION_PLAYER_PLAY", car.nextCommand());
        // Each tap logs two events, a general "podcast" one followed by the specific audio_pause
        // or audio_playback, and all of them carry the selected podcast's id.
        assertEquals(List.of("podcast", "audio_pause", "podcast", "audio_playback"),
                Car.events().stream().map(event -> event.split(" ")[0]).collect(Collectors.toList()));
        assertTrue(Car.events().stream().allMatch(event -> event.contains("podcast_id=t1")));
        assertEquals("audio_pause Bundle[{podcast_title=City talk, source=lock screen, podcast_id=t1}]", Car.events().get(1));
    }

    /**
     * Builds the action from the shared prefix and waits for the command, so every call leaves the
     * podcast service with the action already handled.
     */
    private void command(String action) {
        ContextCompat.startForegroundService(car.app, new Intent(car.app, PodcastService.class).setAction("com.quarotor.kickfm979.ACTION_PLAYER_" + action));
        car.nextCommand();
    }
}
