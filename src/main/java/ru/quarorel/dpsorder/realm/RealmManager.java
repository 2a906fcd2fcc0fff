/*
 * Each read parses the whole stored JSON string into a new list. Each write serializes the full
 * list and replaces the stored string with apply(), which updates the in-memory preferences at
 * once and writes to disk in the background. All public methods synchronize on the one instance
 * from getInstance. Callers that change a list, such as RequestManager.addAddress, read it, modify
 * the copy and write the whole list back.
 */
package ru.quarorel.dpsorder.realm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.server.model.ServerAddress;

/**
 * Local store for cuisines, addresses and the menu's last update time, kept as Gson JSON in the
 * app's own SharedPreferences file "realm". Every getter returns a fresh copy, so results can be
 * used on any thread.
 */
public class RealmManager {

    private static final String PREFS_NAME = "realm";
    private static final String CUISINES = "cuisines";
    private static final String ADDRESSES = "addresses";
    private static final String LAST_UPDATE_TIME = "last_update_time";

    private static RealmManager instance;

    private final Gson gson = new Gson();

    private RealmManager() {
    }

    public static synchronized RealmManager getInstance() {
        if (instance == null) instance = new RealmManager();
        return instance;
    }

    private SharedPreferences prefs() {
        // Looked up on every call. The platform returns the same SharedPreferences object for a
        // given name, so repeated calls share it.
        return MainApplication_.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never null.
     */
    public synchronized List<Cuisine> getCuisines() {
        List<Cuisine> cuisines = null;
        String json = prefs().getString(CUISINES, null);
        if (json != null) {
            cuisines = gson.fromJson(json, new TypeToken<List<Cuisine>>() {
            }.getType());
        }
        // A missing key gives null JSON, and a stored literal null parses to null; both become an
        // empty list.
        return cuisines != null ? cuisines : new ArrayList<Cuisine>();
    }

    public synchronized void setCuisines(List<Cuisine> cuisines) {
        // Putting a null string makes SharedPreferences drop the key, so passing null clears the
        // cuisines.
        prefs().edit().putString(CUISINES, cuisines == null ? null : gson.toJson(cuisines)).apply();
    }

    /**
     * Never null.
     */
    public synchronized List<ServerAddress> getAddresses() {
        List<ServerAddress> addresses = null;
        String json = prefs().getString(ADDRESSES, null);
        if (json != null) {
            addresses = gson.fromJson(json, new TypeToken<List<ServerAddress>>() {
            }.getType());
        }
        return addresses != null ? addresses : new ArrayList<ServerAddress>();
    }

    public synchronized void setAddresses(List<ServerAddress> addresses) {
        prefs().edit().putString(ADDRESSES, addresses == null ? null : gson.toJson(addresses)).apply();
    }

    /**
     * The stored address with this id, or null (also for a null id).
     */
    public synchronized ServerAddress getAddress(Integer id) {
        // Each call parses the stored list in full and searches it from the start. The returned
        // address is detached from storage, so changing it changes nothing stored.
        if (id == null) return null;
        for (ServerAddress address : getAddresses()) {
            if (address.getId() == id) return address;
        }
        return null;
    }

    public synchronized void clearAddresses() {
        prefs().edit().remove(ADDRESSES).apply();
    }

    /**
     * Dropping the time makes the next menu load fetch again.
     */
    public synchronized void removeLastUpdateTime() {
        prefs().edit().remove(LAST_UPDATE_TIME).apply();
    }
}
