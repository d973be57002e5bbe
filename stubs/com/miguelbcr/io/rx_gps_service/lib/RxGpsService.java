// Stand-in for com.miguelbcr.io.rx_gps_service.lib.RxGpsService: records a route from LocationManager fixes in-process on the main looper (no Android Service).
package com.miguelbcr.io.rx_gps_service.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.miguelbcr.io.rx_gps_service.lib.entities.LatLong;
import com.miguelbcr.io.rx_gps_service.lib.entities.LatLongDetailed;
import com.miguelbcr.io.rx_gps_service.lib.entities.PermissionDeniedException;
import com.miguelbcr.io.rx_gps_service.lib.entities.RouteStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

public final class RxGpsService {

    public interface Listener {
        /** The notification shown while the route is recorded. */
        NotificationCompat.Builder notificationServiceStarted(Context context);

        /** The service is up: instance() is usable. */
        void onServiceAlreadyStarted();

        /** setNavigationModeAuto switched the mode. */
        void onNavigationModeChanged(boolean isAutoMode);
    }

    private static final String TAG = "RxGpsService";
    private static final int NOTIFICATION_ID = 0x6b5;
    private static final long TICK_MS = 1000;
    /**
     * 100 is the value of LocationRequest.PRIORITY_HIGH_ACCURACY in Google Play Services, but this
     * stub builds no LocationRequest: start() only uses it to choose the GPS provider over the
     * network provider of LocationManager.
     */
    private static final int PRIORITY_HIGH_ACCURACY = 100;

    private static RxGpsService instance;

    private final Context context;
    private final Builder settings;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener locationListener = this::onLocation;
    private final List<Subscriber<? super RouteStats>> subscribers = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::tick;
    private NotificationCompat.Builder notification;

    private boolean permissionDenied;
    private boolean navigationModeAuto;
    private boolean chronoPlaying;
    private long chronoStartedAt;
    private long chronoMs;

    private final List<LatLong> latLongs = new ArrayList<>();
    private Location lastSeen;
    private long lastSeenAt;
    private Location lastTaken;
    private long lastTakenAt;
    private double distance;
    private double stageProgress;
    private float speed;
    private float speedMax;
    private float speedMin;
    private LatLongDetailed currentLocation = new LatLongDetailed(0, 0, 0, false);

    private RxGpsService(Context context, Builder settings, Listener listener) {
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.listener = listener;
    }

    public static Builder builder(Activity activity) {
        return new Builder(activity);
    }

    /** The running service, or null. */
    public static RxGpsService instance() {
        return instance;
    }

