/*
 * Fills the contact rows from the account kept in Settings when the views are bound. The date of
 * birth arrives separately through setDateOfBirth and is drawn once both the date and its view
 * exist, whichever comes first.
 */
package ru.quarorel.dpsorder.fragments;

import android.text.TextUtils;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * Profile tab with the account's name, phone, e-mail and date of birth.
 */
@EFragment(R.layout.fragment_profile_contacts)
public class FragmentProfileContacts extends BaseDPSOrderFragment {

    @ViewById
    TextView profile_contacts_name, profile_contacts_phone, profile_contacts_email, profile_contacts_birthday;

    /**
     * Held so that a date passed in before view binding can be drawn later by initFragment.
     */
    private DateTime dateOfBirth;

    @AfterViews
    void initFragment() {
        Account account = Settings.getAccount();
        if (account != null) {
            // A missing first name becomes empty, and trim removes the leading space, so an empty
            // first name with a set last name shows the last name alone. With no account, the rows
            // keep their layout text.
            String name = TextUtils.isEmpty(account.first_name) ? "" : account.first_name;
            if (!TextUtils.isEmpty(account.last_name)) {
                name = (name + " " + account.last_name).trim();
            }
            profile_contacts_name.setText(name);
            profile_contacts_phone.setText(account.phone);
            profile_contacts_email.setText(account.email);
        }
        showDateOfBirth();
    }

    /**
     * May come before the views exist; the date is then shown once they are bound.
     */
    public void setDateOfBirth(DateTime dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
        showDateOfBirth();
    }

    private void showDateOfBirth() {
        if (profile_contacts_birthday != null && dateOfBirth != null) {
            // Joda pattern: day, month and four-digit year, separated by dots.
            profile_contacts_birthday.setText(dateOfBirth.toString("dd.MM.yyyy"));
        }
    }
}
