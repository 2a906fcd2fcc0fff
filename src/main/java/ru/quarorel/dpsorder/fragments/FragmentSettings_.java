/*
 * Subclass that supplies the view and menu wiring for FragmentSettings. It inflates the settings
 * layout and binds the city label and push switch after the view is created. It then attaches the
 * five row click listeners to their handler methods and calls initFragment. It enables the options
 * menu during creation and caches the card item when the menu is built, which onPrepareOptionsMenu
 * later hides. Instances come from builder(), which passes its arguments to the new fragment.
 */
package ru.quarorel.dpsorder.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.quarorel.dpsorder.R;

public final class FragmentSettings_
    extends FragmentSettings
    implements HasViews, OnViewChangedListener
{

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier only for the registration done in init_, then restores
        // the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null while no content view is held, before onCreateView or after onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Fallback inflation for when the superclass returned no view.
            contentView_ = inflater.inflate(R.layout.settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are cleared once the view is destroyed; the next onViewChanged binds fresh
        // ones.
        contentView_ = null;
        cityName = null;
        pushSwitch = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Requested here before super.onCreate so the menu callbacks run; initFragment asks for it
        // again.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds the views and calls initFragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        cityName = ((TextView) hasViews.internalFindViewById(R.id.city_settings));
        pushSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.push_switch));
        View view_about_app_layout = hasViews.internalFindViewById(R.id.about_app_layout);
        View view_push_layout = hasViews.internalFindViewById(R.id.push_layout);
        View view_city_layout = hasViews.internalFindViewById(R.id.city_layout);
        View view_support_layout = hasViews.internalFindViewById(R.id.support_layout);
        View view_mark_layout = hasViews.internalFindViewById(R.id.mark_layout);
        // Each row gets a listener only if the layout contains it, so a layout lacking one of the
        // rows does not fail here.
        if (view_about_app_layout!= null) {
            view_about_app_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    aboutApp();
                }

            });
        }
        if (view_push_layout!= null) {
            view_push_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    push();
                }

            });
        }
        if (view_city_layout!= null) {
            view_city_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    selectCity();
                }

            });
        }
        if (view_support_layout!= null) {
            view_support_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    support();
                }

            });
        }
        if (view_mark_layout!= null) {
            view_mark_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    mark();
                }

            });
        }
        // Called last so initFragment runs with the views already bound.
        initFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Assigned before super so card is set by the time onPrepareOptionsMenu reads it.
        card = menu.findItem(R.id.card);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentSettings>
    {


        @Override
        public FragmentSettings build() {
            FragmentSettings_ fragment_ = new FragmentSettings_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
