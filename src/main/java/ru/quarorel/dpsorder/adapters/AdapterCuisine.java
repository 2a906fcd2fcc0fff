/*
 * Renders cuisine rows in a picker whose rows stretch to share the screen space. The host reports
 * the body height, body width and footer height through the three setters, and getView sizes each
 * row from them before filling the picture, the name and two promo buttons. The buttons read the
 * brand saved in Settings and report taps back to ActivityCuisine with the row position. Until the
 * setters run, the sizes stay 0 and rows fall back to wrap content.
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

import ru.quarorel.dpsorder.ActivityCuisine;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * Cuisine picker rows: picture and name, and buttons for the chosen brand's actions and events.
 * The rows share the body height above the footer.
 */
public class AdapterCuisine extends ArrayAdapter<Cuisine> {

    /**
     * Sizes are in pixels as the host measured them and are read on every getView, so new values
     * apply once the list binds its rows again.
     */
    private int bodyLayoutHeight;
    private int bodyLayoutWidth;
    private int footerHeight;

    public AdapterCuisine(Context context) {
        super(context, R.layout.item_cuisine);
    }

    public void setBodyLayoutHeight(int bodyLayoutHeight) {
        this.bodyLayoutHeight = bodyLayoutHeight;
    }

    public void setBodyLayoutWidth(int bodyLayoutWidth) {
        this.bodyLayoutWidth = bodyLayoutWidth;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_cuisine, parent, false);

        // Rows fill the body above the footer, but stay at least a quarter of the body width high
        // (80dp before the width is known).
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        // Example: body 1200, footer 200, 4 rows and width 800 give free 1000 and 1000 / 4 = 250,
        // above the 200 minimum; with 10 rows the 100 is raised to 200, so the list then scrolls.
        int free = bodyLayoutHeight - footerHeight;
        if (bodyLayoutHeight > 0 && free > 0 && getCount() > 0) {
            int minHeight = bodyLayoutWidth > 0 ? bodyLayoutWidth / 4
                    : (int) (80 * getContext().getResources().getDisplayMetrics().density);
            params.height = Math.max(free / getCount(), minHeight);
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        convertView.setLayoutParams(params);

        ImageView image = (ImageView) convertView.findViewById(R.id.cuisine_image);
        TextView name = (TextView) convertView.findViewById(R.id.cuisine_name);
        Button actions = (Button) convertView.findViewById(R.id.cuisine_actions);
        Button events = (Button) convertView.findViewById(R.id.cuisine_events);

        Cuisine cuisine = getItem(position);
        if (cuisine == null)
            return convertView;

        name.setText(cuisine.getName());
        // An empty or missing image path loads null, which leaves the no_image drawable in place;
        // otherwise the path is appended to the shop host.
        String url = TextUtils.isEmpty(cuisine.getImage()) ? null : "https://shop.example" + cuisine.getImage();
        Glide.with(getContext())
                .load(url)
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .dontAnimate()
                .into(image);

        // Actions and events belong to the chosen brand, the same for every cuisine row.
        Brand brand = Settings.getBrand();
        Brand.PromoCount promoCount = brand != null ? brand.promo_count : null;
        actions.setVisibility(promoCount != null && promoCount.actions > 0 ? View.VISIBLE : View.GONE);
        events.setVisibility(promoCount != null && promoCount.events > 0 ? View.VISIBLE : View.GONE);
        // Listeners are set again on every bind because rows are recycled and each must report its
        // own position; 1 marks the actions button and 2 the events button. Taps do nothing when
        // the adapter's context isn't ActivityCuisine.
        actions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof ActivityCuisine)
                    ((ActivityCuisine) getContext()).onBrandEventActionClick(position, 1);
            }
        });
        events.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof ActivityCuisine)
                    ((ActivityCuisine) getContext()).onBrandEventActionClick(position, 2);
            }
        });
        return convertView;
    }
}
