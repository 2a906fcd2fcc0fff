/*
 * Binds loyalty card transactions to list rows: getView inflates item_card_transaction when no
 * recycled row is given and fills its five text fields, and kindText turns the numeric kind into a
 * string resource. Items come only from the ArrayAdapter's own list, which callers fill through
 * add or addAll.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.LoyaltyCardTransaction;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * A row per loyalty card transaction: date, check number, sum, bonus and kind.
 */
public class AdapterCardTransactions extends ArrayAdapter<LoyaltyCardTransaction> {

    public AdapterCardTransactions(Context context) {
        // Passes 0 as the layout resource because getView always inflates its own row and never
        // uses the base class's default view.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_card_transaction, parent, false);
        }
        // Positive bonuses get a leading plus so accruals and payments read apart: 50 shows "+50",
        // -30 shows "-30" from the number itself, and 0 shows "0".
        LoyaltyCardTransaction transaction = getItem(position);

        ((TextView) convertView.findViewById(R.id.transaction_date)).setText(String.valueOf(transaction.check_date));
        ((TextView) convertView.findViewById(R.id.transaction_check_num))
                .setText(getContext().getString(R.string.transaction_check_num, String.valueOf(transaction.check_num)));
        ((TextView) convertView.findViewById(R.id.transaction_price))
                .setText(getContext().getString(R.string.transaction_price, Utils.doubleToFormattedString(transaction.price)));
        ((TextView) convertView.findViewById(R.id.transaction_bonus))
                .setText((transaction.bonus > 0 ? "+" : "") + transaction.bonus);
        ((TextView) convertView.findViewById(R.id.transaction_kind)).setText(kindText(transaction.kind));

        return convertView;
    }

    /**
     * Returns a string resource id, which setText resolves; kind 1 and any value not listed fall
     * to the "other" text.
     */
    private int kindText(int kind) {
        switch (kind) {
            case 0:
                return R.string.transaction_kind_bonus_payment;
            case 2:
                return R.string.transaction_kind_bonus_accrual;
            case 3:
                return R.string.transaction_kind_purchase;
            default:
                return R.string.transaction_kind_other;
        }
    }
}
