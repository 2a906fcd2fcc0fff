/*
 * Sends a loyalty card request built from a form with name, phone and email. initActivity prefills
 * the form from the stored request, or else from the account. submit checks the form and hands it
 * to a background call. The result returns to the UI thread, which closes the screen or shows an
 * error dialog. On success, the account is fetched again and stored, so later reads of Settings
 * see the current account.
 */
package ru.quarorel.dpsorder;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Loyalty card request: the form starts from the stored register-card request (left by the
 * registration) or else from the account, and is sent to the server.
 */
@EActivity(R.layout.activity_bonus_card)
public class ActivityBonusCard extends BaseDPSOrderActivity {

    @Extra
    boolean promo;

    @Extra
    boolean callByGuestCard;

    @Extra
    boolean onRegistration;

    @ViewById
    EditText bonus_card_name, bonus_card_phone, bonus_card_email;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RegisterCardRequestModel model = Settings.getRegisterCardRequestModel();
        if (model != null) {
            bonus_card_name.setText(model.name);
            bonus_card_phone.setText(model.phone);
            bonus_card_email.setText(model.email);
        } else {
            Account account = Settings.getAccount();
            if (account != null) {
                String name = TextUtils.isEmpty(account.first_name) ? "" : account.first_name;
                // The last name is appended after a space and the result trimmed, so a last name
                // alone gives "Smith" and "Anna" with "Smith" gives "Anna Smith".
                if (!TextUtils.isEmpty(account.last_name)) {
                    name = (name + " " + account.last_name).trim();
                }
                bonus_card_name.setText(name);
                bonus_card_phone.setText(account.phone);
                bonus_card_email.setText(account.email);
            }
        }
    }

    @Click(R.id.bonus_card_submit)
    void submit() {
        RegisterCardRequestModel model = new RegisterCardRequestModel();
        model.name = bonus_card_name.getText().toString().trim();
        model.phone = bonus_card_phone.getText().toString().trim();
        model.email = bonus_card_email.getText().toString().trim();

        // Name and phone are required; email may stay empty.
        if (model.name.isEmpty() || model.phone.isEmpty()) {
            Toast.makeText(this, R.string.bonus_card_fill_name_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // The progress shown here is hidden in onSendCardRequest on every outcome.
        Utils.showProgress(this);
        sendCardRequest(model);
    }

    @Background
    void sendCardRequest(RegisterCardRequestModel model) {
        // Runs off the UI thread; a null response means no reply, and success false means a
        // refusal with a reason.
        ServerJobIdRequest response = RequestManager.getInstance().registerCardRequest(model);
        if (response != null && response.success) {
            // the account now holds the card: refresh it, as the splash loads it
            Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
            // The refreshed account is stored only when it came back with success; otherwise the
            // old one stays.
            if (account != null && account.success) Settings.setAccount(account);
        }
        onSendCardRequest(response);
    }

    @UiThread
    void onSendCardRequest(ServerJobIdRequest response) {
        Utils.hideProgress();
        if (response != null && response.success) {
            Toast.makeText(this, R.string.bonus_card_request_sent, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A missing response reads as no connection; a refusal shows the server's reason in the
        // dialog.
        String message = response == null
                ? getString(R.string.no_internet_connection)
                : getString(R.string.bonus_card_request_error, response.reason);
        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
