/*
 * Shows the user's profile as a tabbed pager of address, contacts and, when
 * BuildConfig.BIND_CREDIT_CARD is set, cards fragments, and handles log-out. initActivity builds
 * fragmentList once after the views are bound; the pager adapter reads that list live, and the tab
 * strip is bound to the pager and styled in code. The menu's out item opens a confirmation dialog
 * whose positive button clears the stored account, history and addresses, starts an anonymous
 * sign-in in the background and finishes the screen. setDateOfBirth pushes a date into the
 * contacts fragment held in the list.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.joda.time.DateTime;

import ru.quarorel.dpsorder.fragments.FragmentProfileAddress_;
import ru.quarorel.dpsorder.fragments.FragmentProfileCards_;
import ru.quarorel.dpsorder.fragments.FragmentProfileContacts;
import ru.quarorel.dpsorder.fragments.FragmentProfileContacts_;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

@EActivity(R.layout.activity_profile_layout)
public class ActivityProfile extends BaseDPSOrderActivity {

    public List<Fragment> getFragmentList() {
        return fragmentList;
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * Forwards to each FragmentProfileContacts in the list; before initActivity fills the list
     * this does nothing.
     */
    public void setDateOfBirth(DateTime dateOfBirth) {
        for (Fragment frag : fragmentList) {
            if (frag instanceof FragmentProfileContacts) {
                ((FragmentProfileContacts) frag).setDateOfBirth(dateOfBirth);
            }
        }
    }

    @ViewById
    ViewPager pager;

    @ViewById
    TextView profile_name;

    @ViewById
    PagerSlidingTabStrip tabs;

    @StringArrayRes
    String[] titles_profile;

    /**
     * Filled once in initActivity; its size is both the page count and the offscreen limit.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.PROFILE_PAGE);
    }

    @AfterViews
    void initActivity() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Settings.clearLocalHistory();

        Account account = Settings.getAccount();

        // Insertion order is tab order and must match titles_profile, which getPageTitle indexes
        // by position; with cards enabled the array needs at least three entries.
        fragmentList.add(FragmentProfileAddress_.builder().build());
        fragmentList.add(FragmentProfileContacts_.builder().build());

        if (BuildConfig.BIND_CREDIT_CARD) {
            fragmentList.add(FragmentProfileCards_.builder().build());
        }

        // A limit equal to the page count, e.g. 3 with cards, keeps every fragment alive, so
        // switching tabs does not rebuild them.
        pager.setOffscreenPageLimit(fragmentList.size());
        pager.setAdapter(new AppSectionsPagerAdapter(getSupportFragmentManager()));
        // Greets by first name only when an account exists and its first_name is non-empty;
        // otherwise the generic greeting is shown.
        if (account != null && !TextUtils.isEmpty(account.first_name))
            profile_name.setText(getString(R.string.hello_profile_name, account.first_name));
        else
            profile_name.setText(getText(R.string.hello_profile));


        tabs.setIndicatorColorResource(R.color.tabs_color);
        tabs.setDividerColorResource(android.R.color.transparent);
        tabs.setUnderlineColorResource(R.color.tabs_color);

        tabs.setShouldExpand(true);
        // applyDimension converts 16sp to pixels and the cast truncates, e.g. a scaled density of
        // 2.0 gives 32 px; the 5dp indicator below gives 10 px at density 2.0.
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));

        tabs.setTextColorResource(R.color.tabs_color);
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));

        tabs.setAllCaps(false);

        tabs.setTypeface(TypefaceUtils.load(getAssets(), getString(R.string.font_light)), Typeface.NORMAL);
        // Bind the tabs to the ViewPager
        tabs.setViewPager(pager);

        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and re-request
        // every page, which getItem answers with the same fragment instances.
        pager.getAdapter().notifyDataSetChanged();


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.out:
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.LOG_OUT_CLICK);
                dialogBox();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    public void dialogBox() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                ActivityProfile.this);
        alertDialogBuilder.setMessage(getString(R.string.exit_warning));


        alertDialogBuilder.setPositiveButton(R.string.exit_profile,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // These steps run in order on the UI thread; unbindOSPlayerId and
                        // setAnonymous only queue background work, so the account and history are
                        // already cleared when the anonymous sign-in starts.
                        userLogOut();
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                        unbindOSPlayerId(Settings.getApiKey());
                        Settings.clearAccount();
                        Settings.clearLocalHistory();

                        setAnonymous();

                        RealmManager.getInstance().clearAddresses();

                        // Finishes without waiting for the anonymous sign-in, which continues in
                        // the background.
                        ActivityProfile.this.finish();
                    }
                });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEGATIVE_CLICK);
                    }
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

        // Logged once per dialog opening, whichever button the user then picks.
        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_LOG_OUT_DIALOG);


    }

    @Background
    void setAnonymous() {

        // Runs off the UI thread; a null response ends the method with no message.
        AccountResponse item = RequestManager.getInstance().signInAsAnonym();

        if (item != null) {
            if (item.success) {
                // The new key is stored first because the account request below reads it back
                // through Settings.getApiKey.
                userLoggedIn(item.api_key);
                Settings.setApiKey(item.api_key);
                Settings.setAnonymous(true);
                RequestManager.getInstance().getPromotionsForUserFromServer();
                Log.e("LOGGER", "getPromotionsForUserFromServer3");

                Account acc = RequestManager.getInstance().getAccount(Settings.getApiKey());
                // The account is saved only when its request answers with success.
                if (acc != null && acc.success) {
                    Settings.setAccount(acc);
                }

            } else {

                switch (item.reason) {
                    case "NOT_ENOUGH_PARAMS":

                        break;
                    case "WRONG_CITY_ID":

                        break;
                }
                // An unsuccessful response ends in the anonymous sign-in error dialog.
                Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));
            }
        }

    }


    @Background
    void unbindOSPlayerId(String playerId) {
        RequestManager.getInstance().removeOSPlayerId();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {


        AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            // Returns the prebuilt instance at that index rather than creating one; i runs from 0
            // to getCount() - 1.
            return fragmentList.get(i);

        }


        @Override
        public Parcelable saveState() {
            Bundle state = (Bundle) super.saveState();
            // Without these saved states the adapter restores no earlier fragment state after
            // recreation, so the fragments from fragmentList start fresh.
            state.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out

            return state;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return titles_profile[position];
        }

        @Override
        public int getItemPosition(Object object) {

            return POSITION_NONE;

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the fonts set in this screen's layouts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
