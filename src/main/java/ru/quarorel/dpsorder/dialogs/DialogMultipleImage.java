/*
 * Fills a vertical container with one ImageView per promotion picture, each loaded by Glide and
 * each closing the dialog on tap; the promotion comes in as a fragment argument.
 */
package ru.quarorel.dpsorder.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.Promotion;

/**
 * The promotion's pictures one under another; a tap closes the dialog.
 */
@EFragment(R.layout.dialog_multiple_image)
public class DialogMultipleImage extends DialogFragment {

    @FragmentArg
    Promotion promotion;

    @ViewById
    LinearLayout multiple_image_container;

    @AfterViews
    void initDialog() {
        // Clearing first keeps a second run of initDialog from stacking a second set of images.
        multiple_image_container.removeAllViews();
        if (promotion == null || promotion.pictures == null || promotion.pictures.isEmpty()) {
            // With no promotion or no pictures, one image still appears; it loads null, so the
            // no_image drawable shows and there is still something to tap to close.
            addImage(null);
            return;
        }
        for (int i = 0; i < promotion.pictures.size(); i++) {
            addImage(promotion.pictures.get(i).src);
        }
    }

    private void addImage(String src) {
        ImageView image = new ImageView(getActivity());
        // Full width with wrapped height plus adjusted bounds lets each picture keep its own
        // aspect ratio.
        image.setAdjustViewBounds(true);
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        multiple_image_container.addView(image);
        Glide.with(this)
                .load(src)
                .placeholder(R.drawable.no_image)
                .dontAnimate()
                .error(R.drawable.no_image)
                .into(image);
    }
}
