/*
 * Shows the message extra as the bonus programme text under an action bar with up enabled, and up
 * closes the screen.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the bonus programme text.
 */
@EActivity(R.layout.activity_bonus_card_info)
public class ActivityBonusCardInfo extends BaseDPSOrderActivity {

    @Extra
    String message;

    @ViewById
    TextView bonus_card_info_message;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The text comes only from the extra; a missing extra leaves the view empty.
        bonus_card_info_message.setText(message);
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // Up only finishes, returning to the screen that opened this one.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
