/*
 * Lists saved payment cards by their masked number, inflating item_credit_card only when the list
 * hands over no recycled view.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.CreditCard;

/**
 * A row per bound card, showing its masked number.
 */
public class CreditCardAdapter extends ArrayAdapter<CreditCard> {

    public CreditCardAdapter(Context context) {
        // Resource 0 is passed because getView inflates the row itself.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_credit_card, parent, false);
        }
        TextView pan = (TextView) convertView.findViewById(R.id.credit_card_pan);
        CreditCard card = getItem(position);
        // A null item clears the text, so a recycled row never keeps the previous card's number.
        pan.setText(card != null ? card.getMaskedPan() : "");
        return convertView;
    }
}
