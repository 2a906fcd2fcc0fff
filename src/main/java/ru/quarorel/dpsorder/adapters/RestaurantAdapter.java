/*
 * Feeds a StickyListHeaders list of restaurants: getView fills the name, address and distance of
 * each row, and getHeaderView and getHeaderId derive a city header from each item. The list draws
 * a new header wherever neighbouring items return different header ids, so the adapter's items
 * must stay grouped by city for each city to get a single header.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Restaurants with a sticky header per city (the list comes grouped by city).
 */
public class RestaurantAdapter extends ArrayAdapter<Restaurant> implements StickyListHeadersAdapter {

    /**
     * The only caller (FragmentRestaurant) passes false; the flag changes nothing.
     */
    public RestaurantAdapter(Context context, boolean unused) {
        super(context, 0);
    }

    /**
     * Falls back to an empty name when the item, its city or the city's name is null, so header
     * text and ids still resolve and such restaurants share one blank header.
     */
    private static String cityName(Restaurant restaurant) {
        if (restaurant != null && restaurant.city != null && restaurant.city.name != null)
            return restaurant.city.name;
        return "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_restaurant, parent, false);
        Restaurant restaurant = getItem(position);
        ((TextView) view.findViewById(R.id.restaurant_row_name)).setText(restaurant.name);
        ((TextView) view.findViewById(R.id.restaurant_row_address)).setText(restaurant.address);
        TextView distance = (TextView) view.findViewById(R.id.restaurant_row_distance);
        // A distance of 0 or below hides the field; a positive value such as 1.5 is formatted by
        // Utils and placed into the restaurant_row_distance string.
        if (restaurant.distance > 0) {
            distance.setVisibility(View.VISIBLE);
            distance.setText(getContext().getString(R.string.restaurant_row_distance, Utils.doubleToFormattedString(restaurant.distance)));
        } else {
            distance.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_restaurant_header, parent, false);
        ((TextView) view.findViewById(R.id.restaurant_header_city)).setText(cityName(getItem(position)));
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Equal city names give equal ids, so two cities with the same name collapse under one
        // header when they sit next to each other.
        return cityName(getItem(position)).hashCode();
    }
}
