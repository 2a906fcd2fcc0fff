// Stand-in for Realm: the real library needs Android-only native libraries. It records the default
// configuration; the app's RealmManager keeps its data in the app's own storage.
package io.realm;

import android.content.Context;

public class Realm {
    private static RealmConfiguration defaultConfiguration;

    /**
     * Empty; the real Realm.init sets up the library.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }
}
