/*
 * Realm model of one directory station. The Android Auto folders group stations by market and by
 * genre, and favorite selects the favourites list. streamUrl doubles as the playable media id.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/** A station of the directory (station build), listed by market and by genre. */
public class Station extends RealmObject {
    private String name;
    private String streamUrl;
    private String market;
    private String genre;
    private boolean favorite;

    public Station(String name, String streamUrl, String market, String genre, boolean favorite) {
        this.name = name;
        this.streamUrl = streamUrl;
        this.market = market;
        this.genre = genre;
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
