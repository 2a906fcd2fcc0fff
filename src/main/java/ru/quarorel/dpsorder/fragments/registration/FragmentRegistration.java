/*
 * Collects the registration data and requires name and phone. The data is stored as a
 * RegistrationRequest in the hosting ActivitySMSRegistration, plus a RegisterCardRequestModel when
 * the build sets LOYALTY_CARD. With SMS_REGISTRATION, the flow continues in
 * FragmentSMSCodeRegistration, which receives the phone and both fragment arguments. Otherwise the
 * host sends the registration at once behind a progress indicator.
 */
package ru.quarorel.dpsorder.fragments.registration;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivitySMSRegistration;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.fragments.BaseDPSOrderFragment;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Registration form hosted by ActivitySMSRegistration: name, phone, e-mail and, for promo
 * launches, a promo code. Submit hands the request to the host and goes on to the SMS code.
 */
@EFragment(R.layout.fragment_registration)
public class FragmentRegistration extends BaseDPSOrderFragment {

    /**
     * Set through the generated builder. It decides both whether the promo field is shown and
     * whether its text is sent.
     */
    @FragmentArg
    boolean promo;

    /**
     * Not read here; it is only passed on to the SMS code step.
     */
    @FragmentArg
    boolean callByGuestCard;

    @ViewById
    EditText registration_name, registration_phone, registration_email, registration_promo_code;

    @AfterViews
    void initFragment() {
        registration_promo_code.setVisibility(promo ? View.VISIBLE : View.GONE);
    }

    @Click(R.id.registration_submit)
    void submit() {
        String name = registration_name.getText().toString().trim();
        String phone = registration_phone.getText().toString().trim();
        String email = registration_email.getText().toString().trim();

        // E-mail may be empty and is then sent as an empty string; only name and phone block the
        // submit.
        if (name.isEmpty() || phone.isEmpty()) {
            Toast.makeText(getActivity(), R.string.registration_fill_name_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // The cast requires the host to be ActivitySMSRegistration; any other host throws
        // ClassCastException here.
        ActivitySMSRegistration activity = (ActivitySMSRegistration) getActivity();

        RegistrationRequest request = new RegistrationRequest();
        request.name = name;
        request.phone = phone;
        request.email = email;
        // Null when the launch is not a promo one. RequestManager.toFieldMap drops null fields, so
        // no promo code goes to the server in that case.
        request.promo_code = promo ? registration_promo_code.getText().toString().trim() : null;
        request.city_id = Settings.getCityId();
        // Stored on the host before the next step, so either sending path finds the request there.
        activity.setRegistrationRequest(request);

        if (BuildConfig.LOYALTY_CARD) {
            RegisterCardRequestModel cardRequest = new RegisterCardRequestModel();
            cardRequest.name = name;
            cardRequest.phone = phone;
            cardRequest.email = email;
            activity.setRegisterCardRequestModel(cardRequest);
        }

        if (BuildConfig.SMS_REGISTRATION) {
            activity.switchFragment(FragmentSMSCodeRegistration_.builder()
                    .phone(phone)
                    .promo(promo)
                    .callByGuestCard(callByGuestCard)
                    .build(), true);
        } else {
            // Without the SMS step, the host sends right away, with null as its argument.
            Utils.showProgress(getActivity());
            activity.sendRegistration(null);
        }
    }
}
