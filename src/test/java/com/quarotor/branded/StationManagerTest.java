/*
 * Checks the media browse tree a car client walks. Setup turns on the radiopup metadata flag in
 * the package info and stores three stations before creating the Car fixture. The tests then list
 * the root, market, genre and favorites folders by media id, and play a station through the
 * session controls.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.StreamService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The station build as a car sees it: the station directory. */
@RunWith(RobolectricTestRunner.class)
public class StationManagerTest {
    private Car car;

    @Before
    public void connect() {
        // Both the flag and the stored stations are in place before new Car(), the last setup
        // step, so the fixture is built against them.
        shadowOf(BrandedApplication.getContext().getPackageManager()).getInternalMutablePackageInfo("com.quarotor.branded")
                .applicationInfo.metaData.putBoolean("radiopup", true);
        // Boston holds two Rock stations and Austin one Jazz station; the last argument marks Jazz
        // Two and Rock Three, the two that make up the favorites folder.
        Car.store(new Station("Rock One", "http://127.0.0.1:8000/rock1", "Boston", "Rock", false),
                new Station("Jazz Two", "http://127.0.0.1:8000/jazz2", "Austin", "Jazz", true),
                new Station("Rock Three", "http://127.0.0.1:8000/rock3", "Boston", "Rock", true));
        car = new Car();
    }

    @Test
    public void rootOffersTheThreeFolders() {
        List<MediaItem> root = car.children("rootMediaId");
        assertEquals(List.of("marketsMediaId", "genresMediaId", "favoritesMediaId"), Car.ids(root));
        assertTrue(root.stream().allMatch(MediaItem::isBrowsable));
    }

    @Test
    public void marketsAndGenresAreListedOnceEachFromAToZ() {
        // Boston appears on two stations but is listed once, and Austin sorts before it; genres
        // are collapsed and sorted the same way.
        assertEquals(List.of("Austin", "Boston"), Car.ids(car.children("marketsMediaId")));
        assertEquals(List.of("Jazz", "Rock"), Car.ids(car.children("genresMediaId")));
    }

    @Test
    public void aMarketAGenreAndTheFavoritesListTheirStations() {
        // A market name serves directly as a folder's media id; its stations are playable items
        // whose ids are their stream URLs, in stored order.
        List<MediaItem> boston = car.children("Boston");
        assertEquals(List.of("http://127.0.0.1:8000/rock1", "http://127.0.0.1:8000/rock3"), Car.ids(boston));
        assertEquals("Rock One", boston.get(0).getDescription().getTitle());
        assertTrue(boston.get(0).isPlayable());
        assertEquals(List.of("http://127.0.0.1:8000/jazz2"), Car.ids(car.children("Jazz")));
        assertEquals(List.of("http://127.0.0.1:8000/jazz2", "http://127.0.0.1:8000/rock3"), Car.ids(car.children("favoritesMediaId")));
    }

    @Test
    public void playingAStationStreamsItsSavedUrl() {
        // The media id is the stream URL itself; playing it stores the URL in StationManager and
        // starts StreamService with that URL as the player's source.
        car.controls().onPlayFromMediaId("http://127.0.0.1:8000/jazz2", null);
        assertEquals("StreamService ACTION_PLAYER_PLAY", car.nextCommand());
        assertEquals("http://127.0.0.1:8000/jazz2", StationManager.getStreamUrl());
        MediaPlayer player = ReflectionHelpers.getField(car.service(StreamService.class), "player");
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/jazz2"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }
}
