/*
 * Sends analytics events through one lazily created FirebaseAnalytics wrapper. Streaming-player
 * events carry action and source, and podcast events carry action and label. Podcast-player events
 * are named after the enum constant in lower case. Both podcast kinds also add the podcast's id
 * and title.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/** Reports player events to Firebase Analytics, one event each with its values as parameters. */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized Analytics getInstance(Context context) {
        // Keeps the application context rather than the caller's, so a singleton that lives as
        // long as the process does not hold an activity.
        if (instance == null) instance = new Analytics(context.getApplicationContext());
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // AUDIO_PLAYBACK becomes the event name audio_playback, and AUDIO_PAUSE becomes
        // audio_pause.
        firebaseAnalytics.logEvent(event.name().toLowerCase(), params);
    }

    /**
     * Shared by both podcast events, so they report the same two keys.
     */
    private static Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        return params;
    }
}
