/*
 * Flattens the saved menu into one list of category headers, each followed by its products, and
 * shows it in a ListView with two row kinds. initFragment builds the rows and picks the starting
 * row, and MenuAdapter draws from the same rows list. Tapping a product opens ActivityProductInfo,
 * and the add button opens DialogAddIngredients with a starting count. The adapter must be told
 * whenever rows changes, since getCount and getView read it directly.
 */
package ru.quarorel.dpsorder.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.dialogs.DialogAddIngredients_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The brand's menu: a header per category, then a row per product with its price and an add button.
 * With a picked cuisine (a category id), the list opens at that category's header.
 */
@EFragment(R.layout.fragment_main_page)
public class FragmentMainPage extends BaseDPSOrderFragment {

    @ViewById
    ListView main_page_list;

    @ViewById
    TextView main_page_empty;

    /**
     * Compared with category ids; null means no cuisine was picked, and the list opens at the top.
     */
    @FragmentArg
    Integer selectedCuisineId;

    /**
     * MenuCategory for a header, ProductRow for a product.
     */
    List<Object> rows = new ArrayList<>();

    static class ProductRow {
        MenuCategoryItem item;
        // index of the item in its category, as the product pager counts it
        int position;

        ProductRow(MenuCategoryItem item, int position) {
            this.item = item;
            this.position = position;
        }
    }

    @AfterViews
    void initFragment() {
        // Cleared first so a second run doesn't append a second copy of the menu.
        rows.clear();
        int first = 0;
        List<MenuCategory> menu = RequestManager.getInstance().getSavedMenu();
        if (menu != null) {
            for (MenuCategory category : menu) {
                List<MenuCategoryItem> items = RequestManager.getInstance().getMenuItems(category.id);
                // Categories with no items get no header; if the picked category is empty, first
                // stays 0.
                if (items.isEmpty())
                    continue;
                // first is taken before the header is added, so it is the header's own index: if
                // category A holds 3 items at rows 0-3, a picked category B starts at 4.
                if (selectedCuisineId != null && category.id == selectedCuisineId)
                    first = rows.size();
                rows.add(category);
                for (int i = 0; i < items.size(); i++) {
                    rows.add(new ProductRow(items.get(i), i));
                }
            }
        }
        main_page_empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        main_page_list.setAdapter(new MenuAdapter());
        // setSelection scrolls so the picked category's header is the first visible row.
        main_page_list.setSelection(first);
    }

    @ItemClick(R.id.main_page_list)
    void productClick(int position) {
        // Headers do nothing here; isEnabled returning false already keeps them from being
        // clicked.
        Object row = rows.get(position);
        if (row instanceof ProductRow) {
            ProductRow product = (ProductRow) row;
            ActivityProductInfo_.intent(getActivity()).position(product.position).id(product.item.id).start();
        }
    }

    void addToBasket(MenuCategoryItem item) {
        // The count starts at what the minimum order still needs.
        int count = Math.max(1, item.min_order - BasketModel.getInstance().getProductCountWithoutVariants(item));
        DialogAddIngredients_.builder().id(item.id).product_count(count).no_ingrs(false).build()
                .show(getActivity().getSupportFragmentManager(), "");
    }

    class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycling within a kind, so a header view is never handed to a
            // product row; getItemViewType must return 0 or 1 to match.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof ProductRow ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return rows.get(position) instanceof ProductRow;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            if (row instanceof ProductRow) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.row_main_page_product, parent, false);
                // price_kop is divided by 100.0 before formatting, so 12345 shows as 123.45
                // through Utils and main_page_price. The click listener is replaced on each bind,
                // so the button adds the item this row now shows.
                final MenuCategoryItem item = ((ProductRow) row).item;
                ((TextView) view.findViewById(R.id.main_page_product_name)).setText(item.name);
                ((TextView) view.findViewById(R.id.main_page_product_price)).setText(
                        getString(R.string.main_page_price, Utils.doubleToFormattedString(item.price_kop / 100.0)));
                Button add = (Button) view.findViewById(R.id.main_page_product_add);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToBasket(item);
                    }
                });
                return view;
            } else {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.row_main_page_category, parent, false);
                ((TextView) view.findViewById(R.id.main_page_category_name)).setText(((MenuCategory) row).name);
                return view;
            }
        }
    }
}
