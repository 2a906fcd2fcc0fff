/*
 * Builds the brand picker's rows from Brand items. The owning screen passes the list's measured
 * height and its header and footer heights through the setters. getView splits the remaining
 * height among the rows, binds logo, name and distance, and wires the actions and events buttons
 * back to ActivityBrandOldDesign with the row position. The heights take effect only on rows bound
 * after they are set.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.quarorel.dpsorder.ActivityBrandOldDesign;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Brand picker rows: logo, name, distance when known, and buttons for the brand's actions and
 * events. The rows share the list height left by its header and footer.
 */
public class AdapterBrandOldDesign extends ArrayAdapter<Brand> {

    /**
     * Pixel heights from the owner. They are 0 until set, which makes the rows wrap their content.
     */
    private int listHeight;
    private int listHeaderHeight;
    private int listFooterHeight;

    public AdapterBrandOldDesign(Context context) {
        super(context, R.layout.item_brand_old_design);
    }

    public void setListHeight(int listHeight) {
        this.listHeight = listHeight;
    }

    public void setListHeaderHeight(int listHeaderHeight) {
        this.listHeaderHeight = listHeaderHeight;
    }

    public void setListFooterHeight(int listFooterHeight) {
        this.listFooterHeight = listFooterHeight;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so everything below is set on every call and a reused row does not
        // keep the previous brand's state.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_brand_old_design, parent, false);

        // Rows fill the space between header and footer, but never get lower than 80dp.
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        // For example, a 1200px list with a 200px header and 100px footer leaves 900px, so 3
        // brands get 300px each. At density 2 the floor is 160px, so 10 brands get 160px instead
        // of 90px and the list scrolls.
        int free = listHeight - listHeaderHeight - listFooterHeight;
        if (listHeight > 0 && free > 0 && getCount() > 0) {
            int minHeight = (int) (80 * getContext().getResources().getDisplayMetrics().density);
            params.height = Math.max(free / getCount(), minHeight);
        } else {
            // Falls back to wrap content when the heights are unknown, no space is left, or the
            // adapter is empty.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        convertView.setLayoutParams(params);

        ImageView logo = (ImageView) convertView.findViewById(R.id.brand_logo);
        TextView name = (TextView) convertView.findViewById(R.id.brand_name);
        TextView distance = (TextView) convertView.findViewById(R.id.brand_distance);
        Button actions = (Button) convertView.findViewById(R.id.brand_actions);
        Button events = (Button) convertView.findViewById(R.id.brand_events);

        Brand brand = getItem(position);
        // A null item returns the row sized but not bound.
        if (brand == null)
            return convertView;

        name.setText(brand.name);
        // Without a logo, Glide still gets the view with a null model, so the recycled row's
        // earlier request is replaced.
        String url = TextUtils.isEmpty(brand.logo) ? null : "https://shop.example" + brand.logo;
        Glide.with(getContext())
                .load(url)
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .dontAnimate()
                .into(logo);

        // The distance is only set once a location is known.
        if (brand.distance > 0) {
            distance.setVisibility(View.VISIBLE);
            // The distance is rounded to one decimal before formatting, so 3.456 becomes 3.5.
            distance.setText(getContext().getString(R.string.brand_row_distance,
                    Utils.doubleToFormattedString(Math.round(brand.distance * 10) / 10.0)));
        } else {
            distance.setVisibility(View.GONE);
        }

        Brand.PromoCount promoCount = brand.promo_count;
        // A brand without promo_count shows neither button.
        actions.setVisibility(promoCount != null && promoCount.actions > 0 ? View.VISIBLE : View.GONE);
        events.setVisibility(promoCount != null && promoCount.events > 0 ? View.VISIBLE : View.GONE);
        // Listeners are reattached on each bind so they capture the current position; 1 marks
        // actions and 2 marks events. They do nothing when the adapter's context is not
        // ActivityBrandOldDesign.
        actions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof ActivityBrandOldDesign)
                    ((ActivityBrandOldDesign) getContext()).onBrandEventActionClick(position, 1);
            }
        });
        events.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof ActivityBrandOldDesign)
                    ((ActivityBrandOldDesign) getContext()).onBrandEventActionClick(position, 2);
            }
        });
        return convertView;
    }
}
