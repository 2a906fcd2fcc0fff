/*
 * Builds one list of promotions, saved actions first and saved events after, filtered by the brand
 * in Settings, and pages through it with a FragmentStatePagerAdapter. While the fragment is
 * resumed, the static slidrInterface lets page fragments lock and unlock swiping, which SwipePager
 * applies by ignoring touches. The index where events begin lets show_events open on the first
 * event.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * The saved actions, then the saved events, as swiping pages of FragmentActionNew; with a brand
 * chosen, only those for that brand (a promotion with no brands is for all).
 */
@EFragment(R.layout.fragment_action_slides)
public class FragmentActionSlides extends BaseDPSOrderFragment {

    /**
     * FragmentActionNew locks the swipe while its content is scrolled and unlocks it at the top.
     */
    public interface SlidrInterface {
        void lock();

        void unlock();
    }

    /**
     * Set while this fragment is resumed, null otherwise.
     */
    public static SlidrInterface slidrInterface;

    /**
     * Open on the first event instead of the first action.
     */
    @FragmentArg
    boolean show_events;

    @ViewById
    SwipePager action_slides_pager;

    @ViewById
    TextView action_slides_empty;

    @AfterViews
    void initFragment() {
        final List<Promotion> promotions = new ArrayList<>();
        addForBrand(promotions, RequestManager.getInstance().getSavedActions());
        // Events start right after the actions: with 3 actions and 2 events, firstEvent is 3,
        // pages 0-2 are actions and pages 3-4 are events.
        int firstEvent = promotions.size();
        addForBrand(promotions, RequestManager.getInstance().getSavedEvents());

        action_slides_empty.setVisibility(promotions.isEmpty() ? View.VISIBLE : View.GONE);

        action_slides_pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Each page gets a fresh FragmentActionNew. The state adapter may destroy and
                // rebuild pages as they leave and return, and only the current page is resumed.
                return FragmentActionNew_.builder().promotion(promotions.get(position)).transition_name("").build();
            }

            @Override
            public int getCount() {
                return promotions.size();
            }
        });

        // If the brand filter leaves no events, firstEvent equals the size and the pager stays on
        // the first action.
        if (show_events && firstEvent < promotions.size()) {
            action_slides_pager.setCurrentItem(firstEvent, false);
        }
    }

    private static void addForBrand(List<Promotion> to, List<Promotion> from) {
        Brand brand = Settings.getBrand();
        for (Promotion promotion : from) {
            // The brand id is parsed to an Integer for the contains lookup; a null or empty brands
            // list keeps the promotion for every brand.
            if (brand == null || promotion.brands == null || promotion.brands.isEmpty()
                    || promotion.brands.contains(Integer.parseInt(brand.id)))
                to.add(promotion);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new instance is set on every resume and dropped on pause, so only the resumed
        // fragment's pager is reached through it; the pager null check covers calls made after the
        // views are gone.
        slidrInterface = new SlidrInterface() {
            @Override
            public void lock() {
                if (action_slides_pager != null)
                    action_slides_pager.locked = true;
            }

            @Override
            public void unlock() {
                if (action_slides_pager != null)
                    action_slides_pager.locked = false;
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        slidrInterface = null;
    }

    /**
     * A ViewPager whose swipe can be switched off (used in fragment_action_slides).
     */
    public static class SwipePager extends ViewPager {

        boolean locked;

        public SwipePager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Refusing both interception and handling while locked stops page drags, while the child
         * content still receives its own touches and can scroll.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return !locked && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return !locked && super.onTouchEvent(ev);
        }
    }
}
