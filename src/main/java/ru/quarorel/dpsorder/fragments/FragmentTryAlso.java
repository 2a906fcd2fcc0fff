/*
 * Shows up to two recommended menu items side by side for the product screen, looked up in
 * RequestManager by the fragment arguments id1 and id2. Each half stays hidden until its item is
 * found, then gets the item's name and a Glide-loaded image. The image is sized down on medium and
 * high density screens, with no_image shown while loading or on failure. Tapping a half logs a
 * product click and asks the host product activity to slide to that item. Whenever the page
 * becomes visible, a product view is logged for each item found.
 */
package ru.quarorel.dpsorder.fragments;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsProductWhere;

@EFragment(R.layout.item_recommended)
public class FragmentTryAlso extends BaseDPSOrderFragment {

    @FragmentArg
    int id1;

    @FragmentArg
    int id2;

    @ViewById
    LinearLayout left_layout;

    @ViewById
    ImageView left_image;

    @ViewById
    TextView left_text;

    @ViewById
    LinearLayout right_layout;

    @ViewById
    ImageView right_image;

    @ViewById
    TextView right_text;

    /**
     * Null until initFragment finds the items; setUserVisibleHint relies on this to skip logging.
     */
    MenuCategoryItem itemLeft;
    MenuCategoryItem itemRight;

    @AfterViews
    void initFragment() {
        itemLeft = RequestManager.getInstance().getMenuCategoryItem(id1);
        // Returning here also skips the right item, so a missing left item leaves both halves
        // hidden.
        if (itemLeft == null) return;
        left_layout.setVisibility(View.VISIBLE);
        left_text.setText(itemLeft.name);
        // With no image path, a transparent color is loaded so the no_image placeholder shows
        // without any network request.
        if (TextUtils.isEmpty(itemLeft.src)) {
            Glide.with(getActivity()).load(android.R.color.transparent).placeholder(R.drawable.no_image).error(R.drawable.no_image).dontAnimate().into(left_image);
        } else {

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    // Medium and high density load the image scaled to 200x200 and center-cropped;
                    // other densities let Glide size it to the view.
                    Glide.with(getActivity())
                            .load("https://shop.example" + itemLeft.src)
                            .override(200, 200)
                            .centerCrop()
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(left_image);
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    Glide.with(getActivity())
                            .load("https://shop.example" + itemLeft.src)
                            .override(200, 200)
                            .centerCrop()
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(left_image);
                    break;
                default:
                    Glide.with(getActivity())
                            .load("https://shop.example" + itemLeft.src)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(left_image);
            }
        }
        // The click handler casts the host activity to ActivityProductInfo_, so this fragment must
        // be shown inside that activity.
        left_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackProductClick(itemLeft.getProduct(), AnalyticsProductWhere.TRY_ALSO_MENU);
                ((ActivityProductInfo_)getActivity()).onSlide(id1);
            }
        });
        itemRight = RequestManager.getInstance().getMenuCategoryItem(id2);
        // A missing right item leaves the left half shown on its own.
        if (itemRight == null) return;
        right_layout.setVisibility(View.VISIBLE);
        right_text.setText(itemRight.name);
        if (TextUtils.isEmpty(itemRight.src)) {
            Glide.with(getActivity()).load(android.R.color.transparent).placeholder(R.drawable.no_image).error(R.drawable.no_image).dontAnimate().into(right_image);
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    // On medium and high density the right image is scaled to 200x200 without
                    // center cropping.
                    Glide.with(getActivity())
                            .load("https://shop.example" + itemRight.src)
                            .override(200, 200)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(right_image);
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    Glide.with(getActivity())
                            .load("https://shop.example" + itemRight.src)
                            .override(200, 200)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(right_image);
                    break;
                default:
                    Glide.with(getActivity())
                            .load("https://shop.example" + itemRight.src)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .dontAnimate()
                            .into(right_image);
            }
        }
        right_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityProductInfo_)getActivity()).onSlide(id2);
                trackProductClick(itemRight.getProduct(), AnalyticsProductWhere.TRY_ALSO_MENU);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before the views are bound, when both items are still null and
        // nothing is logged; each time the page turns visible again the views are logged again.
        if (isVisibleToUser) {
            if (itemLeft != null) {
                trackProductView(itemLeft.getProduct(), AnalyticsProductWhere.TRY_ALSO_MENU);
            }
            if (itemRight != null) {
                trackProductView(itemRight.getProduct(), AnalyticsProductWhere.TRY_ALSO_MENU);
            }
        }

    }

}
