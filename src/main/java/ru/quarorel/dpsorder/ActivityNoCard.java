/*
 * Screen for an account without a loyalty card. Its register button opens the bonus card screen,
 * and up simply finishes.
 */
package ru.quarorel.dpsorder;

import android.content.Context;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The account has no loyalty card: offers the bonus card registration.
 */
@EActivity(R.layout.activity_no_card)
public class ActivityNoCard extends BaseDPSOrderActivity {

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Click(R.id.no_card_register)
    void register() {
        ActivityBonusCard_.intent(this).start();
        // Finished so that back from the bonus card screen does not land here again.
        finish();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // Up finishes instead of navigating to a parent screen.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
