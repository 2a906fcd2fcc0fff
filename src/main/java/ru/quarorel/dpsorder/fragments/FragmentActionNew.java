/*
 * Shows one promotion, passed in as a fragment argument, and lets the user apply it to the basket
 * singleton, register first, or enter a promo code. initFragment fills the title and descriptions
 * and chooses a single picture block or a list of dish rows. conditionsCheck then sets the
 * warnings, the footer and the button label from the promotion, the basket's current promotion and
 * the registration state. conditionsCheck runs on every resume, on each
 * BasketModel.ACTION_BASKET_ITEM_ADD broadcast that arrives while the fragment is resumed, and
 * after every dish row tap. The action button sends the user to registration, opens a promo code
 * dialog whose check runs on a background thread and reports on the UI thread, puts the promotion
 * in the basket, or leaves the screen when the promotion is unavailable.
 */
package ru.quarorel.dpsorder.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.ActivityBasket_;
import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.ActivitySMSRegistration_;
import ru.quarorel.dpsorder.BuildConfig;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.dialogs.DialogMultipleImage_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CheckPromocode;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EFragment(R.layout.fragment_action_new)
public class FragmentActionNew extends BaseDPSOrderFragment {
    /**
     * Host context saved in onAttach. close checks it to tell whether the host is ActivityMain or
     * ActivityBasket before asking that host for its current fragment.
     */
    Context mContext;

    @ViewById
    FrameLayout frameLayout;

    @ViewById
    ScrollView scrollView;

    @ViewById
    ImageView image;

    //Блок для добавления по одному действию.
    @ViewById
    View view_for_single;

    @ViewById
    View container_single;

    //Компенсация в скроллКонтейнере (для нижних отступов вьюшек)
    @ViewById(R.id.scroll_space_compensation)
    Space scrollCompensation;

    @ViewById
    View no_action_single;

    @ViewById
    TextView no_action_single_text;

    //Блок для добавления нескольких действий.
    @ViewById
    View view_for_multi;

    //Нижний блок действий
    @ViewById(R.id.button_footer)
    View buttonFooter;

    @ViewById
    View gradient;

    @ViewById
    LinearLayout container;

    @ViewById
    ImageView swipe_close;

    @ViewById
    TextView title;

    @ViewById
    TextView title2;

    @ViewById
    TextView description;

    @ViewById
    TextView description2;

    /**
     * Its label is rewritten by conditionsCheck to one of add, remove, go to menu or registration,
     * and its tap is handled by btn_conditions.
     */
    @ViewById
    Button btn_conditions;

    /**
     * Every view in this fragment is filled from this object. The fragment also writes
     * promotion.position when a dish row is matched or tapped.
     */
    @FragmentArg
    Promotion promotion;

    /**
     * Warning block for the multi-dish list. conditionsCheck shows it, with its text in
     * no_action_single_multi, whenever it disables the row container.
     */
    @ViewById
    View no_action_multi;

    @ViewById
    TextView no_action_single_multi;

    /**
     * Text shared by several cases: the sum still missing, the action_left_list notice, or the
     * registration message for unregistered users.
     */
    @ViewById
    TextView conditions;

    /**
     * Позиция блюда, для которого показывается сообщение о недоступности акции
     */
    int position_unavailable = -1;

    @FragmentArg
    String transition_name;

