/*
 * Subclass that wires FragmentSMSCodeRegistration into the fragment lifecycle. onCreate registers
 * the fragment for view notifications and copies arguments into phone, promo and callByGuestCard.
 * onViewCreated then fires onViewChanged, which looks up the views, attaches the two click
 * handlers and calls initFragment. onDestroyView drops the view references. FragmentBuilder_
 * stores arguments in a Bundle under the same keys that injectFragmentArguments_ reads back.
 */
package ru.quarorel.dpsorder.fragments.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.R;

public final class FragmentSMSCodeRegistration_
    extends FragmentSMSCodeRegistration
    implements HasViews, OnViewChangedListener
{

    public static final String CALL_BY_GUEST_CARD_ARG = "callByGuestCard";
    public static final String PHONE_ARG = "phone";
    public static final String PROMO_ARG = "promo";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current, so that the registration in init_ lands on it,
        // then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is unset
        // then.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the parent supplies no view, the layout is inflated here. Passing false leaves
        // attaching it to the fragment system.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_registration_sms_code, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every view reference so nothing points at a destroyed view hierarchy.
        contentView_ = null;
        code_edit = null;
        code_confirm = null;
        timer_edit = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only after the view exists, so the lookups in onViewChanged can find the children.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentSMSCodeRegistration_.FragmentBuilder_ builder() {
        return new FragmentSMSCodeRegistration_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        code_edit = ((EditText) hasViews.internalFindViewById(R.id.code_edit));
        code_confirm = ((TextView) hasViews.internalFindViewById(R.id.code_confirm));
        timer_edit = ((TextView) hasViews.internalFindViewById(R.id.timer_edit));
        View view_buttonApply = hasViews.internalFindViewById(R.id.buttonApply);
        // A layout without the button simply gets no apply handler.
        if (view_buttonApply!= null) {
            view_buttonApply.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentSMSCodeRegistration_.this.buttonApply();
                }

            });
        }
        if (timer_edit!= null) {
            timer_edit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FragmentSMSCodeRegistration_.this.resendCode();
                }

            });
        }
        // Runs last, after views and click listeners are set, because initFragment writes to
        // code_confirm and relies on timer_edit.
        initFragment();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Missing keys leave the field defaults: phone null, and both flags false.
        if (args_ != null) {
            if (args_.containsKey(PHONE_ARG)) {
                phone = args_.getString(PHONE_ARG);
            }
            if (args_.containsKey(PROMO_ARG)) {
                promo = args_.getBoolean(PROMO_ARG);
            }
            if (args_.containsKey(CALL_BY_GUEST_CARD_ARG)) {
                callByGuestCard = args_.getBoolean(CALL_BY_GUEST_CARD_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentSMSCodeRegistration_.FragmentBuilder_, FragmentSMSCodeRegistration>
    {


        @Override
        public FragmentSMSCodeRegistration build() {
            FragmentSMSCodeRegistration_ fragment_ = new FragmentSMSCodeRegistration_();
            // args is the Bundle filled by the phone, promo and callByGuestCard setters below.
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter returns this for chaining. The value is read back only if build() is called
         * afterwards.
         */
        public FragmentSMSCodeRegistration_.FragmentBuilder_ phone(String phone) {
            args.putString(PHONE_ARG, phone);
            return this;
        }

        public FragmentSMSCodeRegistration_.FragmentBuilder_ promo(boolean promo) {
            args.putBoolean(PROMO_ARG, promo);
            return this;
        }

        public FragmentSMSCodeRegistration_.FragmentBuilder_ callByGuestCard(boolean callByGuestCard) {
            args.putBoolean(CALL_BY_GUEST_CARD_ARG, callByGuestCard);
            return this;
        }

    }

}
