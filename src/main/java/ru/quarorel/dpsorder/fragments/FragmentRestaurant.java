/*
 * Builds the restaurant list screen from the restaurants cached in RequestManager and keeps it
 * current. When the device position is known, each restaurant gets a distance and every city is
 * ranked by its closest restaurant. The list then runs city by city, with each city's restaurants
 * in ascending distance. Without a position, restaurants of the city chosen in Settings come
 * first, then the rest in stored order. onResume fetches the list in the background when the cache
 * is empty and registers for position-change broadcasts, each of which rebuilds the list; onPause
 * unregisters and stops position updates.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityInfoRestaurant_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.adapters.RestaurantAdapter;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EFragment(R.layout.restaurant_layout)
public class FragmentRestaurant extends BaseDPSOrderFragment {

    @ViewById
    StickyListHeadersListView listRestaurant;
    RestaurantAdapter restaurantAdapter;
    /**
     * City name mapped to the smallest distance among its restaurants; after sortByValue it is a
     * LinkedHashMap whose key order sets the order of the city groups.
     */
    private Map<String, Float> nearestRestaurantsByCity = new HashMap<>();


    @AfterViews
    void initFragment() {
        // setImportantForAutofill exists only from API 26, so older devices skip it; here it keeps
        // autofill from scanning the list and every row in it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listRestaurant.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        initListViewRestaurant();
    }

    /**
     * A new adapter is built from scratch on each call, so this can run repeatedly (view creation,
     * position broadcast, finished fetch) without duplicating rows.
     */
    public void initListViewRestaurant() {
        List<Restaurant> listCityRest = new ArrayList();
        List<Restaurant> listOtherRest = new ArrayList<>();
        List<Restaurant> listResult = new ArrayList<>();

        setHasOptionsMenu(true);

        if (PositionManager.getInstance().getLocation() != null) {
            nearestRestaurantsByCity = new HashMap<>();
            List<Restaurant> restaurants = RequestManager.getInstance().getSavedRestaurants();
            for (Restaurant item : restaurants) {
                float lat = -1;
                float lon = -1;
                try {
                    // map_position holds "lat,lon"; if it is missing or malformed the trace is
                    // printed, the -1 values stay, and they are still passed to getDistanceFrom
                    // below.
                    lat = Float.parseFloat(item.map_position.split(",")[0]);
                    lon = Float.parseFloat(item.map_position.split(",")[1]);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        continue;
                    }
                }
                // If the distance call throws, the item keeps whatever distance it already had and
                // the loop moves on.
                try {
                    item.distance = PositionManager.getInstance().getDistanceFrom(lat, lon);
                } catch (Exception e) {
                    continue;
                }
            }

            // Runs only after every distance has been set, so each city's minimum is taken from
            // the fresh values.
            for (Restaurant item : restaurants) {
                buildMinDistanceCity(item);
            }
            // Ascending by nearest distance, e.g. {A: 2.4, B: 0.7} comes back ordered B, A.
            nearestRestaurantsByCity = sortByValue(nearestRestaurantsByCity);

            // cities ordered by their nearest restaurant, restaurants inside a city by distance
            for (String cityName : nearestRestaurantsByCity.keySet()) {
                // Every restaurant's city was put into the map, so each restaurant falls into one
                // city group.
                List<Restaurant> sortList = new ArrayList();
                for (Restaurant item : restaurants) {
                    if (cityName.equals(item.city.name)) {
                        sortList.add(item);
                    }
                }
                Collections.sort(sortList, new Comparator<Restaurant>() {
                    @Override
                    public int compare(Restaurant e1, Restaurant e2) {
                        // Distances are compared in thousandths after truncation. For 1.2345 and
                        // 0.5 this gives 1234 - 500 = 734, so the first sorts after the second.
                        // For 0.1231 and 0.1239 both become 123 and tie.
                        return (int)(e1.distance * 1000) - (int)(e2.distance * 1000);
                    }
                });
                listResult.addAll(sortList);
            }

        } else  {
            /**Первый в списке тот же город*/
            for (Restaurant item : RequestManager.getInstance().getSavedRestaurants()) {
                if (Settings.getCity().equals(item.city.name)) {
                    listCityRest.add(item);
                }
            }
            for (Restaurant item : RequestManager.getInstance().getSavedRestaurants()) {
                if (!Settings.getCity().equals(item.city.name)) {
                    listOtherRest.add(item);
                }
            }
            listCityRest.addAll(listOtherRest);
            listResult.addAll(listCityRest);
        }

        restaurantAdapter = new RestaurantAdapter(getActivity(), false);
        restaurantAdapter.addAll(listResult);
        listRestaurant.setAdapter(restaurantAdapter);

        listRestaurant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Restaurant item = restaurantAdapter.getItem(position);
                // Opens the restaurant details screen with the tapped item and backToBrands set to
                // false.
                ActivityInfoRestaurant_.intent(getActivity()).extra("item", item).extra("backToBrands", false).start();
            }
        });

        // Closes the progress indicator that onResume shows while the cache is empty.
        Utils.hideProgress();
    }

    /**
     * Keeps the smallest distance per city: restaurants of one city at 3.0, 1.5 and 2.0 leave 1.5
     * stored; an equal distance just rewrites the same value.
     */
    private void buildMinDistanceCity(Restaurant item) {
        if (nearestRestaurantsByCity.containsKey(item.city.name)) {
            if (nearestRestaurantsByCity.get(item.city.name) < item.distance) {
                return;
            }
        }
        nearestRestaurantsByCity.put(item.city.name, item.distance);
    }

    /**
     * Copies the entries into a list, sorts them by value ascending and reinserts them into a
     * LinkedHashMap so iteration follows that order; equal values keep their incoming order
     * because Collections.sort is stable.
     */
    private <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K,V>> list = new LinkedList<Map.Entry<K,V>>( map.entrySet() );
        Collections.sort( list, new Comparator<Map.Entry<K,V>>()
        {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2 )
            {
                return (o1.getValue()).compareTo( o2.getValue() );
            }
        });

        Map<K,V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K,V> entry : list)
        {
            result.put( entry.getKey(), entry.getValue() );
        }
        return result;
    }

    /**
     * Rebuilds the list on each PositionManager.POSITION_CHANGED broadcast received while
     * registered, between onResume and onPause.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initListViewRestaurant();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, so failures are swallowed here;
        // if it throws, stop() is skipped.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
            PositionManager.getInstance().stop();
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.RESTAURANT_LIST);

        // With nothing cached yet, a progress indicator is shown and the fetch runs off the main
        // thread; the rebuild that follows hides the indicator.
        if (Utils.isEmpty(RequestManager.getInstance().getSavedRestaurants())) {
            Utils.showProgress(getActivity());
            refreshRestaurants();
        }

        try {
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter(PositionManager.POSITION_CHANGED));
        } catch (Exception e) {}
    }

    @Background
    void refreshRestaurants(){
        RequestManager.getInstance().getRestaurants();

        onRefreshRestaurants();
    }

    @UiThread
    void onRefreshRestaurants() {
        initListViewRestaurant();
    }

    /**
     * Map action of the options menu, looked up again each time the menu is prepared.
     */
    MenuItem map;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This screen hides the card action and shows the map action.
        MenuItem card = menu.findItem(R.id.card);
        card.setVisible(false);
        map = menu.findItem(R.id.map);
        map.setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
}
