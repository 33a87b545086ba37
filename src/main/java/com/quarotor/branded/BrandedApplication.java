/*
 * Holds app-wide playback state in the single Application instance, which other code reaches
 * through the static getContext. The state is the shared media session, the current player type,
 * separate playing flags for the live stream and for podcasts, and the URL of the selected
 * podcast. The player services write these flags as they start and stop, and getSelectedPodcast
 * looks the stored URL up in Realm on each call.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The app's state: the one media session that AndroidAutoService shares, and which player is
 * current and playing, as StreamService and PodcastService keep it.
 */
public class BrandedApplication extends Application {
    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Set in onCreate, so getContext returns null until the Application has been created.
     */
    private static BrandedApplication context;
    private MediaSessionCompat mSession;
    private PlayerType currentPlayer;
    private boolean playing;
    /**
     * Kept apart from playing; the podcast notification and the podcast player's prepared callback
     * read only this flag.
     */
    private boolean podcastPlaying;
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The podcast whose podcastURL was selected, or null when none matches. */
    public Podcast getSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        // Queries again on every call, so a URL set since the last call takes effect; if several
        // records match, the first one found is returned.
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }
}
