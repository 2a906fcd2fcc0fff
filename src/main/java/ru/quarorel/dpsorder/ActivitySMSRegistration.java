/*
 * Runs the registration flow. It shows the registration form in one frame, sends the stored
 * registration request to the server on a background thread, and handles the reply on the UI
 * thread. Callers set the request, and optionally the card model, through the setters before
 * calling sendRegistration; the request is read only when the background call runs. A successful
 * reply stores the API key, marks the user as not anonymous and starts background refreshes of
 * promotions, account, addresses and push player id. A failed or missing reply shows a blocking
 * dialog. Back navigation follows the fragment back stack, whose entries are named after fragment
 * classes.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;

import ru.quarorel.dpsorder.fragments.registration.FragmentRegistration;
import ru.quarorel.dpsorder.fragments.registration.FragmentRegistration_;
import ru.quarorel.dpsorder.fragments.registration.FragmentSMSCodeRegistration;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.server.model.RegistrationRequestResponse;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@EActivity(R.layout.activity_profile_sms_registration)
public class ActivitySMSRegistration extends BaseDPSOrderActivity {

    DialogFragment dialog;
    /**
     * Must be set before sendRegistration; while it is null, sendRegistration does nothing, so no
     * reply is handled and the progress indicator is not hidden.
     */
    private RegistrationRequest registrationRequest;
    /**
     * When the server returns no card number, this model is saved to Settings before the loyalty
     * card screen opens.
     */
    private RegisterCardRequestModel registerCardRequestModel;

    /**
     * The fragment most recently placed in the frame. switchFragment compares against it so a
     * fragment is not replaced by another of the same class.
     */
    Fragment mFragment;

    /**
     * Runs once the views are bound and opens the registration form with the promo and guest-card
     * flags taken from the intent extras.
     */
    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.registration);

        switchFragment(FragmentRegistration_.builder().promo(promo).callByGuestCard(callByGuestCard).build());
    }

    public Fragment getCurrentFragment() {
        return mFragment;
    }

    /**
     * This is a non-forced switch, so a fragment of the same simple class as the current one is
     * ignored.
     */
    public void switchFragment(Fragment fragment) {
        switchFragment(fragment, false);
    }

    /**
     * Replaces the frame content and pushes a back-stack entry named after the fragment's simple
     * class, which onBackPressed reads later. With isForce true the same-class check is skipped,
     * so the same screen can be shown again with new arguments. An IllegalStateException from the
     * transaction is printed and swallowed, and mFragment then keeps its old value because it is
     * assigned only after commit.
     */
    public void switchFragment(Fragment fragment, boolean isForce) {
        try {

            // Classes are compared by simple name only, so same-named fragments from different
            // packages count as equal.
            if (mFragment != null && fragment.getClass().getSimpleName().equals(mFragment.getClass().getSimpleName()) && !isForce) {
                return;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_registration_frame, fragment);
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.commit();

            mFragment = fragment;

        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the base context so Calligraphy can apply its custom fonts to inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The action bar's up arrow behaves exactly like the system back button.
     */
    @OptionsItem(android.R.id.home)
    void home() {
        onBackPressed();
    }

    /**
     * With at most one back-stack entry, which is just the initial form, the activity finishes
     * instead of popping to an empty frame. Otherwise the top entry's name decides: the
     * registration form finishes the activity, and in SMS builds leaving the SMS code screen calls
     * signOutSMSReq. super.onBackPressed then pops the top entry in both cases.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        if (backStackCount <= 1) {
            finish();
        } else {
            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(backStackCount - 1);
            // Drop the trailing "_" of the generated fragment class name
            String name = backStackEntry.getName().substring(0, backStackEntry.getName().length() - 1);

            if (name.equals(FragmentRegistration.class.getSimpleName())) {
                finish();
            }

            if (BuildConfig.SMS_REGISTRATION) {
                if (name.equals(FragmentSMSCodeRegistration.class.getSimpleName())) {
                    FragmentSMSCodeRegistration.signOutSMSReq();
                }
            }

            super.onBackPressed();
        }
    }


    /**
     * Filled from the intent extra before the views are bound. When true, the success dialog
     * closes without opening the profile screen, and the flag is passed on to the form and the
     * loyalty card screen.
     */
    @Extra
    boolean promo;

    /**
     * Passed unchanged to the registration form and the loyalty card screen.
     */
    @Extra
    boolean callByGuestCard;

    /**
     * The dialog's button records the click, opens the profile unless the flow was started for a
     * promo, and then closes this screen.
     */
    public void showDialogSuccess() {
        Utils.showGraduationDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                if (!promo) {
                    ActivityProfile_.intent(ActivitySMSRegistration.this).start();
                }
                finish();
            }
        });
    }

    /**
     * Reason codes the server may put in a failed registration reply; clearReason turns them into
     * user-facing messages.
     */
    private static final String ERROR_NOT_ENOUGH_PARAMS = "NOT_ENOUGH_PARAMS";
    private static final String ERROR_ACCOUNT_DUPLICATE = "ACCOUNT_DUPLICATE";
    private static final String ERROR_WRONG_CITY_ID = "WRONG_CITY_ID";
    private static final String ERROR_WRONG_PROMO_CODE = "WRONG_PROMO_CODE";

    /**
     * Maps a server reason code to a message, and any unknown or missing code to the generic text.
     */
    private String clearReason(String reason) {
        // Null is handled first because a switch on a null String throws NullPointerException.
        if (reason == null) return getString(R.string.registration_default);

        switch (reason) {
            case ERROR_NOT_ENOUGH_PARAMS:
                return getString(R.string.registration_not_enough_params);
            case ERROR_ACCOUNT_DUPLICATE:
                return getString(R.string.registration_account_duplicate);
            case ERROR_WRONG_CITY_ID:
                return getString(R.string.registration_wrong_city_id);
            case ERROR_WRONG_PROMO_CODE:
                return getString(R.string.registration_wrong_promo_code);
            default:
                return getString(R.string.registration_default);
        }
    }


    /**
     * Runs on a background thread and only asks the request manager to reload the user's
     * promotions.
     */
    @Background
    void refreshPromotions() {
        Log.e("LOGGER", "getPromotionsForUserFromServer5");
        RequestManager.getInstance().getPromotionsForUserFromServer();
    }

    /**
     * Fetches the account using the API key stored just before this call. A null result leaves the
     * saved account as it was. It then calls updateAddresses, which runs as a separate background
     * task.
     */
    @Background
    void updateSavedAccount() {
        Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
        if (account != null) Settings.setAccount(account);
        updateAddresses();
    }

    public void setRegistrationRequest(RegistrationRequest registrationRequest) {
        this.registrationRequest = registrationRequest;
    }

    public void setRegisterCardRequestModel(RegisterCardRequestModel registerCardRequestModel) {
        this.registerCardRequestModel = registerCardRequestModel;
    }

    /**
     * An empty or null Firebase ID token selects the plain registration; any other token selects
     * the SMS-verified one. The reply, which may be null, goes to onSendRegistrationRequest on the
     * UI thread.
     */
    @Background
    public void sendRegistration(String firebase_id_token) {
        if (registrationRequest != null) {
            if (TextUtils.isEmpty(firebase_id_token)) {
                onSendRegistrationRequest(RequestManager.getInstance().sendRegistration(registrationRequest));
            } else {
                onSendRegistrationRequest(RequestManager.getInstance().sendRegistrationSMS(registrationRequest, firebase_id_token));
            }
        }
    }

    /**
     * After hiding the progress indicator, handles three cases: a successful reply, a reply with
     * success set to false, or no reply at all, which is reported as a missing connection.
     */
    @UiThread
    void onSendRegistrationRequest(RegistrationRequestResponse requestResponse) {
        Utils.hideProgress();
        if (requestResponse != null) {
            if (requestResponse.success) {

                trackEvent(AnalyticsEventCategory.REGISTRATION, AnalyticsEvents.USER_REGISTERED);

                // In loyalty-card builds, a success without a card number opens the card screen
                // with the same flags and closes this one. When a card number is returned, the
                // success dialog is shown instead.
                if (BuildConfig.LOYALTY_CARD) {
                    if (TextUtils.isEmpty(requestResponse.card_number)) {
                        if (registerCardRequestModel != null) {
                            Settings.updateRegisterCardRequestModel(registerCardRequestModel);
                        }
                        ActivityBonusCard_.intent(this).promo(promo).callByGuestCard(callByGuestCard).onRegistration(true).startForResult(REQUEST_REGISTER_LOYALTY_CARD);
                        finish();
                    } else {
                        showDialogSuccess();
                        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_SUCCESS_REGISTRATION_DIALOG);
                    }
                } else {
                    showDialogSuccess();
                    trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_SUCCESS_REGISTRATION_DIALOG);
                }

                // These steps run after every successful branch. The API key must be stored before
                // updateSavedAccount, because that background task reads it from Settings.
                userLoggedIn(requestResponse.api_key);

                Settings.setApiKey(requestResponse.api_key);

                Settings.setAnonymous(false);

                refreshPromotions();

                updateSavedAccount();

                setOSPlayerId();
            } else {
                trackEvent(AnalyticsEventCategory.REGISTRATION, AnalyticsEvents.ERROR_USER_REGISTRATION);
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySMSRegistration.this);
                builder.setTitle(null);
                // The OK button closes the registration screen, so after a rejection the user
                // leaves the flow.
                builder.setMessage(clearReason(requestResponse.reason));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                        finish();
                    }
                });
                builder.create().show();
                trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_ERROR_REGISTRATION_DIALOG);
            }
        } else {
            // Unlike the rejection dialog, OK here only records the click and keeps the activity
            // and its current fragment open.
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySMSRegistration.this);
            builder.setTitle(null);
            builder.setMessage(R.string.no_internet_connection);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                }
            });
            builder.create().show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        }
    }

    /**
     * Both calls run in this order on one background thread, so addresses are copied before they
     * are fetched.
     */
    @Background
    void updateAddresses() {
        RequestManager.getInstance().copyAddressesBetweenAccounts();
        RequestManager.getInstance().getAddresses();
    }

    @Background
    void setOSPlayerId() {
        RequestManager.getInstance().setOSPlayerId();
    }

    //loyalty card
    final int REQUEST_REGISTER_LOYALTY_CARD = 3349;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

}
