/*
 * Subclass that wires up the annotated behaviour of ActivitySMSRegistration. It reads the promo
 * and callByGuestCard extras, runs initActivity once the content view is set, and routes the up
 * button to home. It moves every background method onto BackgroundExecutor and the reply handler
 * onto the UI thread. Each override wraps a call to the parent method, so the logic stays in the
 * parent. IntentBuilder_ builds the intent that starts this activity from a context, a platform
 * fragment or a support fragment.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.server.model.RegistrationRequestResponse;

public final class ActivitySMSRegistration_ extends ActivitySMSRegistration
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them
     * back.
     */
    public final static String PROMO_EXTRA = "promo";
    public final static String CALL_BY_GUEST_CARD_EXTRA = "callByGuestCard";
    /**
     * Holds the listeners registered during onCreate and tells them when a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Installs this activity's notifier while init_ reads the extras and registers the activity as
     * a listener, then restores the previous notifier after super.onCreate. setContentView then
     * fires onViewChanged, which runs initActivity, so the flags are already read when
     * initActivity uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_profile_sms_registration);
    }

    /**
     * Lets view-binding code look up views through this activity.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Each setContentView variant notifies the listeners, so initActivity runs again whenever the
     * content view is replaced.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry points for starting this activity. The fragment variants make startForResult deliver
     * the result to that fragment.
     */
    public static ActivitySMSRegistration_.IntentBuilder_ intent(Context context) {
        return new ActivitySMSRegistration_.IntentBuilder_(context);
    }

    public static ActivitySMSRegistration_.IntentBuilder_ intent(Fragment fragment) {
        return new ActivitySMSRegistration_.IntentBuilder_(fragment);
    }

    public static ActivitySMSRegistration_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ActivitySMSRegistration_.IntentBuilder_(supportFragment);
    }

    /**
     * Sends the up button to home() and leaves every other item to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            home();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A missing extra leaves the field at its current value, false on first creation, rather than
     * resetting it.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(PROMO_EXTRA)) {
                this.promo = extras_.getBoolean(PROMO_EXTRA);
            }
            if (extras_.containsKey(CALL_BY_GUEST_CARD_EXTRA)) {
                this.callByGuestCard = extras_.getBoolean(CALL_BY_GUEST_CARD_EXTRA);
            }
        }
    }

    /**
     * Reads the flags again when a new intent replaces the current one.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        initActivity();
    }

    /**
     * Posts the parent handler to the main thread with no delay, so the background registration
     * task can call it safely from its own thread.
     */
    @Override
    void onSendRegistrationRequest(RegistrationRequestResponse requestResponse) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActivitySMSRegistration_.super.onSendRegistrationRequest(requestResponse);
            }
        }, 0L);
    }

    /**
     * Each background override queues the parent method as a task with no delay, id or serial key.
     * Any throwable it raises is passed to the thread's default uncaught-exception handler.
     */
    @Override
    void refreshPromotions() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ActivitySMSRegistration_.super.refreshPromotions();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void updateSavedAccount() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ActivitySMSRegistration_.super.updateSavedAccount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * The token is captured as final for the task. The parent reads registrationRequest only when
     * the task runs, not when this method is called.
     */
    @Override
    public void sendRegistration(final String firebase_id_token) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ActivitySMSRegistration_.super.sendRegistration(firebase_id_token);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void updateAddresses() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ActivitySMSRegistration_.super.updateAddresses();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void setOSPlayerId() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ActivitySMSRegistration_.super.setOSPlayerId();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds the intent for this activity. The source it was created from decides which object
     * starts the activity in startForResult.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActivitySMSRegistration_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ActivitySMSRegistration_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ActivitySMSRegistration_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ActivitySMSRegistration_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Tries the support fragment first, then the platform fragment, then an Activity context.
         * A plain non-Activity context cannot receive results, so it starts the activity with
         * startActivity and the request code is dropped.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Sets the boolean extra that injectExtras_ reads. For example, promo(true) makes the
         * success dialog close without opening the profile.
         */
        public ActivitySMSRegistration_.IntentBuilder_ promo(boolean promo) {
            return super.extra(PROMO_EXTRA, promo);
        }

        public ActivitySMSRegistration_.IntentBuilder_ callByGuestCard(boolean callByGuestCard) {
            return super.extra(CALL_BY_GUEST_CARD_EXTRA, callByGuestCard);
        }

    }

}
