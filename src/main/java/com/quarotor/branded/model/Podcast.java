/*
 * Realm model of a podcast episode, linked to its playlist by playlistId, which the Android Auto
 * episode list filters on; podcastId is the episode's playable media id.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/** One podcast episode of a playlist; podcastURL is the episode's audio. */
public class Podcast extends RealmObject {
    private String podcastId;
    private String title;
    private String podcastURL;
    /**
     * Has no getter; it is read only through Realm queries on the field name.
     */
    private String playlistId;

    public Podcast(String podcastId, String title, String podcastURL, String playlistId) {
        this.podcastId = podcastId;
        this.title = title;
        this.podcastURL = podcastURL;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }
}
