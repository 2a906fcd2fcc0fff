/*
 * Shows the account's QR code full screen. Once views are bound, Glide loads the image from the QR
 * host into the single image view, with the API key from Settings in the query. Up finishes.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.Transport;
import ru.quarorel.dpsorder.utils.Settings;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The account's QR code at full size, loaded as ActivityMyCard loads it.
 */
@EActivity(R.layout.activity_qr_code)
public class ActivityQrCode extends BaseDPSOrderActivity {

    @ViewById
    ImageView qr_code_image;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Both caches are skipped, so every opening fetches the code anew for the current key.
        // While loading and on failure the stub image shows.
        Glide.with(this)
                .load(Transport.QR_HOST + "/api/v1/account/get_qr_code/?api_key=" + Settings.getApiKey())
                .error(R.drawable.no_image)
                .placeholder(R.drawable.no_image)
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(qr_code_image);
    }

    @OptionsItem(android.R.id.home)
    void home() {
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
