/*
 * Subclass that supplies the lifecycle wiring for FragmentRestaurant. It inflates
 * restaurant_layout, binds listRestaurant once the view exists and then calls initFragment. It
 * runs refreshRestaurants on a background executor and onRefreshRestaurants on the main thread.
 * Instances are created through builder(), which passes its arguments to the new fragment.
 */
package ru.quarorel.dpsorder.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class FragmentRestaurant_
    extends FragmentRestaurant
    implements HasViews, OnViewChangedListener
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is installed only while init_ registers this fragment as a
        // listener, and then the previous one is restored, so the registration lands on this
        // fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflates the layout itself only when the superclass supplied no view.
            contentView_ = inflater.inflate(R.layout.restaurant_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Dropping the view references after destruction means code touching listRestaurant
        // afterwards sees null.
        listRestaurant = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, so the list binding and initFragment repeat every time the view
        // is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listRestaurant = ((StickyListHeadersListView) hasViews.internalFindViewById(R.id.listRestaurant));
        initFragment();
    }

    @Override
    void onRefreshRestaurants() {
        // Posts the rebuild to the main thread with no delay, since the caller runs on a
        // background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FragmentRestaurant_.super.onRefreshRestaurants();
            }
        }, 0L);
    }

    @Override
    void refreshRestaurants() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    FragmentRestaurant_.super.refreshRestaurants();
                } catch (Throwable e) {
                    // A failure during the fetch is handed to the default uncaught-exception
                    // handler instead of vanishing on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentRestaurant>
    {


        @Override
        public FragmentRestaurant build() {
            FragmentRestaurant_ fragment_ = new FragmentRestaurant_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
