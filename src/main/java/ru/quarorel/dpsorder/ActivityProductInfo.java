/*
 * Pages through the products of one menu category. initActivity starts loadData on a background
 * thread, which finds the category holding the id extra and fetches its items. onDataLoad then
 * runs on the UI thread: it replaces items, installs a fresh ProductPagerAdapter and picks the
 * start page. The adapter builds one ProductPageFragment per item, handing it the product id and
 * two try-also ids from tryAlsoIds, and records the page on screen in currentPage. onSlide reuses
 * the same path: it scrolls when the product is already in items and otherwise reloads around the
 * new id.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.dialogs.DialogAddIngredients_;
import ru.quarorel.dpsorder.fragments.FragmentTryAlso_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.utils.StoppedViewPager;
import ru.quarorel.dpsorder.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Product pages of one menu category, opened on the product id (or the page position). Each page
 * shows the product, an add button and FragmentTryAlso with two other products. The committed
 * ActivityProductInfo_ does the AA part (extras, views, threads).
 */
@EActivity(R.layout.activity_product_info)
public class ActivityProductInfo extends BaseDPSOrderActivity {

    @ViewById
    StoppedViewPager pager;

    @ViewById
    ImageView image_back;

    /**
     * Fallback start page, used only when id is not found in the loaded category.
     */
    @Extra
    int position;

    /**
     * The product to open; onSlide overwrites it before reloading another category.
     */
    @Extra
    int id;

