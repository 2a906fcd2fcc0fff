/*
 * Settings screen that shows the chosen city and a push-notification switch. Row taps lead to the
 * about screen, the city picker, a support email chooser or the store page. Flipping the switch
 * saves the choice, updates the OneSignal subscription and logs an analytics event.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.onesignal.OneSignal;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityAboutApp_;
import ru.quarorel.dpsorder.ActivityCity_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.settings)
public class FragmentSettings extends BaseDPSOrderFragment {

    @ViewById(R.id.city_settings)
    TextView cityName;

    @OptionsMenuItem(R.id.card)
    MenuItem card;

    @ViewById(R.id.push_switch)
    SwitchCompat pushSwitch;

    @AfterViews
    void initFragment() {
        setHasOptionsMenu(true);
    }


    @Override
    public void onResume() {
        super.onResume();

        trackPage(AnalyticsPages.SETTINGS_PAGE);

        // Read again on every resume so a city picked in the city screen shows on return.
        cityName.setText(Settings.getCity());

        pushSwitch.setChecked(Settings.getPush());
        // The listener stores the new state first and then reads it back, so the subscription and
        // the logged event follow what Settings holds.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setPush(isChecked);
                OneSignal.setSubscription(Settings.getPush());

                if (Settings.getPush()) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.SWITCH_PUSH_ON);
                } else {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.SWITCH_PUSH_OFF);
                }
            }
        });
    }

    @Click(R.id.about_app_layout)
    void aboutApp() {
        ActivityAboutApp_.intent(this).start();
    }

    @Click(R.id.push_layout)
    void push() {
        // Toggling fires the change listener set in onResume, so tapping the row has the same
        // effect as tapping the switch.
        pushSwitch.toggle();
    }

    @Click(R.id.city_layout)
    void selectCity() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.CITY_CLICK);
        ActivityCity_.intent(this).start();
    }

    @Click(R.id.support_layout)
    void support() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.CONTACT_SUPPORT);
        // ACTION_SENDTO with a mailto URI offers only apps that handle email, addressed to the
        // feedback address held by RequestManager; the chooser lets the user pick one.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", RequestManager.getInstance().feedback_email, null)),
                getActivity().getResources().getString(R.string.chooser_email_title)));
    }

    @Click(R.id.mark_layout)
    void mark() {
        Utils.goToStore(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // card is filled in when the options menu is created, before this runs.
        card.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }
}
