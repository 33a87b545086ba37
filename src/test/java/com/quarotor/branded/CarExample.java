/*
 * Prints the Android Auto browse tree and the commands that two plays send, for reading rather
 * than asserting.
 */
package com.quarotor.branded;

import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android Auto's part, run by README's start command: browses the tree and plays as a car does. */
@RunWith(RobolectricTestRunner.class)
public class CarExample {
    @Test
    public void browseAndPlay() {
        // Two playlists holding two episodes and one episode make the podcasts branch two levels
        // deep below its folder.
        Car.store(new PodcastPlaylist("news", "Morning News"), new PodcastPlaylist("talk", "Afternoon Talk"),
                new Podcast("n1", "Monday news", "http://127.0.0.1:8000/n1.mp3", "news"),
                new Podcast("n2", "Tuesday news", "http://127.0.0.1:8000/n2.mp3", "news"),
                new Podcast("t1", "City talk", "http://127.0.0.1:8000/t1.mp3", "talk"));
        Car car = new Car();
        print(car, "rootMediaId", "");
        car.controls().onPlayFromMediaId("t1", null);
        // nextCommand runs the command and returns its label; the test file expects PodcastService
        // ACTION_PLAYER_PLAY_REMOTE for a podcast id.
        System.out.println("play t1 -> " + car.nextCommand());
        car.controls().onPlayFromMediaId("listenLiveMediaId", null);
        System.out.println("play listenLiveMediaId -> " + car.nextCommand());
    }

    /**
     * Depth-first walk: each browsable item is followed by its children, indented four more
     * spaces, while playable items are printed only.
     */
    private static void print(Car car, String parentId, String indent) {
        for (MediaItem item : car.children(parentId)) {
            System.out.println(indent + item.getMediaId() + "  " + item.getDescription().getTitle() + "  " + (item.isPlayable() ? "playable" : "browsable"));
            if (item.isBrowsable()) print(car, item.getMediaId(), indent + "    ");
        }
    }
}
