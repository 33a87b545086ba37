/*
 * Plays podcast episodes for the podcast selected in the application, driven by action intents.
 * Play resumes the loaded player or loads the selection, remote play always reloads, stop pauses,
 * and forward and backward seek by 30 seconds. The application's flags record that podcasts are
 * current and whether they should play, and the asynchronous prepared callback reads that flag.
 * After every command the foreground notification is redrawn.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;

import java.io.IOException;
import java.util.List;

/**
 * Plays the selected podcast: from its start, or resumed where it was paused, jumping 30 s either
 * way. Its foreground notification is the lock screen's play / stop button.
 */
public class PodcastService extends Service {
    private static final int JUMP_MILLISECONDS = 30000;
    private MediaPlayer player;
    /**
     * False from each load until the new player is prepared; start and seek are skipped in the
     * meantime, since MediaPlayer rejects them in that state.
     */
    private boolean prepared;

    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm, List<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(playlist.getPlaylistId()).setTitle(playlist.getTitle())
                    .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts)).build(), MediaItem.FLAG_BROWSABLE));
        }
        // Closes the Realm the caller passed in, so the caller must not use it after this call.
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm, String parentMediaId, List<MediaItem> mediaItems, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentMediaId).findAll()) {
            mediaItems.add(new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(podcast.getPodcastId()).setTitle(podcast.getTitle()).build(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication app = BrandedApplication.getContext();
        Podcast podcast = app.getSelectedPodcast();
        // String.valueOf turns a null action into the text null, which matches no case, so the
        // switch does not throw on it.
        switch (String.valueOf(intent.getAction())) {
            case "com.quarotor.kickfm979.ACTION_PLAYER_PLAY":
                if (player != null) {
                    app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
                    app.setPodcastPlaying(true);
                    // Before preparation ends, setting the flag is enough, because the prepared
                    // listener starts playback when it sees the flag.
                    if (prepared) player.start();
                    break;
                }
                // Nothing is loaded yet: play the selected podcast from its start.
            case "com.quarotor.kickfm979.ACTION_PLAYER_PLAY_REMOTE":
                // Remote play reloads even when the same episode is already loaded, so playback
                // starts again from zero.
                load(podcast);
                break;
            case "com.quarotor.kickfm979.ACTION_PLAYER_STOP":
                app.setPodcastPlaying(false);
                // The flag is cleared even while preparing, so the prepared listener will not
                // start playback.
                if (player != null && player.isPlaying()) player.pause();
                break;
            case "com.quarotor.kickfm979.ACTION_PLAYER_FORWARD":
                jump(JUMP_MILLISECONDS);
                break;
            case "com.quarotor.kickfm979.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MILLISECONDS);
                break;
        }
        // Notification id 2 keeps the podcast notification apart from the stream's id 1; with no
        // selection, the app name is used as the title.
        StreamService.showPlayerNotification(this, 2, NotificationPodcastPlayerBroadcastReceiver.class, app.isPodcastPlaying(),
                podcast == null ? getString(R.string.app_name) : podcast.getTitle());
        return START_NOT_STICKY;
    }

    // Plays the podcast from its start once it is prepared, unless it is paused before then.
    private void load(Podcast podcast) {
        if (podcast == null) return;
        if (player != null) player.release();
        prepared = false;
        player = new MediaPlayer();
        try {
            player.setDataSource(podcast.getPodcastURL());
        } catch (IOException e) {
            Log.e("PodcastService", "Cannot play " + podcast.getPodcastURL(), e);
            // Dropping the player means the next play loads again instead of resuming a player
            // with no source.
            player = null;
            return;
        }
        player.setOnPreparedListener(mediaPlayer -> {
            prepared = true;
            if (BrandedApplication.getContext().isPodcastPlaying()) mediaPlayer.start();
        });
        player.prepareAsync();
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setPodcastPlaying(true);
    }

    private void jump(int milliseconds) {
        // Clamps the target to between 0 and the duration: at 10 s, backward gives max(0, -20 000)
        // = 0; at 9:50 of a 600 000 ms episode, forward gives min(600 000, 620 000) = 600 000.
        if (prepared) player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + milliseconds)));
    }
}
