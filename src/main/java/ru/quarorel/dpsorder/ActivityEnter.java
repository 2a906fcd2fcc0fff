/*
 * Shows a sign-in prompt titled from enter_screen_title; its button opens phone registration and
 * closes this screen.
 */
package ru.quarorel.dpsorder;

import android.content.Context;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sign-in entry for an anonymous user: it opens registration by phone and closes.
 * from_brand is true when the guest-card button of a brand or cuisine screen opened it.
 */
@EActivity(R.layout.activity_enter)
public class ActivityEnter extends BaseDPSOrderActivity {

    @Extra
    boolean from_brand;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.enter_screen_title);
    }

    @Click
    void enter_registration() {
        // from_brand is passed on as callByGuestCard. Finishing right away removes this screen, so
        // back from registration does not return here.
        ActivitySMSRegistration_.intent(this).callByGuestCard(from_brand).start();
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
