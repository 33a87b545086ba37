/*
 * Test harness that plays the car and the system around AndroidAutoService. The constructor builds
 * the service, registers its binder and connects a MediaBrowserCompat client. It then clears
 * services started during connection, so nextCommand sees only what a test causes. Each
 * nextCommand pops one started-service intent and runs it in a service kept per class. It then
 * returns a short label for that command.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android Auto's part, a MediaBrowserCompat client of AndroidAutoService, and the system's: the
 * car's commands go to the session's callback (Robolectric stubs the media-session service), each
 * started service command to its service, and every audio source plays as ten minutes of sound.
 */
class Car {
    /**
     * Read when the Car is built, so the Application must already be created, which the
     * Robolectric runner does before each test.
     */
    final BrandedApplication app = BrandedApplication.getContext();
    final MediaBrowserCompat browser;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    Car() {
        // Every data source reports a 600 000 ms duration and zero preparation delay, giving
        // prepared players ten minutes to seek within.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ComponentName service = new ComponentName(app, AndroidAutoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service, Robolectric.buildService(AndroidAutoService.class)
                .create().get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, service, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting completes on the main looper, so the browser is only connected after this
        // idle.
        idle();
        shadowOf(app).clearStartedServices();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts these objects, and only these, into Realm. */
    static void store(RealmObject... objects) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.deleteAll();
            for (RealmObject object : objects) realm.copyToRealm(object);
        });
    }

    static List<String> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    List<MediaItem> children(String mediaId) {
        List<MediaItem> items = new ArrayList<>();
        browser.subscribe(mediaId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                items.addAll(children);
            }
        });
        // Children arrive on the main looper, so the list is filled only after idling;
        // unsubscribing lets a later call browse the same id again.
        idle();
        browser.unsubscribe(mediaId);
        return items;
    }

    static List<String> ids(List<MediaItem> items) {
        return items.stream().map(MediaItem::getMediaId).collect(Collectors.toList());
    }

    MediaSession.Callback controls() {
        MediaSession session = (MediaSession) app.getmSession().getMediaSession();
        // Follows two private fields named mCallback to the callback the framework session
        // dispatches to, so tests can invoke it directly without a controller.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    }

    /** Runs the next started service command and names it "Service ACTION", or gives null. */
    String nextCommand() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return null;
        // One service instance per class name persists across commands, so a later command sees
        // the player that an earlier one left.
        services.computeIfAbsent(intent.getComponent().getClassName(), name -> Robolectric.buildService(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class)).create())
                .withIntent(intent).startCommand(0, 0);
        idle();
        // Strips .service. from the short class name and the common prefix from the action, giving
        // labels such as PodcastService ACTION_PLAYER_STOP.
        return intent.getComponent().getShortClassName().replace(".service.", "") + " "
                + intent.getAction().replace("com.quarotor.kickfm979.", "");
    }

    <T extends Service> T service(Class<T> type) {
        // Throws a NullPointerException if no command for that class has run yet.
        return type.cast(services.get(type.getName()).get());
    }

    /** Taps the one button of the service's lock-screen notification. */
    void tap(Service service) throws Exception {
        // Sends the first action's PendingIntent, which broadcasts to the player receiver, then
        // idles so the broadcast is handled.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
    }
}
