/*
 * Shows cities as one-line rows for a city picker, inflating item_city only when no recycled row
 * is given.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.CityModel;

/**
 * City picker rows: one city name each.
 */
public class CityAdapter extends ArrayAdapter<CityModel> {

    public CityAdapter(Context context) {
        super(context, R.layout.item_city);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_city, parent, false);
        TextView name = (TextView) convertView.findViewById(R.id.city_name);
        CityModel city = getItem(position);
        // A null item leaves the row blank rather than keeping the text of the city the recycled
        // view showed before.
        name.setText(city != null ? city.name : "");
        return convertView;
    }
}
