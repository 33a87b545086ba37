/*
 * Plays the live stream in response to play and stop action intents; play always tears down any
 * current player before building a new one. The address comes from the saved station in the
 * station-directory build, otherwise from a string resource. The application's playing flag holds
 * the state, and the foreground notification reflects it after every command. PodcastService
 * shares showPlayerNotification, passing its own id and receiver.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream: the saved station's in the station build, else this station's. Its
 * foreground notification is the lock screen's play / stop button.
 */
public class StreamService extends Service {
    private static final String CHANNEL_ID = "player";
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Comparing against the constant first means a null action matches no branch instead of
        // throwing.
        if ("com.quarotor.kickfm979.ACTION_PLAYER_PLAY".equals(intent.getAction())) {
            play();
        } else if ("com.quarotor.kickfm979.ACTION_PLAYER_STOP".equals(intent.getAction())) {
            stop();
        }
        showPlayerNotification(this, 1, NotificationPlayerBroadcastReceiver.class, BrandedApplication.getContext().isPlaying(), getString(R.string.app_name));
        return START_NOT_STICKY;
    }

    private void play() {
        // Stopping first means a second play restarts the stream rather than leaving two players
        // running.
        stop();
        String url = Utility.isRadiopup() ? StationManager.getStreamUrl() : getString(R.string.stream_url);
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            Log.e("StreamService", "Cannot play " + url, e);
            // Returns before the flags are set, so the playing flag stays false from the earlier
            // stop and the notification keeps offering Play.
            return;
        }
        // Playback starts as soon as preparation completes, with no flag checked, because stop
        // releases the player instead of waiting for it.
        player.setOnPreparedListener(MediaPlayer::start);
        player.prepareAsync();
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        BrandedApplication.getContext().setPlaying(true);
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        BrandedApplication.getContext().setPlaying(false);
    }

    /** The player's notification: one button that broadcasts stop while playing, else play, to the receiver. */
    static void showPlayerNotification(Service service, int id, Class<?> receiver, boolean playing, CharSequence title) {
        // Creating a channel that already exists leaves it in place, so this can run on every
        // command.
        NotificationManagerCompat.from(service).createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW).setName(service.getString(R.string.app_name)).build());
        // setClass makes the intent explicit, so it is delivered only to the given receiver.
        Intent button = new Intent(playing ? "com.quarotor.kickfm979.BROADCAST_PLAYER_STOP" : "com.quarotor.kickfm979.BROADCAST_PLAYER_PLAY").setClass(service, receiver);
        service.startForeground(id, new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .addAction(0, playing ? "Stop" : "Play", PendingIntent.getBroadcast(service, 0, button, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
