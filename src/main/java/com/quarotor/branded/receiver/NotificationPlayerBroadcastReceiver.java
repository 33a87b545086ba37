/*
 * Turns the play and stop broadcasts from the player notification into play and stop commands for
 * StreamService, started as a foreground service, and logs each press as a streaming player event
 * from the "lock screen" source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    public NotificationPlayerBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null && intent != null) {
            // Only these two actions are handled; any other action does nothing. In both branches
            // the service start comes before the analytics call, so if the start throws, nothing
            // is logged.
            if (intent.getAction().equals("com.quarotor.kickfm979.BROADCAST_PLAYER_STOP")) {
                Intent svc = new Intent(context, StreamService.class);
                svc.setAction("com.quarotor.kickfm979.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context,svc);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.kickfm979.BROADCAST_PLAYER_PLAY")) {
                Intent svc = new Intent(context, StreamService.class);
                svc.setAction("com.quarotor.kickfm979.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context,svc);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