    public static void stopService(Context context) {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    // ---------------- life ----------------

    private void start() {
        permissionDenied = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
        if (!permissionDenied) {
            String provider = settings.priority == PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            try {
                // Updates are requested with no minimum time or distance, so interval and
                // fastestInterval do not throttle the provider here as the intervals of a Play
                // Services LocationRequest would. fastestInterval only takes effect later, when
                // onLocation skips fixes, and interval only decides when snapshot reports the
                // speed as zero.
                locationManager().requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                permissionDenied = true;
            }
        }
        handler.post(() -> {
            if (instance != this) {
                return;
            }
            notification = listener.notificationServiceStarted(context);
            showNotification();
            listener.onServiceAlreadyStarted();
        });
        handler.postDelayed(tick, TICK_MS);
    }

    private void stop() {
        stopChrono();
        handler.removeCallbacksAndMessages(null);
        locationManager().removeUpdates(locationListener);
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        for (Subscriber<? super RouteStats> subscriber : subscribers) {
            subscriber.onCompleted();
        }
        subscribers.clear();
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // ---------------- chrono and mode ----------------

    public void playChrono() {
        if (!chronoPlaying) {
            chronoPlaying = true;
            chronoStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public void stopChrono() {
        if (chronoPlaying) {
            chronoMs += SystemClock.elapsedRealtime() - chronoStartedAt;
            chronoPlaying = false;
        }
    }

    public boolean isChronoPlaying() {
        return chronoPlaying;
    }

    /** In auto mode the chrono plays while the speed is at least speedMinModeAuto and stops below it. */
    public void setNavigationModeAuto(boolean auto) {
        if (navigationModeAuto != auto) {
            navigationModeAuto = auto;
            listener.onNavigationModeChanged(auto);
        }
    }

    public boolean isNavigationModeAuto() {
        return navigationModeAuto;
    }

    // ---------------- updates ----------------

    /** A snapshot every second while the chrono plays; fails with PermissionDeniedException without location permission. */
    public Observable<RouteStats> onRouteStatsUpdates() {
        return Observable.create(new Observable.OnSubscribe<RouteStats>() {
            @Override
            public void call(Subscriber<? super RouteStats> subscriber) {
                subscribers.add(subscriber);
                subscriber.add(Subscriptions.create(() -> subscribers.remove(subscriber)));
            }
        });
    }

    private void tick() {
        if (permissionDenied) {
            for (Subscriber<? super RouteStats> subscriber : subscribers) {
                subscribers.remove(subscriber);
                subscriber.onError(new PermissionDeniedException());
            }
        } else if (chronoPlaying) {
            RouteStats stats = snapshot();
            for (Subscriber<? super RouteStats> subscriber : subscribers) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(stats);
                }
            }
            showNotification();
        }
        if (instance == this) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private RouteStats snapshot() {
        long now = SystemClock.elapsedRealtime();
        long seconds = (chronoMs + (chronoPlaying ? now - chronoStartedAt : 0)) / 1000;
        // No fix for two intervals: standing still.
        float currentSpeed = lastSeen != null && now - lastSeenAt <= 2 * settings.interval ? speed : 0f;
        float average = seconds > 0 ? (float) (distance / seconds) : 0f;
        return new RouteStats(seconds, Math.round(distance), speedMax, speedMin, average, currentSpeed,
                new ArrayList<>(latLongs), currentLocation);
    }

    private void onLocation(Location location) {
        long now = SystemClock.elapsedRealtime();
        float speedNow = Float.NaN;
        if (location.hasSpeed()) {
            speedNow = location.getSpeed();
        } else if (lastSeen != null && now > lastSeenAt) {
            speedNow = distanceBetween(lastSeen, location) / ((now - lastSeenAt) / 1000f);
        }
        if (!Float.isNaN(speedNow) && speedNow > settings.discardSpeedsAbove) {
            debug("dropped, " + speedNow + " m/s");
            return;
        }
        lastSeen = location;
        lastSeenAt = now;

        if (navigationModeAuto && !Float.isNaN(speedNow)) {
            if (!chronoPlaying && speedNow >= settings.speedMinModeAuto) {
                playChrono();
            } else if (chronoPlaying && speedNow < settings.speedMinModeAuto) {
                stopChrono();
            }
        }
        if (!chronoPlaying || (lastTaken != null && now - lastTakenAt < settings.fastestInterval)) {
            return;
        }
        take(location, speedNow, now);
    }

    private void take(Location location, float speedNow, long now) {
        float moved = lastTaken == null ? 0f : distanceBetween(lastTaken, location);
        float minDistance = settings.detailedWaypoints ? 0f : settings.minDistanceTraveled;
        boolean checkPoint = false;
        if (lastTaken == null || moved >= minDistance) {
            if (lastTaken != null) {
                speedNow = location.hasSpeed() ? location.getSpeed() : moved / Math.max(0.001f, (now - lastTakenAt) / 1000f);
                distance += moved;
                speedMax = Math.max(speedMax, speedNow);
                if (speedNow > 0 && (speedMin == 0 || speedNow < speedMin)) {
                    speedMin = speedNow;
                }
                if (settings.stageDistance > 0) {
                    stageProgress += moved;
                    if (stageProgress >= settings.stageDistance) {
                        checkPoint = true;
                        stageProgress %= settings.stageDistance;
                    }
                }
            }
            latLongs.add(new LatLong(location.getLatitude(), location.getLongitude(), location.getAltitude()));
            lastTaken = location;
            lastTakenAt = now;
            debug("waypoint " + latLongs.size() + ", " + Math.round(distance) + " m");
        }
        speed = Float.isNaN(speedNow) ? 0f : speedNow;
        currentLocation = new LatLongDetailed(location.getLatitude(), location.getLongitude(), location.getAltitude(), checkPoint);
    }

    private static float distanceBetween(Location from, Location to) {
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        return results[0];
    }

    private void showNotification() {
        if (notification == null) {
            return;
        }
        Bundle extras = notification.getExtras();
        RouteStats stats = snapshot();
        StringBuilder text = new StringBuilder();
        if (extras.getBoolean("extrasShowTime")) {
            long s = stats.time();
            text.append(extras.getString("extrasTextTime", "")).append(' ')
                    .append(String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60));
        }
        if (extras.getBoolean("extrasShowDistance")) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(extras.getString("extrasTextDistance", "")).append(' ').append(stats.distance()).append(" m");
        }
        if (text.length() > 0) {
            notification.setOnlyAlertOnce(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(extras.getString("extrasBigContentTitle"))
                            .bigText(text));
        }
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification.build());
    }

    private void debug(String message) {
        if (settings.debugMode) {
            Log.d(TAG, message);
        }
    }

    public static final class Builder {

        private final Activity activity;
        private boolean debugMode;
        private float speedMinModeAuto = 1f;
        private int stageDistance;
        private float discardSpeedsAbove = Float.MAX_VALUE;
        private int minDistanceTraveled;
        private int priority = PRIORITY_HIGH_ACCURACY;
        private long interval = 5000;
        private long fastestInterval;
        private boolean detailedWaypoints;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder withDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        /** m/s */
        public Builder withSpeedMinModeAuto(float speedMinModeAuto) {
            this.speedMinModeAuto = speedMinModeAuto;
            return this;
        }

        /** metres between checkpoints; 0: none */
        public Builder withStageDistance(int stageDistance) {
            this.stageDistance = stageDistance;
            return this;
        }

        /** m/s; faster fixes are GPS jumps and are dropped */
        public Builder withDiscardSpeedsAbove(float discardSpeedsAbove) {
            this.discardSpeedsAbove = discardSpeedsAbove;
            return this;
        }

        /** metres from the last waypoint before a fix is a new one */
        public Builder withMinDistanceTraveled(int minDistanceTraveled) {
            this.minDistanceTraveled = minDistanceTraveled;
            return this;
        }

        /** 100 (high accuracy): GPS provider; otherwise the network provider */
        public Builder withPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /** ms between the fixes expected */
        public Builder withInterval(long interval) {
            this.interval = interval;
            return this;
        }

        /** ms: fixes sooner than this after the last taken one are skipped */
        public Builder withFastestInterval(long fastestInterval) {
            this.fastestInterval = fastestInterval;
            return this;
        }

        /** true: every taken fix is a waypoint, whatever the distance */
        public Builder withDetailedWaypoints(boolean detailedWaypoints) {
            this.detailedWaypoints = detailedWaypoints;
            return this;
        }

        /** Starts recording unless already running; the listener hears onServiceAlreadyStarted on the main looper. */
        public void startService(Listener listener) {
            if (instance != null) {
                new Handler(Looper.getMainLooper()).post(listener::onServiceAlreadyStarted);
                return;
            }
            instance = new RxGpsService(activity, this, listener);
            instance.start();
        }
    }
}
