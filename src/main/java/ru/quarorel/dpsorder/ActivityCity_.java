/*
 * Concrete version of ActivityCity that binds city_listView after the layout is set, calls
 * initActivity, moves getCities to a background executor and onGetCities to the main thread, and
 * builds intents for starting the screen. onCreate installs its own OnViewChangedNotifier while
 * the superclass is created, so the listener registration in init_ lands on this activity, then
 * restores the previous notifier and sets the layout. Each setContentView overload fires
 * notifyViewChanged, which calls onViewChanged. IntentBuilder_ can start the screen from a
 * Context, a framework fragment or a support fragment.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.server.model.CityModel;

public final class ActivityCity_
    extends ActivityCity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the notifier that was active, so it can be put back after
        // super.onCreate; init_ registers this activity with onViewChangedNotifier_, the one
        // active at that moment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout goes through the override below, so the views are bound and
        // initActivity runs right here.
        setContentView(R.layout.city_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: T comes from the caller's expected type, and a mismatch surfaces
        // as a ClassCastException at the caller.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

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

    public static ActivityCity_.IntentBuilder_ intent(Context context) {
        return new ActivityCity_.IntentBuilder_(context);
    }

    public static ActivityCity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new ActivityCity_.IntentBuilder_(supportFragment);
    }

    public static ActivityCity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ActivityCity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The list view must be looked up before initActivity, because makeCityList sets its
        // adapter and click listener.
        city_listView = ((ListView) hasViews.internalFindViewById(R.id.city_listView));
        initActivity();
    }

    @Override
    void onGetCities(final List<CityModel> cityList) {
        // Posts the superclass method to the main thread with no delay, so the adapter and list
        // view are only touched on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActivityCity_.super.onGetCities(cityList);
            }
        }, 0L);
    }

    @Override
    void getCities() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                // Anything thrown by the request is passed to the default uncaught-exception
                // handler instead of being lost in the executor thread.
                try {
                    ActivityCity_.super.getCities();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActivityCity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, depending on which constructor ran; startForResult checks
         * the support fragment first, then the framework fragment.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ActivityCity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context for building the intent.
            super(fragment.getActivity(), ActivityCity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ActivityCity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    // A context that is not an Activity cannot receive a result, so it falls back
                    // to a plain startActivity and requestCode goes unused.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
