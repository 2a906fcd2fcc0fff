/*
 * Shows the cards bound to the account. Once the views are bound, a CreditCardAdapter is set up
 * and the bindings are requested on a background thread. The response is handed to the UI thread,
 * where the list is refilled from it. Nothing is stored locally, so the list stays empty until the
 * response arrives.
 */
package ru.quarorel.dpsorder.fragments;

import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.adapters.CreditCardAdapter;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.CreditCardResponse;

/**
 * Profile tab with the bound cards, listed as ActivityCreditCard lists them.
 */
@EFragment(R.layout.fragment_profile_cards)
public class FragmentProfileCards extends BaseDPSOrderFragment {

    @ViewById
    ListView profile_cards_list;

    @ViewById
    TextView profile_cards_empty;

    CreditCardAdapter adapter;

    @AfterViews
    void initFragment() {
        profile_cards_list.setEmptyView(profile_cards_empty);
        adapter = new CreditCardAdapter(getActivity());
        profile_cards_list.setAdapter(adapter);
        getCreditCards();
    }

    @Background
    void getCreditCards() {
        CreditCardResponse creditCards = RequestManager.getInstance().getCreditCards();
        onGetCreditCards(creditCards);
    }

    @UiThread
    void onGetCreditCards(CreditCardResponse response) {
        // The clear comes first, so a failed request (null response) leaves an empty list and the
        // empty view shows.
        adapter.clear();
        if (response != null) adapter.addAll(response.getBindings());
    }
}
