/*
 * Lets the user pick a delivery city and saves the chosen city's name, id, free-delivery
 * threshold, order hours and default delivery start in Settings. Cities already saved by
 * RequestManager are shown when there are any; otherwise getCities fetches them off the UI thread
 * and hands the list to onGetCities, which builds the list through makeCityList. initActivity runs
 * once the views are bound and again on every onNewIntent. Tapping a row saves the city, returns
 * RESULT_OK and closes the screen, while back and the home button do nothing until Settings
 * already holds a city.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.CityAdapter;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@EActivity(R.layout.city_layout)
public class ActivityCity extends BaseDPSOrderActivity {

    @ViewById
    ListView city_listView;

    CityAdapter cityAdapter;

    @AfterViews
    void initActivity(){

        // Saved cities avoid a server request; a null or empty result falls through to a fetch.
        List<CityModel> localCities = RequestManager.getInstance().getSavedCities();

        if(localCities == null || localCities.isEmpty()){
            getCities();
        }else{
            makeCityList(localCities);
        }


        // The up arrow appears only when a city was chosen before, in step with onBackPressed,
        // which refuses to leave otherwise.
        if(!TextUtils.isEmpty(Settings.getCity())){
            if(getSupportActionBar()!=null) getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void makeCityList(List<CityModel> localCities) {
        // A new adapter on each call, so a second initActivity from onNewIntent replaces the rows
        // instead of appending. With a null list nothing is attached and the list stays blank.
        cityAdapter = new CityAdapter(this);
        if (localCities != null) {
            cityAdapter.addAll(localCities);
            city_listView.setAdapter(cityAdapter);
            city_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.CHOSE_CITY_FROM_LIST_CLICK);
                    CityModel cityModel = cityAdapter.getItem(position);
                    // getItem can yield null, in which case the tap is ignored and the screen
                    // stays open.
                    if(cityModel != null) {
                        setCity(cityModel);
                        setResult(RESULT_OK, null);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Static, so other screens can store a city the same way; each model field goes to its own
     * Settings value.
     */
    public static void setCity(CityModel cityModel){
        Settings.setCity(cityModel.name);
        Settings.setCityId(cityModel.id);
        Settings.setLimit(cityModel.free_delivery_price);
        Settings.setOrderStart(cityModel.delivery_start);
        Settings.setOrderEnd(cityModel.delivery_end);
        Settings.setDeliveryTimeStart(cityModel.getDefaultDeliveryTimeStart());
    }

    @Background
    void getCities(){
        // The list is passed on even when the request fails and it is null, since makeCityList
        // accepts null.
        List<CityModel> cityList = RequestManager.getInstance().getCities();
        onGetCities(cityList);
    }

    @UiThread
    void onGetCities(List<CityModel> cityList){
        makeCityList(cityList);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initActivity();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the home button included, is treated as back.
        switch (item.getItemId()){
            default:
                onBackPressed();
                return true;
        }
    }

    @Override
    public void onBackPressed() {
        // With no saved city the back press is swallowed, keeping the user here until one is
        // picked.
        if(!TextUtils.isEmpty(Settings.getCity())) super.onBackPressed();
    }

    @Override
    protected void onResume() {
        trackPage(AnalyticsPages.CHOSE_CITY_PAGE);
        super.onResume();
    }
}
