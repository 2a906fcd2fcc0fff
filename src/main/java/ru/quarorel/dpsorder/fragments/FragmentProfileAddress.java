/*
 * Lists the account's addresses as one text row each. When the views are bound, the list is first
 * filled from the addresses stored by RealmManager. The server's list is then fetched on a
 * background thread and, back on the UI thread, replaces those rows. RequestManager.getAddresses
 * also writes a successful result into RealmManager, so the next opening starts from the fresh
 * list. An empty adapter shows profile_address_empty in place of the list.
 */
package ru.quarorel.dpsorder.fragments;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.ServerAddress;

/**
 * Profile tab with the account's addresses: the stored ones first, then the server's.
 */
@EFragment(R.layout.fragment_profile_address)
public class FragmentProfileAddress extends BaseDPSOrderFragment {

    @ViewById
    ListView profile_address_list;

    @ViewById
    TextView profile_address_empty;

    ArrayAdapter<String> adapter;

    @AfterViews
    void initFragment() {
        // Each row is a single platform TextView showing the joined address string.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        profile_address_list.setEmptyView(profile_address_empty);
        // The adapter must exist before showAddresses runs, because that method clears and fills
        // it.
        profile_address_list.setAdapter(adapter);
        showAddresses(RealmManager.getInstance().getAddresses());
        loadAddresses();
    }

    @Background
    void loadAddresses() {
        onLoadAddresses(RequestManager.getInstance().getAddresses());
    }

    @UiThread
    void onLoadAddresses(List<ServerAddress> addresses) {
        // A failed request keeps the stored list on screen.
        if (addresses != null) {
            showAddresses(addresses);
        }
    }

    /**
     * Clears before filling, so each call replaces the rows instead of appending to them, and null
     * leaves the list empty. An address with street Main St, house 12 and an empty apartment gives
     * the row "Main St, 12". One with all three parts empty gives an empty row.
     */
    private void showAddresses(List<ServerAddress> addresses) {
        adapter.clear();
        if (addresses == null) {
            return;
        }
        for (ServerAddress address : addresses) {
            // "street, house, apartment", empty parts left out
            List<String> parts = new ArrayList<>();
            if (!TextUtils.isEmpty(address.getStreet())) parts.add(address.getStreet());
            if (!TextUtils.isEmpty(address.getHouse())) parts.add(address.getHouse());
            if (!TextUtils.isEmpty(address.getApartment())) parts.add(address.getApartment());
            adapter.add(TextUtils.join(", ", parts));
        }
    }
}