    /**
     * Replaced as a whole in onDataLoad, never edited in place; the adapter and tryAlsoIds read it
     * on the UI thread.
     */
    List<MenuCategoryItem> items = new ArrayList<>();
    /**
     * Written on the background thread in loadData and read after onDataLoad is posted; it keeps
     * its old value when no category is found.
     */
    String categoryName;
    /**
     * Set by the adapter's setPrimaryItem and cleared whenever a new adapter is installed.
     */
    Fragment currentPage;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The back image behaves like the back key.
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadData();
    }

    /**
     * Loads the category that holds the product id.
     */
    @Background
    void loadData() {
        MenuCategory category = RequestManager.getInstance().getMenuCategoryOf(id);
        List<MenuCategoryItem> list = new ArrayList<>();
        // With no category the list stays empty, so the pager shows no pages and the title is left
        // unchanged.
        if (category != null) {
            categoryName = category.name;
            list.addAll(RequestManager.getInstance().getMenuItems(category.id));
        }
        // Always called, even with an empty list, so the pager is reset in every case.
        onDataLoad(list);
    }

    @UiThread
    void onDataLoad(List<MenuCategoryItem> menuCategoryItems) {
        // The background load may finish after the screen has closed, and in that case the pager
        // is left alone.
        if (isFinishing() || isDestroyed()) return;
        items = menuCategoryItems != null ? menuCategoryItems : new ArrayList<MenuCategoryItem>();
        if (getSupportActionBar() != null && categoryName != null) {
            getSupportActionBar().setTitle(categoryName);
        }
        // Cleared because the old adapter's pages go away; setPrimaryItem fills it again for the
        // new ones.
        currentPage = null;
        pager.setAdapter(new ProductPagerAdapter(getSupportFragmentManager()));
        // The product id decides the page; the position extra is the fallback.
        int page = indexOf(id);
        // For example, with id missing and 2 items, position 3 gives page 0 and position 1 gives
        // page 1.
        if (page < 0) page = (position >= 0 && position < items.size()) ? position : 0;
        pager.setCurrentItem(page, false);
    }

    /**
     * Moves the pager to that product, loading its category first when it is another one.
     */
    public void onSlide(int productId) {
        // A page of 0 or more means the product is in the current category, so the pager just
        // scrolls to it with animation.
        int page = indexOf(productId);
        if (page >= 0) {
            pager.setCurrentItem(page, true);
        } else {
            // For another category, id is replaced so that loadData and then onDataLoad find and
            // open this product.
            id = productId;
            loadData();
        }
    }

    /**
     * The product page on screen (null before the pages are shown).
     */
    public Fragment getCurrentFragmentProductInfo() {
        return currentPage;
    }

    @OptionsItem(android.R.id.home)
    void home() {
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Linear search by product id; it returns -1 when the id is absent, including when items is
     * empty.
     */
    private int indexOf(int productId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == productId) return i;
        }
        return -1;
    }

    /**
     * The two products after this one in the category (wrapping round); the rest of the menu
     * fills in for categories with fewer than three products. 0 = none.
     */
    private int[] tryAlsoIds(int page) {
        List<Integer> ids = new ArrayList<>();
        // page must be a valid index; getItem only asks for 0 to items.size()-1.
        int selfId = items.get(page).id;
        // Takes the next items by index modulo the size. With 5 items and page 4 it picks indexes
        // 0 and 1; with 2 items and page 0 it picks only index 1.
        for (int i = 1; i < items.size() && ids.size() < 2; i++) {
            ids.add(items.get((page + i) % items.size()).id);
        }
        // The saved menu fills the gap in its own order, skipping this product and ids already
        // picked; a one-item category takes both ids from there.
        if (ids.size() < 2) {
            List<MenuCategory> menu = RequestManager.getInstance().getSavedMenu();
            if (menu != null) {
                for (MenuCategory category : menu) {
                    if (category.items == null) continue;
                    for (MenuCategoryItem item : category.items) {
                        if (ids.size() < 2 && item.id != selfId && !ids.contains(item.id)) {
                            ids.add(item.id);
                        }
                    }
                }
            }
        }
        // Missing slots become 0; ProductPageFragment adds no try-also block when the first id is
        // 0.
        return new int[]{ids.size() > 0 ? ids.get(0) : 0, ids.size() > 1 ? ids.get(1) : 0};
    }

    class ProductPagerAdapter extends FragmentStatePagerAdapter {

        ProductPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called whenever the pager needs a page, so the try-also ids are worked out against the
         * items current at that moment.
         */
        @Override
        public Fragment getItem(int page) {
            int[] others = tryAlsoIds(page);
            return ProductPageFragment.newInstance(items.get(page).id, others[0], others[1]);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int page, Object object) {
            super.setPrimaryItem(container, page, object);
            // The primary item is the page the pager treats as current, so currentPage follows
            // every swipe.
            currentPage = (Fragment) object;
        }
    }

    /**
     * One product page. FragmentTryAlso sits in it as a child fragment, so its getActivity() is
     * this activity.
     */
    public static class ProductPageFragment extends Fragment {

        /**
         * Only ids go in the arguments; the product itself is looked up again in RequestManager
         * when the view is created.
         */
        static final String ARG_PRODUCT_ID = "product_id";
        static final String ARG_TRY_ALSO_1 = "try_also_id1";
        static final String ARG_TRY_ALSO_2 = "try_also_id2";

        static ProductPageFragment newInstance(int productId, int id1, int id2) {
            ProductPageFragment fragment = new ProductPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PRODUCT_ID, productId);
            args.putInt(ARG_TRY_ALSO_1, id1);
            args.putInt(ARG_TRY_ALSO_2, id2);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.item_product_page, container, false);
            // An unknown id leaves the inflated layout with its default contents and no add
            // handler.
            final MenuCategoryItem item = RequestManager.getInstance().getMenuCategoryItem(getArguments().getInt(ARG_PRODUCT_ID));
            if (item == null) return view;

            ((TextView) view.findViewById(R.id.product_page_name)).setText(item.name);
            ((TextView) view.findViewById(R.id.product_page_description)).setText(item.description);
            ((TextView) view.findViewById(R.id.product_page_price)).setText(
                    getString(R.string.product_info_price, Utils.doubleToFormattedString(item.price_kop / 100.0)));

            ImageView image = (ImageView) view.findViewById(R.id.product_page_image);
            // Products without an image path get the stub image directly. The others load from the
            // shop host, with the stub as placeholder and error image.
            if (TextUtils.isEmpty(item.src)) {
                image.setImageResource(R.drawable.no_image);
            } else {
                // Glide.with(this) ties the load to this fragment's lifecycle.
                Glide.with(this)
                        .load("https://shop.example" + item.src)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .dontAnimate()
                        .into(image);
            }

            Button add = (Button) view.findViewById(R.id.product_page_add);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count starts at what the minimum order still needs.
                    int count = Math.max(1, item.min_order - BasketModel.getInstance().getProductCountWithoutVariants(item));
                    // The dialog goes on the activity's fragment manager rather than this page's
                    // child manager.
                    DialogAddIngredients_.builder().id(item.id).product_count(count).no_ingrs(false).build()
                            .show(getActivity().getSupportFragmentManager(), "");
                }
            });
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // An id1 of 0 means tryAlsoIds found nothing, and the try-also container then stays
            // empty.
            int id1 = getArguments().getInt(ARG_TRY_ALSO_1);
            // A restored page gets its try-also fragment back from the child manager.
            if (savedInstanceState == null && id1 != 0) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.product_page_try_also,
                                FragmentTryAlso_.builder().id1(id1).id2(getArguments().getInt(ARG_TRY_ALSO_2)).build())
                        .commit();
            }
        }
    }
}
