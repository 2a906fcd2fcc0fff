/*
 * Shows the restaurant passed in the "item" extra. Once views are bound, the action bar gets an up
 * arrow and a fixed title, and four labels take the restaurant's fields. Up and back share one
 * path through onBackPressed, which either returns normally or reopens the brand picker.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.model.Restaurant;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One restaurant: name, address, phone and hours. With backToBrands (the brand picker finished
 * itself), back and up lead to the brand picker again.
 */
@EActivity(R.layout.activity_info_restaurant)
public class ActivityInfoRestaurant extends BaseDPSOrderActivity {

    @Extra("item")
    Restaurant item;

    @Extra
    boolean backToBrands;

    @ViewById
    TextView restaurant_info_name, restaurant_info_address, restaurant_info_phone, restaurant_info_work_time;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.restaurant_info_title);
        }
        // Without the extra the title still shows and the labels keep their layout text.
        if (item == null)
            return;
        restaurant_info_name.setText(item.name);
        restaurant_info_address.setText(item.address);
        restaurant_info_phone.setText(item.phone);
        restaurant_info_work_time.setText(item.work_time);
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // Up goes through onBackPressed so the backToBrands rule applies to it as well.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (backToBrands) {
            ActivityBrandOldDesign_.intent(this).fromMainByBack(true).start();
            // This screen then finishes, so back from the picker does not return here.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