    /**
     * Re-runs conditionsCheck whenever an item is added to the basket, so the shortfall text and
     * the button follow the basket while this screen is shown. It is registered only from onResume
     * to onPause.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            conditionsCheck();
        }
    };

    /**
     * Goes back only when the host's current fragment is FragmentActionSlides. With any other
     * current fragment, or a host that is neither ActivityMain nor ActivityBasket, the tap does
     * nothing.
     */
    @Click(R.id.close)
    void close(){

        if(mContext instanceof ActivityMain) {
            if(((ActivityMain)mContext).getCurrentFragment() instanceof FragmentActionSlides){
                getActivity().onBackPressed();
            }
        }else if(mContext instanceof ActivityBasket) {
            if (((ActivityBasket)mContext).getCurrentFragment() instanceof FragmentActionSlides) {
                getActivity().onBackPressed();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        BasketModel.getInstance().refreshTexts();

        trackPage(AnalyticsPages.ACTION_PAGE_DROP_DOWN);

        // Any exception here is swallowed, for instance when there is no host activity. onPause
        // unregisters under the same guard, so an unregister with no matching register does not
        // crash.
        try {
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter(BasketModel.ACTION_BASKET_ITEM_ADD));
        }catch (Exception e){
            //
        }

        // First evaluation for this resume. Later ones come from the receiver and from row taps.
        conditionsCheck();
    }

    /**
     * The first half applies only when the promotion lists dishes. With more than one dish it
     * rebuilds the rows, hides the footer and enables or disables the row container. With exactly
     * one dish it shows the gradient and may put a text into conditions. The second half picks the
     * button label from the basket's current promotion and the registration state, and may hide
     * the footer and the scroll compensation.
     */
    void conditionsCheck(){
        if(promotion.promo_dishes != null && !promotion.promo_dishes.isEmpty()) {

            if (promotion.promo_dishes.size() > 1) {
                // Rebuilt on every check because position_unavailable and the basket's chosen dish
                // may have changed since the last run.
                initMultiActions();
                buttonFooter.setVisibility(View.GONE);
                // A single condition of type 0 is compared as a sum: min_sum is divided by 100 and
                // compared with getSumDoubleWithoutAction. Example: min_sum 150000 gives 1500.
                // With 1200 returned by the basket, the rows are disabled and the text shows the
                // 300 still missing.
                if (promotion.conditions.size() == 1 && promotion.conditions.get(0).type == 0) {
                    if (BasketModel.getInstance().getSumDoubleWithoutAction() >= promotion.conditions.get(0).min_sum / 100) {
                        no_action_multi.setVisibility(View.GONE);
                        container.setEnabled(true);
                    } else {
                        container.setEnabled(false);
                        no_action_multi.setVisibility(View.VISIBLE);
                        no_action_single_multi.setText(getString(R.string.action_products_left,
                                Utils.doubleToFormattedString((promotion.conditions.get(0).min_sum / 100) - BasketModel.getInstance().getSumDoubleWithoutAction())));
                    }
                } else {
                    // Any other set of conditions is decided by Utils.isAvailable over all
                    // locations. When that fails, only the generic action_left text is shown, with
                    // no amount.
                    if (Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL)) {
                        no_action_multi.setVisibility(View.GONE);
                        container.setEnabled(true);
                    } else {
                        container.setEnabled(false);
                        no_action_multi.setVisibility(View.VISIBLE);
                        no_action_single_multi.setText(R.string.action_left);
                    }
                }
            } else {

                // Single-dish branch. The gradient is shown in every case, and no_action_single is
                // hidden on every path below.
                gradient.setVisibility(View.VISIBLE);

                // Same sum rule as the multi branch, but the shortfall goes into conditions.
                // Example: min_sum 50000 and a basket sum of 320 show 180.
                if (promotion.conditions.size() == 1 && promotion.conditions.get(0).type == 0) {
                    if (BasketModel.getInstance().getSumDoubleWithoutAction() >= promotion.conditions.get(0).min_sum / 100) {
                        no_action_single.setVisibility(View.GONE);
                        conditions.setVisibility(View.GONE);
                    } else {
                        no_action_single.setVisibility(View.GONE);
                        conditions.setText(getString(R.string.action_products_left, Utils.doubleToFormattedString((promotion.conditions.get(0).min_sum / 100) - BasketModel.getInstance().getSumDoubleWithoutAction())));
                        conditions.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL)) {
                        no_action_single.setVisibility(View.GONE);
                    } else {
                        no_action_single.setVisibility(View.GONE);
                        conditions.setText(R.string.action_left_list);
                        conditions.setVisibility(View.VISIBLE);
                    }

                }

            }
        }

        // The label depends on which promotion the basket holds, if any. The brand matters only
        // for multibrand builds with no promotion in the basket.
        Promotion currentAction = BasketModel.getInstance().getPromotion();
        Brand brand = Settings.getBrand();

