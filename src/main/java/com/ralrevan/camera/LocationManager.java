/*
 * Tracks recent device locations from the fused provider and serves either the latest usable one
 * or one matched by time. The constructor builds a high-accuracy request every 30 seconds, submits
 * a settings check and starts updates if both location permissions are granted. Each arriving
 * location is stored through put into a ten-entry SparseArray keyed by seconds since an anchor,
 * and the earliest key is evicted when the array is full. onLocationChanged also notifies the
 * single registered LocationCallback and stops updates while the app is backgrounded; startUpdate
 * resumes them.
 */
package com.ralrevan.camera;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.common.PermissionUtils;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

/**
 * The {@code LocationManager} keeps track of recently received locations.
 */
class LocationManager extends com.google.android.gms.location.LocationCallback implements LocationListener {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used as both the normal and the fastest interval, so updates are asked for every 30 seconds
     * and no faster.
     */
    private static final long UPDATE_INTERVAL = 30000;
    private static final double ACCURACY_CAP = 250; // meters
    /**
     * One minute in ms; getLocation(long) accepts stored keys less than 60 seconds away.
     */
    private static final long TIME_DIFF_CAP = 1000 * 60;

    /**
     * Epoch seconds (2017-08-01), subtracted from timestamps in seconds before they are cast to
     * int keys.
     */
    static final long LOCATION_SPARSE_ARRAY_ANCHOR_TIME = 1501545600;
    /**
     * Also used as the initial SparseArray capacity.
     */
    static final int LOCATION_STORE_CAPACITY = 10;
    private LocationRequest locationRequest;
    private final FusedLocationProviderClient locationProviderClient;
    private Location lastLocation;
    /**
     * SparseArray keeps its keys sorted, so keyAt(0) is the earliest time key.
     */
    final SparseArray<Location> locationStore;
    private LocationCallback locationCallback;
    private final Context context;

    private boolean running = false;

    LocationManager(Context context) {
        this.context = context;
        this.locationStore = new SparseArray<>(LOCATION_STORE_CAPACITY);
        this.locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(UPDATE_INTERVAL);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsClient.checkLocationSettings(builder.build());
        startUpdate();
    }

    /**
     * Coarse is checked first, and only the first missing permission is logged.
     */
    private boolean hasPermissions(Context context) {
        if (!PermissionUtils.isGranted(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            LOGGER.warnBig("!!NO Manifest.permission.ACCESS_COARSE_LOCATION");
            return false;
        } else if (!PermissionUtils.isGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {
            LOGGER.warnBig("!!NO Manifest.permission.ACCESS_FINE_LOCATION");
            return false;
        }
        return true;
    }

    void addLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    synchronized void put(Location location) {
        if (location == null) {
            return;
        }
        // Drops the earliest key before adding. A location whose key is already stored replaces
        // that entry, yet one entry is still evicted first when the array is full.
        if (locationStore.size() >= LOCATION_STORE_CAPACITY) {
            locationStore.delete(locationStore.keyAt(0));
        }
        lastLocation = location;
        // The key is seconds since the anchor, taken from the location's own time or from the
        // current time when that is 0; e.g. time 1501545660000 ms gives 1501545660 - 1501545600 =
        // 60.
        locationStore.put(location.getTime() != 0 ? ((int) (lastLocation.getTime() / 1000 - LOCATION_SPARSE_ARRAY_ANCHOR_TIME)) : ((int) (System.currentTimeMillis() / 1000 - LOCATION_SPARSE_ARRAY_ANCHOR_TIME)), lastLocation);
    }

    @NonNull
    synchronized Location getLocation() {
        // The placeholder has provider "N/A" and zero coordinates, so callers always get a
        // non-null value.
        if (lastLocation == null || !hasGoodLocation()) {
            return new Location("N/A");
        }
        return lastLocation;
    }

    @Nullable
    synchronized Location getLocation(long timeMillis) {
        // Walks keys in ascending order and returns the earliest one within range, not the
        // nearest; returns null when the store is empty or nothing matches.
        for (int i = 0; i < locationStore.size(); i++) {
            int timeKey = (int) (timeMillis / 1000 - LOCATION_SPARSE_ARRAY_ANCHOR_TIME);
            int key = locationStore.keyAt(i);
            Location location = locationStore.get(key);
            // The difference in seconds times 1000 must be below 60000: 59 seconds passes, 60
            // fails.
            if (Math.abs(timeKey - key) * 1000L < TIME_DIFF_CAP) {
                return location;
            }
        }
        return null;
    }

    synchronized void startUpdate() {
        LOGGER.debug("startUpdate");
        // A second call while running requests nothing more; when permissions are missing, running
        // stays false so a later call can retry.
        if (!running) {
            if (!hasPermissions(context)) {
                LOGGER.error("Location Permissions not granted.");
                return;
            }
            locationProviderClient.requestLocationUpdates(locationRequest, this, Looper.myLooper());
        }
        running = true;
    }

    private synchronized void stopUpdate() {
        LOGGER.debug("stopUpdate");
        // Removal only happens while a request is active.
        if (running) {
            locationProviderClient.removeLocationUpdates(this);
        }
        running = false;
    }

    /**
     * Rejects a missing location, an accuracy radius above 250 m and any location with latitude or
     * longitude exactly 0.0.
     */
    private synchronized boolean hasGoodLocation() {
        if (lastLocation == null) {
            LOGGER.debug("location is empty");
            return false;
        } else if (lastLocation.getAccuracy() > ACCURACY_CAP) {
            LOGGER.debug("location low accuracy");
            return false;
        } else if (lastLocation.getLatitude() == 0.0d || lastLocation.getLongitude() == 0.0d) {
            LOGGER.debug("location is at [0, 0]");
            return false;
        } else {
            LOGGER.debug("got location");
            return true;
        }
    }

    /**
     * Once the app is backgrounded, updates stop and stay stopped until startUpdate runs again.
     */
    public synchronized void onLocationChanged(Location location) {
        LOGGER.debug("onLocationChanged, " + location.toString());
        put(location);
        if (this.locationCallback != null) {
            this.locationCallback.onUpdated(location);
        }
        if (ElementSDK.isAppBackgrounded()) {
            stopUpdate();
        }
    }

    /**
     * Stores only the newest location of the batch; unlike onLocationChanged, it neither notifies
     * the callback nor checks the background state.
     */
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
            LOGGER.debug("onLocationResult, was null");
            return;
        }
        put(locationResult.getLastLocation());
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }

    /**
     * Only one listener is held; addLocationCallback replaces the previous one.
     */
    interface LocationCallback {
        void onUpdated(Location location);
    }
}
