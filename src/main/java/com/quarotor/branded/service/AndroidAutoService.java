/*
 * A media browser service for car head units. It sets up one media session, reusing a session
 * stored on BrandedApplication if there is one. It answers browse requests with one of two trees,
 * chosen by Utility.isRadiopup(). Transport commands, custom jumps and media keys become
 * foreground start intents for StreamService or PodcastService. The play and stop helpers read and
 * write BrandedApplication's current player, playing flags and selected podcast, then publish a
 * matching PlaybackStateCompat on the session. Every path that calls toggleMediaPlaybackState uses
 * mSession, so setupMediaSession must run first, which onCreate does.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    //Root media id - used for setting up android auto media
    private static final String ROOT_MEDIA_ID = "rootMediaId";

    //Media Ids specific to each player
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    /**
     * The same constants are both published as custom actions in toggleMediaPlaybackState and
     * matched in onCustomAction, so renaming one changes both ends together.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";



    //Token for android auto media controlling
    private MediaSessionCompat.Token mSessionToken;
    //Media session for android auto callback
    protected MediaSessionCompat mSession;
    //Media controller for android auto callback
    protected MediaControllerCompat mController;

    /**
     * setupMediaSession runs before any browse or session callback can arrive, because those
     * callbacks use mSession and the session token.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    @Override
    public void onDestroy() {
        // The callback is cleared first, so no transport command can reach the service while it is
        // being torn down. The session object stays stored on BrandedApplication.
        mSession.setCallback(null);
        mSession.setActive(false);
        super.onDestroy();
    }

    /**
     * If BrandedApplication already holds a session, this service adopts it, so everything holding
     * that reference shares one session. Otherwise a new session is created and stored there for
     * later use.
     */
    private void setupMediaSession() {
        // Start a new MediaSession
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(mediaButtonReceiver);
        // Media button presses routed through this pending intent arrive as broadcasts to
        // MediaButtonIntentReceiver. From Android 12 a mutability flag is required.
        // FLAG_UPDATE_CURRENT refreshes any existing pending intent with request code 0.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if(BrandedApplication.getContext().getmSession() == null){
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        }else{
            mSession = BrandedApplication.getContext().getmSession();
        }
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        // These flags ask the session to deliver media button and transport control events, which
        // then reach mMediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setMediaButtonReceiver(mediaPendingIntent);
        mSession.setActive(true);
        // Set the session's token so that client activities can communicate with it.
        mSessionToken = mSession.getSessionToken();
        // Publishing the token lets connecting browser clients control this session. The base
        // class accepts this only once per service instance, which fits because onCreate calls it
        // once.
        setSessionToken(mSessionToken);
        // The callback is attached last, after the session is active and its token is published.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Each handler forwards the command to the play, resume or stop helpers. Analytics are logged
     * only when Utility.isCarUiMode reports car mode; otherwise the command still runs but nothing
     * is logged.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // resumeAndroidAuto picks the target service from the current player, not from any
            // media id.
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)){
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)){
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // Stop is handled exactly like pause, including the "pause" analytics label.
            stopAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)){
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // playAndroidAuto decides, from the build type and the id, whether this is a stream,
            // the live feed or a podcast.
            playAndroidAuto(mediaId);
            if(Utility.isCarUiMode(AndroidAutoService.this)){
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The query text is ignored, so a voice search just resumes whichever player is
            // current.
            resumeAndroidAuto();
            if(Utility.isCarUiMode(AndroidAutoService.this)){
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Both jumps always go to PodcastService, whatever the current player is. Any id other
            // than the two custom actions does nothing. A failed start is caught and printed, so
            // the callback returns normally.
            if(action.equals(CUSTOM_ACTION_JUMP_BACKWARD)){
                Intent svc = new Intent(AndroidAutoService.this, PodcastService.class);
                svc.setAction("com.quarotor.kickfm979.ACTION_PLAYER_BACKWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, svc);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)){
                Intent svc = new Intent(AndroidAutoService.this, PodcastService.class);
                svc.setAction("com.quarotor.kickfm979.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, svc);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // This returns false, reporting the event as unhandled, when the session is missing or
            // the intent is not a media button intent.
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {

                KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down acts. The matching key-up falls through to the final false, so one
                // physical press toggles once, not twice.
                if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
                    final int keyCode = ke.getKeyCode();


                    // Handle key press.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // Pauses while either player plays. These presses are logged as
                        // "lock screen" rather than "android auto".
                        if (BrandedApplication.getContext().isPlaying() || BrandedApplication.getContext().isPodcastPlaying()) {
                            // Example: if a podcast is playing, isPodcastPlaying is true, so this
                            // branch stops it. If neither player is playing, the other branch
                            // resumes the current one.
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        // Returning true marks the key as consumed, so the session does not handle
                        // it any further.
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        // The dedicated pause, play and stop keys call the helpers directly and
                        // log no analytics.
                        stopAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        resumeAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        stopAndroidAuto();
                        return true;
                    }
                    // Any other key-down code, such as next or previous, is left unhandled.
                    return false;
                }
            }
            return false;
        }

    };

    /**
     * This receives the broadcasts sent by the pending intent from setupMediaSession. It stores
     * and prints the key action, then calls abortBroadcast, which only has an effect on ordered
     * broadcasts. It does not pass the key on to the session.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions and intents without a key event return early, before abortBroadcast.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event == null){
                return;
            }
            try {
                System.out.println(event.getAction());
            } catch(Exception e) {

            }
            abortBroadcast();
        }
    }
    //Callback when android auto requests new root
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root id and no extras, whatever its package or uid, so
        // browsing always starts at ROOT_MEDIA_ID in onLoadChildren.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }
    //Callback when android auto requests media items
    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // This one list is filled here for the root, or handed to a generator, which fills it and
        // sends the result itself.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Closed here in the root, markets and genres branches. The others pass it on to the
        // item generators.
        Realm realm = Realm.getDefaultInstance();

        // One tree is a station directory with folders for A-Z, genres and favorites. The other is
        // a single live stream plus podcast playlists.
        if(Utility.isRadiopup()) {
            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder marketsBuilder = new MediaDescriptionCompat.Builder();
                marketsBuilder.setMediaId(MARKETS_MEDIA_ID);
                marketsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                marketsBuilder.setTitle("Browse A-Z");
                // FLAG_BROWSABLE makes the head unit call onLoadChildren again with
                // MARKETS_MEDIA_ID when this entry is opened. The same applies to the genres and
                // favorites entries below.
                mediaItems.add(new MediaBrowserCompat.MediaItem(marketsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                MediaDescriptionCompat.Builder genresBuilder = new MediaDescriptionCompat.Builder();
                genresBuilder.setMediaId(GENRES_MEDIA_ID);
                genresBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genresBuilder.setTitle("Genres");
                mediaItems.add(new MediaBrowserCompat.MediaItem(genresBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                MediaDescriptionCompat.Builder favoritesBuilder = new MediaDescriptionCompat.Builder();
                favoritesBuilder.setMediaId(FAVORITES_MEDIA_ID);
                favoritesBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                favoritesBuilder.setTitle("Favorites");
                mediaItems.add(new MediaBrowserCompat.MediaItem(favoritesBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                realm.close();
                // The root list is complete here, so the result is sent synchronously before
                // returning.
                result.sendResult(mediaItems);
            } else if (parentMediaId.equals(MARKETS_MEDIA_ID)) {
                realm.close();
                // The market and genre generators take no Realm, so it is closed before the call.
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            }else if (parentMediaId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            }else if (parentMediaId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and every unmatched id go to the same station generator. It receives
                // the open Realm and the parent id, which are what distinguish these two calls.
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            }
        }else{
            // The playlists are queried before branching, sorted ascending by title. The root
            // needs their count and the podcasts branch needs the list itself.
            RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title",Sort.ASCENDING);
            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder listenLiveBuilder = new MediaDescriptionCompat.Builder();
                listenLiveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                listenLiveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                listenLiveBuilder.setTitle("Listen Live");
                // Listen Live is a playable leaf, so selecting it calls onPlayFromMediaId with
                // LISTEN_LIVE_MEDIA_ID rather than browsing further.
                mediaItems.add(new MediaBrowserCompat.MediaItem(listenLiveBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                // The Podcasts folder appears only when at least one playlist exists. With zero
                // playlists, the root holds just Listen Live.
                if(playlists.size() > 0){
                    MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                    podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    podcastsBuilder.setTitle("Podcasts");
                    mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
                realm.close();
                result.sendResult(mediaItems);
            } else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
                // The generator receives the open Realm together with the sorted playlists.
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
            }  else {
                // Every other id goes to the podcast item generator, together with the open Realm
                // and that id.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, this);
            }
        }
    }

    private void playAndroidAuto(String mediaId){
        // In the station build, any media id is treated as a stream. It is saved with
        // StationManager.saveStreamUrl before StreamService is told to play.
        if(Utility.isRadiopup()){
            StationManager.saveStreamUrl(mediaId);
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.kickfm979.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            }catch(Exception e){
                e.printStackTrace();
            }
            // Setting the current player to LISTENLIVE makes later pause and resume calls go to
            // StreamService. It is set even if the start request failed.
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            toggleMediaPlaybackState(true);
        }else{
            // In the other build, only LISTEN_LIVE_MEDIA_ID means the live stream; every other id
            // is looked up as a podcastId.
            if(mediaId.equals(LISTEN_LIVE_MEDIA_ID)){
                System.out.println("SHOULD PLAY LISTEN LIVE");
                Intent serviceIntent = new Intent(this, StreamService.class);
                serviceIntent.setAction("com.quarotor.kickfm979.ACTION_PLAYER_PLAY");
                try {
                    ContextCompat.startForegroundService(this, serviceIntent);
                }catch(Exception e){
                    e.printStackTrace();
                }
                BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
                toggleMediaPlaybackState(true);
            }else{
                //Should be a podcast id
                Realm realm = Realm.getDefaultInstance();
                // If no podcast matches the id, nothing happens: no service is started, and the
                // current player and playback state stay as they were.
                Podcast podcast = realm.where(Podcast.class).equalTo("podcastId",mediaId).findFirst();
                if(podcast != null){
                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                    // Playback goes ahead only if getSelectedPodcast returns non-null after the
                    // URL has been stored.
                    if(BrandedApplication.getContext().getSelectedPodcast() != null){
                        System.out.println("SHOULD PLAY PODCAST");
                        Intent serviceIntent = new Intent(this, PodcastService.class);
                        // This uses the PLAY_REMOTE action, unlike the plain PLAY action that
                        // resumeAndroidAuto sends to PodcastService.
                        serviceIntent.setAction("com.quarotor.kickfm979.ACTION_PLAYER_PLAY_REMOTE");
                        try {
                            ContextCompat.startForegroundService(this, serviceIntent);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
                        toggleMediaPlaybackState(true);
                    }
                }
                // The Realm is closed on both outcomes of the lookup.
                realm.close();
            }
        }
    }


    private void resumeAndroidAuto(){
        // PODCASTS goes to PodcastService; any other current player value goes to StreamService.
        // The playback state becomes playing whether or not the start succeeded.
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS){
            Intent serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.quarotor.kickfm979.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else {
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.kickfm979.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        toggleMediaPlaybackState(true);
    }

    private void stopAndroidAuto(){
        // A stop is sent only if the current player is actually playing. For example, with
        // PODCASTS current and isPodcastPlaying false, nothing is sent. The state still becomes
        // stopped in every case.
        if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.quarotor.kickfm979.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()){
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.quarotor.kickfm979.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        toggleMediaPlaybackState(false);
    }

    /**
     * Position is fixed at 0 and speed at 1.0. A playing state offers only pause and a stopped
     * state offers only play; while a podcast is the current player, the 30 s jumps are offered too.
     * This needs mSession, which is set in onCreate.
     */
    protected void toggleMediaPlaybackState(final boolean play) {
        PlaybackStateCompat state;
        if (play)
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        else
            state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();

        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS)
            state = new PlaybackStateCompat.Builder(state)
                    .addCustomAction(CUSTOM_ACTION_JUMP_BACKWARD, "Back 30 s", R.drawable.android_auto_jump_back)
                    .addCustomAction(CUSTOM_ACTION_JUMP_FORWARD, "Forward 30 s", R.drawable.android_auto_jump_forward)
                    .build();
        // Each call replaces the whole state previously published on the session. Controls and
        // custom actions are rebuilt every time, never merged.
        mSession.setPlaybackState(state);
    }
}
