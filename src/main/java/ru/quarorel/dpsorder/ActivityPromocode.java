/*
 * Shows the user's referral promocode with a title and text about the referral bonus, and lets the
 * user share or copy it. The code comes from the stored account or, when that has none, from an
 * account request. The title and text come from cached app settings, then from values saved in
 * Settings, then from one network fetch. Background loaders hand each result to a UI-thread
 * method, and onGetSettings alone chooses between these sources and the connection-error dialog.
 * Loaded settings are written to Settings so later visits can show them without a fetch.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;

@EActivity(R.layout.activity_promocode)
public class ActivityPromocode extends BaseDPSOrderActivity {

    /**
     * Null until a settings load arrives non-null; help uses it first and otherwise falls back to
     * the stored help text.
     */
    @Nullable
    AppSettings appSettings;

    @ViewById
    TextView promocode_title;

    @ViewById
    TextView promocode_text;

    @ViewById
    TextView promocode_body;

    @ViewById
    TextView promocode_holder;

    @ViewById
    TextView promocode_help;

    @ViewById
    ImageView promocode_copy_image;

    @ViewById
    Button promocode_share;

    /**
     * Starts at creation time, so a copy in the first two seconds on screen shows no toast.
     */
    long previousCopyClick = System.currentTimeMillis();
    /**
     * True until a null settings result has started the network fetch; after that a null result
     * goes to the dialog check instead.
     */
    boolean firstCacheError = true;
    /**
     * Set once that network fetch has answered null; only its failure ends in the error dialog.
     */
    volatile boolean settingsFetchFailed;

    @AfterViews
    void initActivity() {
        promocode_title.setTypeface(Utils.getFontMedium(this));
        promocode_text.setTypeface(Utils.getFontLight(this));
        promocode_body.setTypeface(Utils.getFontLight(this));
        promocode_holder.setTypeface(Utils.getFontLight(this));
        promocode_help.setTypeface(Utils.getFontLightItalic(this));
        promocode_share.setTypeface(Utils.getFontLight(this));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Account account = Settings.getAccount();

        // Only starts the cached load; its result arrives later through onGetSettings, after the
        // promocode branch below has run.
        getCachedSettings();

        // A stored non-empty referrer_code is shown at once; otherwise the account is requested
        // from the server.
        if (account != null && !account.referrer_code.isEmpty()) {
            promocode_body.setText(account.referrer_code);
        } else {
            getPromocode();
        }
    }

    @Click(R.id.promocode_share)
    void share() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.SHARE_CLICK);
        // With no code shown yet, the button does nothing beyond the analytics event.
        if (!promocode_body.getText().toString().isEmpty()) {

            String text = getString(R.string.promocode_share_text,
                    promocode_body.getText(),
                    getString(R.string.app_name),
                    "https://shop.example/getapp");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            // A chooser lets the user pick which app receives the plain-text share.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
    }

    @Click(R.id.promocode_help)
    void help() {
        // Prefers the loaded settings' description; with none loaded, the stored help text is
        // shown only when it is non-empty.
        if (appSettings != null) {
            Utils.showPromocodeHelpDialog(this, appSettings.getBonusReferalDescription());
        }
        else
        {
        String text = Settings.getPromocodeHelp();
        if (!text.isEmpty())
        {
        Utils.showPromocodeHelpDialog(this, text);

        }

       }
    }

    @Click(R.id.promocode_copy_image)
    @LongClick(R.id.promocode_body_layout)
    void copy() {
        String text = promocode_body.getText().toString();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("Promocode Value", text);

        clipboard.setPrimaryClip(clip);


        // Throttles the toast, not the copy: if the last toast was at T, a copy at T+1.5 s shows
        // none and one at T+2.5 s shows one and moves T.
        if (System.currentTimeMillis() - previousCopyClick > 2000) {
            Toast.makeText(this, R.string.promocode_copy_toast, Toast.LENGTH_SHORT).show();
            previousCopyClick = System.currentTimeMillis();
        }
    }


    @OptionsItem(android.R.id.home)
    void home() {
        onBackPressed();
    }

    @Background
    void getCachedSettings() {
        AppSettings item = RequestManager.getInstance().getCachedAppSettings();

        onGetSettings(item);
    }

    @Background
    void getSettings() {
        AppSettings item = RequestManager.getInstance().getAppSettings();
        // Set before onGetSettings is posted, so the UI thread sees the flag for this very result.
        settingsFetchFailed = item == null;

        onGetSettings(item);
    }

    /**
     * Order: use loaded settings and persist them, else use stored title and text, else fetch once
     * from the server, and when that fetch fails show a dialog that leaves the screen on OK.
     */
    @UiThread
    void onGetSettings(AppSettings item) {
        // Hides the progress indicator for every outcome, including those that change nothing.
        Utils.hideProgress();

        if (item != null) {

            appSettings = item;

            promocode_title.setText(item.getBonusTitleForReferal());
            promocode_text.setText(item.getBonusTextForReferal());

            // Persists the values that checkRequiredCachedFields and help read, so a later visit
            // with no cached settings can still show title and text.
            Settings.setPromocodeTitle(item.getBonusTitleForReferal());
            Settings.setPromocodeText(item.getBonusTextForReferal());
            Settings.setPromocodeHelp(item.getBonusReferalDescription());
            Settings.setPromocodeReferBonus(item.getBonusForRefer());
            Settings.setPromocodeReferalBonus(item.getBonusForReferal());
        } else {

            // A null from the one network fetch returns here with firstCacheError already false
            // and ends in the dialog. A second cached load that answers null before the fetch's
            // answer is shown waits for it.
            if (checkRequiredCachedFields()) {
                // Stored values are enough, so there is no fetch and no dialog; appSettings stays
                // null, so help uses the stored help text and onResume loads the cache again.
                promocode_title.setText(Settings.getPromocodeTitle());
                promocode_text.setText(Settings.getPromocodeText());
            } else if (firstCacheError) {
                getSettings();
                firstCacheError = false;
            } else if (settingsFetchFailed) {

                trackError(AnalyticsEvents.SERVER_UNREACHABLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(null);
                builder.setMessage(R.string.no_internet_connection);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);

                        // Leaves on OK because the screen has no title or text to show.
                        ActivityPromocode.this.onBackPressed();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
            }
        }

    }


    @Background
    void getPromocode() {
        // Uses the currently stored api key; a null reply leads to the error dialog.
        Account item = RequestManager.getInstance().getAccount(Settings.getApiKey());
        onGetPromocode(item);
    }

    @UiThread
    void onGetPromocode(Account item) {
        Utils.hideProgress();

        if (item != null) {
            // A reply with an empty code leaves the body unchanged, so share stays inactive.
            if (!item.referrer_code.isEmpty()) {
                promocode_body.setText(item.referrer_code);
            }
        } else {

            trackError(AnalyticsEvents.SERVER_UNREACHABLE);

            // No dialog is built for a screen that is already finishing.
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(null);
                builder.setMessage(R.string.no_internet_connection);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEUTRAL_CLICK);

                        ActivityPromocode.this.onBackPressed();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this is a second cached load next to the one from initActivity. Both
        // results go to onGetSettings and share firstCacheError; a null here while the one
        // network fetch runs shows no dialog.
        if (appSettings == null) {
            getCachedSettings();
        }
    }

    private boolean checkRequiredCachedFields() {
        // Only title and text are required; the help and the two bonus values may be empty.
        return !Settings.getPromocodeTitle().isEmpty() && !Settings.getPromocodeText().isEmpty();
    }
}