        if(currentAction != null){

            // Here and in btn_conditions, a user counts as unregistered when registration is off
            // in the build, when there is no API key, or when the session is anonymous. Such users
            // get a registration label and registration_msg instead of an add button.
            if(promotion.is_register_bonus){
                //Если пользователь не зарегистрирован.
                if(!BuildConfig.REGISTRATION
                        || TextUtils.isEmpty(Settings.getApiKey())
                        || Settings.isAnonymous()){
                    gradient.setVisibility(View.VISIBLE);

                    btn_conditions.setText(R.string.registration);
                    conditions.setText(R.string.registration_msg);
                    conditions.setVisibility(View.VISIBLE);
                }else{
                    // If the basket holds this same promotion id, the button offers removal.
                    // Otherwise it offers add when the promotion is available, or a jump to the
                    // menu when it is not.
                    btn_conditions.setText(currentAction.id == promotion.id ? R.string.action_button_remove : (Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL) ? R.string.action_button_add : R.string.action_to_menu));
                    conditions.setVisibility(View.GONE);
                }
            }else{
                btn_conditions.setText(currentAction.id == promotion.id ? R.string.action_button_remove : (Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL) ? R.string.action_button_add : R.string.action_to_menu));
                // Only type 2 promotions keep the footer while the basket already holds some
                // promotion.
                if(promotion.type != 2){
                    buttonFooter.setVisibility(View.GONE);
                }
            }
        }else{
            if(promotion.is_register_bonus){
                //Если пользователь не зарегистрирован.
                if(!BuildConfig.REGISTRATION
                        || TextUtils.isEmpty(Settings.getApiKey())
                        || Settings.isAnonymous()) {
                    gradient.setVisibility(View.VISIBLE);

                    btn_conditions.setText(R.string.registration);
                    conditions.setText(R.string.registration_msg);
                    conditions.setVisibility(View.VISIBLE);
                }else{
                    // With an empty basket slot, a registered user is offered add without any
                    // availability check.
                    btn_conditions.setText(R.string.action_button_add);
                    conditions.setVisibility(View.GONE);
                }
            }else {
                // Non-type-2 promotions get neither the footer nor the scroll compensation that
                // reserves bottom space under the content.
                if (promotion.type != 2) {
                    buttonFooter.setVisibility(View.GONE);
                    scrollCompensation.setVisibility(View.GONE);
                } else {
                    // In multibrand builds, a known brand without delivery also hides the footer.
                    // A null brand falls back to the same label rule as single-brand builds.
                    if (BuildConfig.MULTIBRAND) {
                        if (brand != null) {
                            if (!brand.with_delivery) {
                                buttonFooter.setVisibility(View.GONE);
                                scrollCompensation.setVisibility(View.GONE);
                            } else {
                                btn_conditions.setText(Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL) ? R.string.action_button_add : R.string.action_to_menu);
                            }
                        } else {
                            btn_conditions.setText(Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL) ? R.string.action_button_add : R.string.action_to_menu);
                        }
                    } else {
                        btn_conditions.setText(Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL) ? R.string.action_button_add : R.string.action_to_menu);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Mirrors the guarded registration in onResume, so broadcasts stop while the fragment
            // is paused.
            getActivity().unregisterReceiver(broadcastReceiver);
        }catch (Exception e){
            //
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved for close, which compares the host type.
        this.mContext = context;
    }

    /**
     * Builds one Spannable with links, emails and hashtags highlighted and sets it on both
     * description views. LinkMovementMethod makes those spans respond to taps.
     */
    private void fillDescriptions(){
        final Spannable sb = Utils.getTextWithHighlighted(getActivity(),
                promotion.description,
                Utils.OPTIONS.LINK, Utils.OPTIONS.EMAIL, Utils.OPTIONS.HASHTAG);

        description.setText(sb);
        description.setMovementMethod(LinkMovementMethod.getInstance());

        description2.setText(sb);
        description2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Runs once the views are injected and picks one of three layouts. The first has no dish block
     * and is used when promo_dishes is null, or empty for a promotion that is not a promo code.
     * The second is the row list, used for more than one dish. The third is the single block, used
     * otherwise. An empty dish list on a promo-code promotion therefore reaches the single block,
     * where only a supplied picture can fill the image. The method then attaches the scroll
     * listener that locks or unlocks the slide gesture.
     */
    @AfterViews
    void initFragment(){

        title.setText(promotion.name);
        title2.setText(promotion.name);

        fillDescriptions();

        btn_conditions.setVisibility(View.VISIBLE);

        btn_conditions.setTag(String.valueOf(promotion.id));

        if(promotion.promo_dishes == null || (promotion.promo_dishes.isEmpty() && !promotion.is_promo_code)){
            //Если за данную акцию НЕТ категорий меню в БД.
            view_for_multi.setVisibility(View.GONE);
            view_for_single.setVisibility(View.VISIBLE);

            // The single container stays hidden unless the promotion carries a picture, in which
            // case the picture block below shows it.
            container_single.setVisibility(View.GONE);

            container.setVisibility(View.GONE);

            //Если есть переданная картинка.
            if(promotion.pictures != null
                    && !promotion.pictures.isEmpty()
                    && getActivity() != null){
                view_for_single.setVisibility(View.VISIBLE);
                container_single.setVisibility(View.VISIBLE);
                // Only the first picture is loaded. no_image serves both as the placeholder while
                // loading and as the fallback on error.
                Glide.with(getActivity())
                        .load(promotion.pictures.get(0).src)
                        .placeholder(R.drawable.no_image)
                        .dontAnimate()
                        .error(R.drawable.no_image)
                        .into(image);
            }

        }else{
            if(promotion.promo_dishes.size() > 1){
                view_for_multi.setVisibility(View.VISIBLE);
                view_for_single.setVisibility(View.GONE);

                container_single.setVisibility(View.GONE);

                container.setVisibility(View.VISIBLE);

                initMultiActions();
            }else{
                //Если выбрана единственная аукция
                btn_conditions.setVisibility(View.VISIBLE);
                view_for_single.setVisibility(View.VISIBLE);
                view_for_multi.setVisibility(View.GONE);
                container_single.setVisibility(View.VISIBLE);
                container.setVisibility(View.GONE);

                //Если есть переданная картинка.
                if(promotion.pictures != null
                        && !promotion.pictures.isEmpty()
                        && getActivity() != null){
                    // Image order for the single block: the promotion's first picture, then the
                    // sole dish's own src, then the default dish image of its parent menu, and
                    // finally a transparent load that leaves no_image as the placeholder and error
                    // image.
                    Glide.with(getActivity())
                            .load(promotion.pictures.get(0).src)
                            .placeholder(R.drawable.no_image)
                            .dontAnimate()
                            .error(R.drawable.no_image)
                            .into(image);
                }else if(promotion.promo_dishes.size() == 1){
                    //Если переданная картинка пуста, но в списке
                    //находится единственное блюдо - забирается ее изображение
                    MenuCategoryItem category = RequestManager.getInstance()
                            .getMenuCategoryItem(promotion.promo_dishes.get(0).item);
                    // A dish that the menu lookup cannot find leaves the image view untouched.
                    if(category != null
                            && getActivity() != null){
                        if(TextUtils.isEmpty(category.src)){
                            String defaultDishImage = RequestManager.getInstance().getMenuCategoryDefaultDishImage(category.parent_menu);
                            if(TextUtils.isEmpty(defaultDishImage)){
                                Glide.with(getActivity())
                                        .load(android.R.color.transparent)
                                        .placeholder(R.drawable.no_image)
                                        .dontAnimate()
                                        .error(R.drawable.no_image)
                                        .into(image);
                            }else{
                                // Image paths from the menu data are appended to the fixed host
                                // string to form the URL.
                                Glide.with(getActivity())
                                        .load("https://shop.example" + defaultDishImage)
                                        .placeholder(R.drawable.no_image)
                                        .dontAnimate()
                                        .error(R.drawable.no_image)
                                        .into(image);
                            }
                        }else{
                            Glide.with(getActivity())
                                    .load("https://shop.example" + category.src)
                                    .placeholder(R.drawable.no_image)
                                    .dontAnimate()
                                    .error(R.drawable.no_image)
                                    .into(image);
                        }
                    }
                }
            }
        }

        // View.OnScrollChangeListener exists only from API 23, so on older devices scrolling never
        // locks the slide gesture.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The slide gesture of the slides page is unlocked only while the content sits
                    // at the top. Once the content is scrolled down the gesture is locked, so
                    // dragging scrolls the text instead of moving the slide.
                    if (scrollY == 0) {
                        if (FragmentActionSlides.slidrInterface != null) {
                            FragmentActionSlides.slidrInterface.unlock();
                        }
                    } else {
                        if (FragmentActionSlides.slidrInterface != null) {
                            FragmentActionSlides.slidrInterface.lock();
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the dish rows from scratch, so it can be called repeatedly: from initFragment, from
     * conditionsCheck and indirectly from every row tap. Dishes whose getMenuCategoryItem lookup
     * returns null get no row. The view index in the container can therefore differ from the dish
     * index i, and handlers must use finalI, never the child position.
     */
    void initMultiActions(){
        // Clearing first stops repeated calls from stacking duplicate rows.
        container.removeAllViews();
        for (int i = 0; i < promotion.promo_dishes.size(); i++) {
            final int finalI = i;
            MenuCategoryItem category = RequestManager.getInstance().getMenuCategoryItem(promotion.promo_dishes.get(i).item);

            if(category != null) {
                View v =  LayoutInflater.from(getActivity()).inflate(R.layout.action_dish_layout, null, false);

                TextView title = (TextView) v.findViewById(R.id.dish_title);
                ImageView image = (ImageView) v.findViewById(R.id.dish_image);
                TextView no_action = (TextView) v.findViewById(R.id.no_action);
                View checked = v.findViewById(R.id.checked);

                title.setText(category.name);
                title.setTypeface(Utils.getFontLight(getActivity()));
                checked.setVisibility(View.GONE);
                title.setTextColor(getContext().getResources().getColor(R.color.style_text));
                // A row is checked when the basket holds this promotion and its chosen dish item
                // equals this dish's id. promotion.position is then synced to that index i, so
                // list can compare a new tap against it.
                if(BasketModel.getInstance().getPromotion() != null
                        && this.promotion.id == BasketModel.getInstance().getPromotion().id
                        && BasketModel.getInstance().getPromotion().dish.item == category.id){
                    this.promotion.position = i;
                    checked.setVisibility(View.VISIBLE);
                    title.setTextColor(getContext().getResources().getColor(R.color.action_dish_title));
                }

                // Only the row equal to position_unavailable shows the warning; -1 matches no row.
                no_action.setVisibility(position_unavailable == i ? View.VISIBLE : View.GONE);

                // Captured for the image load below.
                final String src = category.src;

                // If the promotion is available, the tap clears any warning, applies the dish
                // through list and re-runs conditionsCheck, whose rebuild moves the checkmark. If
                // it is not, finalI is stored so the rebuild shows no_action under this row only.
                // Example: tapping the third dish of an unavailable promotion sets
                // position_unavailable to 2.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL)) {
                            position_unavailable = -1;
                            list(finalI);
                            conditionsCheck();
                        } else {
                            position_unavailable = finalI;
                            conditionsCheck();
                        }

                    }
                });

                // Each row loads its dish image from the fixed host plus the dish src, with
                // no_image while loading and on error.
                Glide.with(getContext())
                        .load("https://shop.example" + src)
                        .placeholder(R.drawable.no_image)
                        .dontAnimate()
                        .error(R.drawable.no_image)
                        .into(image);

                container.addView(v);
            }
        }

    }

    /**
     * Applies the dish at this index to the basket. If the basket already holds a promotion and
     * the index differs from the stored position, setPromotion is first called with the old
     * position. The position is then updated and setPromotion is called with the new one. Example:
     * stored 0, tap 2 gives a call with 0 and then a call with 2. Tapping 0 again makes only the
     * call with 0. An ActivityBasket host is then told through notifyChanged.
     */
    void list(int position) {

        if (BasketModel.getInstance().getPromotion() != null) {
            if (promotion.position != position) {
                BasketModel.getInstance().setPromotion(promotion, getActivity(), promotion.position);
            }
        }

        this.promotion.position = position;

        BasketModel.getInstance().setPromotion(promotion, getActivity(), position);
        if (getActivity() instanceof ActivityBasket) {
            ((ActivityBasket) getActivity()).notifyChanged();
        }

    }

    @Click
    void image() {
        // The dialog gets the whole Promotion as a Serializable argument under the key promotion,
        // and a style with no title.
        DialogMultipleImage_ dialogMultipleImage = new DialogMultipleImage_();
        // Стиль диалога без заголовка
        dialogMultipleImage.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style_image);
        Bundle bundle = new Bundle();
        bundle.putSerializable("promotion", promotion);
        dialogMultipleImage.setArguments(bundle);
        dialogMultipleImage.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * First splits on Utils.isAvailable. Both sides treat a registration-bonus promotion alike.
     * For a promo-code promotion, unregistered users go to registration, registered users are
     * asked once for a code, and a code already accepted brings a notice. For other bonus
     * promotions, unregistered users go to registration. After that, the available side puts the
     * promotion into the basket, while the unavailable side leaves the screen by finishing a
     * basket host with RESULT_OK or by changing ActivityMain's view.
     */
    @Click
    void btn_conditions(){

        if(Utils.isAvailable(promotion, Utils.CheckAvailabilityLocation.ALL)) {

            if(promotion.is_register_bonus){
                if(promotion.is_promo_code){
                    // The used flag, keyed by the promotion id as a string, is set in this class
                    // only after a successful check in onPromoChecked. From then on every tap
                    // shows enter_promo_already instead of the input dialog.
                    if(!Settings.getActionUse(String.valueOf(promotion.id))){
                        //Если пользователь ещё не вводил промо
                        if(!BuildConfig.REGISTRATION
                                || TextUtils.isEmpty(Settings.getApiKey())
                                || Settings.isAnonymous()) {
                            //Если пользователь не зарегистрирован
                            ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                        }else{
                            //Если пользователь зарегистрирован
                            View v = LayoutInflater.from(getActivity()).inflate(R.layout.edit_for_dialog, null, false);
                            // The code is read from this field and trimmed when OK is pressed, so
                            // surrounding spaces do not make a correct code fail.
                            final EditText editText = (EditText) v.findViewById(R.id.edit);

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(null);
                            dialog.setMessage(R.string.enter_promo);
                            dialog.setView(v);
                            dialog.setNegativeButton(android.R.string.cancel, null);
                            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                                    // The progress shown here is hidden in onPromoChecked on every
                                    // outcome.
                                    Utils.showProgress(getActivity());
                                    promoCheck(editText.getText().toString().trim());
                                }
                            });
                            dialog.create().show();
                        }
                    }else{
                        //Если пользователь уже вводил промо
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(null);
                        dialog.setMessage(R.string.enter_promo_already);
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.create().show();
                    }
                }else {
                    if( !BuildConfig.REGISTRATION
                            || TextUtils.isEmpty(Settings.getApiKey())
                            || Settings.isAnonymous() ) {
                        // Registration is started for a result with REQUEST_CODE_REGISTRATION. The
                        // basket is not changed on this path.
                        ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                    }else{
                        BasketModel.getInstance().setPromotion(promotion, getActivity());
                    }
                }
            }else {
                // For a promotion without a registration bonus, availability alone decides.
                // setPromotion is called without a dish position.
                BasketModel.getInstance().setPromotion(promotion, getActivity());
            }
        }else{
            if(promotion.is_register_bonus){
                if(promotion.is_promo_code) {
                    // Same promo code flow as in the available branch. A code accepted here is
                    // also checked against this promotion's id.
                    if (!Settings.getActionUse(String.valueOf(promotion.id))) {
                        //Если пользователь ещё не вводил промо
                        if (!BuildConfig.REGISTRATION
                                || TextUtils.isEmpty(Settings.getApiKey())
                                || Settings.isAnonymous()) {
                            //Если пользователь не зарегистрирован
                            ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                        } else {
                            //Если пользователь зарегистрирован
                            View v = LayoutInflater.from(getActivity()).inflate(R.layout.edit_for_dialog, null, false);
                            final EditText editText = (EditText) v.findViewById(R.id.edit);

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            dialog.setTitle(null);
                            dialog.setMessage(R.string.enter_promo);
                            dialog.setView(v);
                            dialog.setNegativeButton(android.R.string.cancel, null);
                            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);
                                    Utils.showProgress(getActivity());
                                    promoCheck(editText.getText().toString().trim());
                                }
                            });
                            dialog.create().show();
                        }
                    } else {
                        //Если пользователь уже вводил промо
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(null);
                        dialog.setMessage(R.string.enter_promo_already);
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.create().show();
                    }
                }else {
                    if (!BuildConfig.REGISTRATION
                            || TextUtils.isEmpty(Settings.getApiKey())
                            || Settings.isAnonymous()) {
                        ActivitySMSRegistration_.intent(getActivity()).promo(true).startForResult(REQUEST_CODE_REGISTRATION);
                    } else {
                        // Unavailable bonus promotion for a registered user: a basket host
                        // finishes with RESULT_OK, and ActivityMain hides its panel without
                        // switching fragment.
                        if (getActivity() instanceof ActivityBasket) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                            ActivityMain_.intent(this);
                        }
                        if (getActivity() instanceof ActivityMain) {
                            ((ActivityMain_) getActivity()).hidePannel();
                        }
                    }
                }
            }else{

                // For an unavailable ordinary promotion, the button takes the user back toward the
                // menu. A basket host finishes with RESULT_OK.
                if(getActivity() instanceof ActivityBasket) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    ActivityMain_.intent(this);
                }

                if(getActivity() instanceof ActivityMain){
                    // From the slides page, the main page replaces the current fragment. On any
                    // other page, the panel is hidden instead.
                    if(((ActivityMain)getActivity()).getCurrentFragment() instanceof FragmentActionSlides) {
                        ((ActivityMain) getActivity()).switchFragment(FragmentMainPage_.builder().build(), true);
                    }else{
                        ((ActivityMain_) getActivity()).hidePannel();
                    }
                }

            }
        }

        // Runs after every branch, including after finish(), so a basket host always refreshes
        // whatever the button did.
        if(getActivity() instanceof ActivityBasket){
            ((ActivityBasket_)getActivity()).notifyChanged();
        }

    }

    /**
     * Runs on a background thread because the server request blocks. The result goes to
     * onPromoChecked on the UI thread together with the code, so a retry can send the same code
     * again.
     */
    @Background
    void promoCheck(String promoCode) {

        CheckPromocode promocode = RequestManager.getInstance().checkPromocode(promoCode, promotion.id);

        onPromoChecked(promocode, promoCode);
    }

    @UiThread
    void onPromoChecked(CheckPromocode promocode, final String promoCode) {

        // Progress is hidden before the early return, so it does not stay on screen after the user
        // has left.
        Utils.hideProgress();
        // The screen may have been left while the check ran.
        if (getActivity() == null) return;

        // A null result is treated as a network failure and handled in the else branch.
        if (promocode != null) {
            if (promocode.success){
                // Marks the promotion as used, so later taps on the button show the
                // already-entered message.
                Settings.setActionUse(String.valueOf(promotion.id));
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(null);
                dialog.setMessage(R.string.enter_promo_success);
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.create().show();
            }else{
                // Only these two reasons bring an error dialog. For any other reason the progress
                // closes and nothing else is shown.
                switch (promocode.reason){
                    case "PROMO_CODE_USED_ALREADY":
                    case "WRONG_PROMO_CODE":{
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(null);
                        dialog.setMessage(R.string.enter_promo_error);
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.create().show();
                        break;}
                }
            }
        } else {
            // Only the BUTTON_NEGATIVE choice of this dialog re-runs the check. It shows the
            // progress again and resends the same code, and a second failure comes back here.
            Utils.showNetworkErrorRetry(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Utils.showProgress(getActivity());
                            promoCheck(promoCode);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Request code passed to startForResult when SMS registration is opened from btn_conditions,
     * and matched in onActivityResult.
     */
    public static final int REQUEST_CODE_REGISTRATION = 3112;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_REGISTRATION){
            if(resultCode == Activity.RESULT_OK){
                System.out.println();
            }
        }
    }
}
