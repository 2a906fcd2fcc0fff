/*
 * A process-wide singleton, built on the application context, that reports the freshest last known
 * fix from the GPS and network providers. Each getLocation call also starts location updates if
 * none are running, so asking for a position leaves the listener registered. Every update only
 * broadcasts POSITION_CHANGED with no payload; receivers call getLocation again to read the new
 * position. stop unregisters the listener and clears the flag, so the next getLocation registers
 * it again. getDistanceFrom builds on getLocation and throws when there is no fix.
 */
package ru.quarorel.dpsorder.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import ru.quarorel.dpsorder.MainApplication_;

/**
 * The device's last known location. While in use it listens for location updates and
 * broadcasts POSITION_CHANGED on each; stop() ends the updates until the next getLocation().
 */
public class PositionManager implements LocationListener {

    public static final String POSITION_CHANGED = "ru.quarorel.dpsorder.POSITION_CHANGED";

    /**
     * Both providers are queried and subscribed; one the device lacks is skipped through the
     * caught IllegalArgumentException.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /**
     * Passed as the minimum time between updates, 60 000 ms; with UPDATE_DISTANCE of 100 m as the
     * minimum movement.
     */
    private static final long UPDATE_INTERVAL = 60 * 1000L;
    private static final float UPDATE_DISTANCE = 100;

    /**
     * Created lazily in getInstance, which is synchronized so two threads cannot build two
     * instances.
     */
    private static PositionManager instance;

    private final Context context;
    /**
     * True once at least one provider accepted the listener; it stops a second registration and
     * lets stop return early when nothing was registered.
     */
    private boolean listening;

    private PositionManager(Context context) {
        this.context = context;
    }

    public static synchronized PositionManager getInstance() {
        // The application context outlives activities, so this long-lived singleton holds no
        // screen.
        if (instance == null) instance = new PositionManager(MainApplication_.getInstance().getApplicationContext());
        return instance;
    }

    /**
     * The newest last known location of the GPS and network providers; null without the
     * permission or a fix.
     */
    public synchronized Location getLocation() {
        if (!hasPermission()) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the newer fix by timestamp: a GPS fix at time 100 loses to a network fix
                // at time 200.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
        // Runs even when best is null, so the first request starts updates that can produce a fix
        // later.
        startUpdates(manager);
        return best;
    }

    /**
     * Distance in kilometres from the current location to the point; throws when no location is
     * known.
     */
    public float getDistanceFrom(float lat, float lon) {
        Location location = getLocation();
        // No fallback distance exists; callers must handle this exception or check getLocation
        // first.
        if (location == null) throw new IllegalStateException("No location");
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lon, results);
        // distanceBetween reports metres; 2500 m becomes 2.5 km.
        return results[0] / 1000;
    }

    public synchronized void stop() {
        // Nothing to undo when no provider was registered.
        if (!listening) return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) manager.removeUpdates(this);
        listening = false;
    }

    private void startUpdates(LocationManager manager) {
        if (listening) return;
        for (String provider : PROVIDERS) {
            try {
                // Callbacks arrive on the main looper, so onLocationChanged runs on the UI thread
                // whichever thread called getLocation.
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this, Looper.getMainLooper());
                // Set per provider, so the flag is true if either registration succeeded.
                listening = true;
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
    }

    private boolean hasPermission() {
        // Either permission suffices; with neither, getLocation returns null before touching the
        // LocationManager.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The intent carries no location; receivers call getLocation to read the new position.
        context.sendBroadcast(new Intent(POSITION_CHANGED));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
