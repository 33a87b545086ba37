package com.quarotor.branded.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/** The station directory of the station build: its Android Auto folders and the chosen stream. */
public class StationManager {
    private static final String STREAM_URL = "streamUrl";

    public static void generateAndroidAutoMarketItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        generateAndroidAutoFolderItems(result, mediaItems, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        generateAndroidAutoFolderItems(result, mediaItems, Station::getGenre);
    }

    // One browsable folder per distinct value, A-Z; its media id is the value itself.
    private static void generateAndroidAutoFolderItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems, Function<Station, String> folder) {
        Realm realm = Realm.getDefaultInstance();
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Station station : realm.where(Station.class).findAll()) {
            names.add(folder.apply(station));
        }
        realm.close();
        for (String name : names) {
            mediaItems.add(new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(name).setTitle(name).build(), MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
    }

    // The favourites, or the stations of a market or genre; each plays by its stream URL.
    public static void generateAndroidAutoStationItems(Result<List<MediaItem>> result, Realm realm, String parentMediaId, List<MediaItem> mediaItems, Context context) {
        boolean favorites = parentMediaId.equals(AndroidAutoService.FAVORITES_MEDIA_ID);
        for (Station station : realm.where(Station.class).findAll()) {
            if (favorites ? station.isFavorite() : parentMediaId.equals(station.getMarket()) || parentMediaId.equals(station.getGenre())) {
                mediaItems.add(new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(station.getStreamUrl()).setTitle(station.getName()).build(), MediaItem.FLAG_PLAYABLE));
            }
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void saveStreamUrl(String streamUrl) {
        preferences().edit().putString(STREAM_URL, streamUrl).apply();
    }

    /** The stream that StreamService plays in the station build: the saved one, else this station's. */
    public static String getStreamUrl() {
        return preferences().getString(STREAM_URL, BrandedApplication.getContext().getString(R.string.stream_url));
    }

    private static SharedPreferences preferences() {
        return BrandedApplication.getContext().getSharedPreferences("stations", Context.MODE_PRIVATE);
    }
}
