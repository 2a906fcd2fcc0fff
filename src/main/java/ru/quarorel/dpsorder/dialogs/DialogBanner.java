/*
 * Loads one banner image sized to its host, then on close records one-time banners and sends the
 * host activity on to its main screen. initDialog reads the arguments and fills the fields that
 * banner_close later uses. A dialog built without arguments therefore closes without marking
 * anything and hands back event action -1.
 */
package ru.quarorel.dpsorder.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityBrandOldDesign;
import ru.quarorel.dpsorder.ActivityCuisine;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.SplashActivity;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Shows one banner over the splash, brand or cuisine screen. The host stops its navigation to
 * show it, so closing the banner carries the host on to the next screen.
 * Arguments: "banner" (Banner), "width" and "height" (Integer, the host's size in pixels, 0 before
 * layout), "selected_cuisine_id" (Integer, from the cuisine screen only), "event_action" (int, the
 * brand or cuisine host's event action, handed back on close; -1 when absent).
 */
@EFragment(R.layout.dialog_banner)
public class DialogBanner extends BaseDPSOrderDialog {

    @ViewById
    ImageView banner_image;

    /**
     * Read from the arguments in initDialog; it stays null when absent, which skips both the image
     * path and the shown mark.
     */
    Banner banner;
    int eventAction = -1;

    @AfterViews
    void initDialog() {
        Bundle args = getArguments();
        if (args == null)
            return;
        banner = (Banner) args.getSerializable("banner");
        eventAction = args.getInt("event_action", -1);

        // A size of 0 (host not laid out yet) leaves that side to the image itself.
        int width = getSize(args, "width");
        int height = getSize(args, "height");
        ViewGroup.LayoutParams params = banner_image.getLayoutParams();
        params.width = width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
        banner_image.setLayoutParams(params);

        // A missing banner or an empty image path loads null, leaving the no_image drawable;
        // otherwise the path goes after the shop host.
        String url = banner == null || TextUtils.isEmpty(banner.image) ? null : "https://shop.example" + banner.image;
        Glide.with(this)
                .load(url)
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .dontAnimate()
                .into(banner_image);
    }

    /**
     * Sizes are read with getSerializable and an instanceof check, so a missing key or a value
     * stored as another type gives 0 and falls back to wrap content.
     */
    private static int getSize(Bundle args, String key) {
        Object value = args.getSerializable(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * Banners with any other show_type are never marked. The mark key joins id and image, so id 12
     * and image "/b.png" give "12/b.png".
     */
    @Click
    void banner_close() {
        // A one-time banner is marked under the same key the hosts check before showing it.
        if (banner != null && banner.show_type == 0)
            Settings.setBannerShown(String.valueOf(banner.id) + banner.image);
        Utils.hideProgress();
        // The host is read before dismiss, while the dialog is still attached, and it then decides
        // which screen to start; any other host is just left with the dialog gone.
        FragmentActivity host = getActivity();
        dismiss();

        // The third argument of the brand and cuisine hosts is their event action, as they handed it in.
        // The cuisine host takes the chosen cuisine from its own selection.
        if (host instanceof SplashActivity) {
            ((SplashActivity) host).startActivityMain(null);
        } else if (host instanceof ActivityBrandOldDesign) {
            ActivityBrandOldDesign brandHost = (ActivityBrandOldDesign) host;
            brandHost.startActivityMain(null, brandHost.isNeedSplashLoad(), eventAction);
        } else if (host instanceof ActivityCuisine) {
            ActivityCuisine cuisineHost = (ActivityCuisine) host;
            cuisineHost.startActivityMain(null, cuisineHost.isNeedSplashLoad(), eventAction);
        }
    }
}
