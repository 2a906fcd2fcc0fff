/*
 * Lists the user's bound credit cards, returns a tapped card to the caller, and starts binding a
 * new card. Each onResume shows progress, attaches a fresh adapter with the empty view and reloads
 * the cards in the background; onGetCreditCards then hides progress and fills the adapter on the
 * UI thread. The add-card button asks the server for a binding order in the background, then opens
 * ActivityCardPayment with that order's id and form URL in binding mode. If that screen comes back
 * canceled, this one closes with RESULT_CANCELED as well.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.CreditCardAdapter;
import ru.quarorel.dpsorder.model.CreditCard;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.BindCreditCardResponse;
import ru.quarorel.dpsorder.server.model.CreditCardResponse;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@EActivity(R.layout.credit_card)
public class ActivityCreditCard extends BaseDPSOrderActivity {

    /**
     * Identifies the card-binding screen's result in onActivityResult.
     */
    private final static int REQUEST_CODE_BIND_CARD = 73;

    @ViewById
    ListView list;

    @ViewById
    TextView empty;

    CreditCardAdapter adapter;

    @AfterViews
    void initActivity(){
        if(getSupportActionBar()!=null) getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @ItemClick
    void list(int position){
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.CREDIT_CARD_CLICK);
        Intent intent = new Intent();
        // A null item leaves the screen open without setting a result.
        CreditCard creditCard = adapter.getItem(position);
        if(creditCard!=null){
            // The caller reads the chosen card from the "credit_card" extra along with RESULT_OK.
            intent.putExtra("credit_card", creditCard);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @ItemLongClick(R.id.list)
    void listHomeLong(int position){
        try {
            trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.CREDIT_CARD_LONG_TAP);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);

            // The dialog lists a single Delete entry plus a Cancel button; picking Delete records
            // an analytics event.
            final ArrayAdapter titleAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
            titleAdapter.add(getString(R.string.delete));

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setAdapter(titleAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.DELETE_CREDIT_CARD_CLICK);
                }
            });
            builder.create().show();
            // Recorded after show returns, so it counts only dialogs that displayed without
            // throwing.
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_ON_LONG_TAP_DIALOG);
        }catch (Exception e){ }
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.CREDIT_CARD_LIST_PAGE);
        // Reloading on every resume means that after returning from the binding screen with a new
        // card, the fresh list includes it.
        Utils.showProgress(this);
        list.setEmptyView(empty);
        // A new adapter each time avoids stale rows; the empty view shows whenever the adapter has
        // no items.
        adapter = new CreditCardAdapter(this);
        list.setAdapter(adapter);
        getCreditCards();
    }

    @Click
    void bind_credit_card(){
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.FLOATING_ACTION_BUTTON_CLICK);
        bindCreditCard();
    }

    @Background
    void bindCreditCard(){
        BindCreditCardResponse response = RequestManager.getInstance().bindCreditCard();
        onBindCreditCard(response);
    }

    @UiThread
    void onBindCreditCard(BindCreditCardResponse response){
        // A null response, such as a failed request, opens nothing, and the user can tap the
        // button again.
        if(response != null){
            // Started for a result so the outcome arrives in onActivityResult under
            // REQUEST_CODE_BIND_CARD.
            ActivityCardPayment_.intent(this).paymentOrderId(response.getOrderId()).formUrl(response.getFormUrl()).binding(true).startForResult(REQUEST_CODE_BIND_CARD);
        }
    }

    @Background
    void getCreditCards(){
        CreditCardResponse creditCards = RequestManager.getInstance().getCreditCards();
        onGetCreditCards(creditCards);
    }

    @UiThread
    void onGetCreditCards(CreditCardResponse response){
        // Progress is hidden and the list cleared whether or not the request succeeded; with a
        // null response the list stays empty and the empty view appears.
        Utils.hideProgress();
        adapter.clear();
        if(response != null) adapter.addAll(response.getBindings());
    }

    public void removeCard(String name){
        System.out.println();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @OptionsItem(android.R.id.home)
    void home(){
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Result from add card and payment
        if(requestCode == REQUEST_CODE_BIND_CARD && resultCode == RESULT_CANCELED){
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }
}
