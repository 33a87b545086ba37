/*
 * Handles the same play and stop notification broadcasts as the streaming receiver, but for
 * podcasts. Each press is forwarded to PodcastService as a foreground start and logged twice. It
 * acts only while BrandedApplication holds a selected podcast, and both analytics calls read that
 * podcast again.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kickfm979.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is dropped. No command is sent and
                // nothing is logged, because both events need the podcast.
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent svc = new Intent(context, PodcastService.class);
                    svc.setAction("com.quarotor.kickfm979.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, svc);
                    // Each press sends two events. The first is a generic podcast event with null
                    // as its third argument. The second is a player event, AUDIO_PAUSE here or
                    // AUDIO_PLAYBACK below, tagged with the "lock screen" source.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.kickfm979.BROADCAST_PLAYER_PLAY")) {
                if(BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent svc = new Intent(context, PodcastService.class);
                    svc.setAction("com.quarotor.kickfm979.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, svc);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
