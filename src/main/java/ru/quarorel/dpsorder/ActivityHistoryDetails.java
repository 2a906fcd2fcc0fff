/*
 * Shows one order of the locally stored history, looked up by the id extra in Settings.getHistory.
 * initActivity fills in the date, status, lines, delivery and sum, or shows a not-found text with
 * the other fields hidden. updateStatus stores a status change that arrives while the screen is
 * open and shows it at once. getStatusText maps a status code to its text; it is static and needs
 * only a Context.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One order of the local history: its lines, sum and status.
 */
@EActivity(R.layout.activity_history_details)
public class ActivityHistoryDetails extends BaseDPSOrderActivity {

    /**
     * Order id from the caller: it fills the title, is matched against HistoryModel.id in
     * findOrder, and is passed to Settings.updateHistoryStatus.
     */
    @Extra
    int id;

    @ViewById
    TextView details_title, details_date, details_status, details_delivery, details_sum;

    @ViewById
    LinearLayout details_lines;

    /**
     * Status text of an order (the push statuses: 1 confirmed, 2 on its way, 3 delivered, 10 declined).
     */
    public static String getStatusText(Context context, int status) {
        // Any code without its own case, including 0, reads as sent.
        switch (status) {
            case Utils.STATUS_CONFIRMED:
                return context.getString(R.string.history_status_confirmed);
            case Utils.STATUS_DELIVERY:
                return context.getString(R.string.history_status_delivery);
            case Utils.STATUS_DONE:
                return context.getString(R.string.history_status_done);
            case Utils.STATUS_DECLINED:
                return context.getString(R.string.history_status_declined);
            default:
                return context.getString(R.string.history_status_sent);
        }
    }

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.history_details_title);
        }

        details_title.setText(getString(R.string.history_details_order, id));

        HistoryModel order = findOrder();
        // When no order matches, the title stays and details_date shows the not-found text, while
        // status, delivery and sum are hidden.
        if (order == null) {
            details_date.setText(R.string.history_details_not_found);
            details_status.setVisibility(View.GONE);
            details_delivery.setVisibility(View.GONE);
            details_sum.setVisibility(View.GONE);
            return;
        }

        details_date.setText(order.date);
        details_status.setText(getStatusText(this, order.status));

        details_lines.removeAllViews();
        if (order.products != null) {
            for (MenuItemOptions line : order.products) {
                // The name falls back from dish_name to the menu name of parent_item, then to the
                // description alone. When a name exists, the description is added in brackets,
                // e.g. "Pizza (large)".
                String name = TextUtils.isEmpty(line.dish_name) ? RequestManager.getInstance().getItemNamebyId(line.parent_item) : line.dish_name;
                if (TextUtils.isEmpty(name))
                    name = line.description;
                else if (!TextUtils.isEmpty(line.description))
                    name = name + " (" + line.description + ")";
                TextView text = new TextView(this);
                // Shows the count and the unit price with ingredients; the price is not multiplied
                // by the count.
                text.setText(getString(R.string.history_details_line, name, line.count,
                        Utils.doubleToFormattedString(line.getPriceWithIngridients())));
                details_lines.addView(text);
            }
        }

        // An empty delivery value hides its row.
        if (TextUtils.isEmpty(order.delivery)) {
            details_delivery.setVisibility(View.GONE);
        } else {
            details_delivery.setText(getString(R.string.history_details_delivery, order.delivery));
        }
        details_sum.setText(getString(R.string.history_sum, order.sum));
    }

    private HistoryModel findOrder() {
        // A linear scan where the first order with a matching id wins.
        for (HistoryModel order : Settings.getHistory())
            if (order.id == id)
                return order;
        return null;
    }

    /**
     * Shows the order's new status (dialogType of a feedback broadcast; -1 = none) and stores it.
     */
    public void updateStatus(int dialogType) {
        // -1, or any other negative value, changes nothing.
        if (dialogType < 0)
            return;
        // The status is stored before it is shown. The row is made visible again because
        // initActivity hides it when the order was not found.
        Settings.updateHistoryStatus(id, dialogType);
        details_status.setVisibility(View.VISIBLE);
        details_status.setText(getStatusText(this, dialogType));
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
