/*
 * Shows the user's loyalty card: the holder's name, the card number, the balance, a QR code image
 * and a history list that can be collapsed. Cached card data is drawn once the views are injected.
 * Each onResume then starts an update: a job id is requested and kept in Settings, and the job
 * status is polled on background threads every DELAY ms while the server answers JOB_IN_PROCESS.
 * On success the job id is cleared and the UI is redrawn. On any other failure reason a dialog is
 * shown and the job id is cleared. Transactions are sorted newest first, merged by check and
 * filtered before they reach the adapter.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.adapters.AdapterCardTransactions;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.Transport;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.LoyaltyCardTransaction;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

@EActivity(R.layout.activity_my_card)
@OptionsMenu(R.menu.card_info)
public class ActivityMyCard extends BaseDPSOrderActivity {

    /**
     * These codes are matched against the reason strings of server responses in both switch
     * statements, so they must equal the server text exactly.
     */
    private static final String JOB_NOT_FOUND = "JOB_NOT_FOUND";
    private static final String JOB_IN_PROCESS = "JOB_IN_PROCESS";
    private static final String NOT_BINDED_ACCOUNT = "NOT_BINDED_ACCOUNT";
    private static final String BINDING_REJECTED = "BINDING_REJECTED";
    private static final String BINDING_IN_PROGRESS = "BINDING_IN_PROGRESS";
    private static final String CARD_SERVICE_ERROR = "CARD_SERVICE_ERROR";
    private static final String WRONG_API_KEY = "WRONG_API_KEY";
    private static final String NOT_ENOUGH_PARAMS = "NOT_ENOUGH_PARAMS";
    private static final int DELAY = 2000;

    @ViewById
    RelativeLayout parent;
    @ViewById
    TextView name, surname, bonusCard, bonus_balance;
    @ViewById
    LinearLayout transactionsLayout, balance_layout;
    @ViewById
    ListView transactionsList;
    @ViewById
    RelativeLayout transaction_header;
    @ViewById
    ImageView qr_code;
    @ViewById
    ImageView expand_button;

    @OptionsMenuItem(R.id.card_info)
    MenuItem menuCardInfo;

    /**
     * False means the next header tap expands the history list; changeStateTransactions flips it
     * together with the list visibility and the arrow icon.
     */
    boolean isExpanded = false;

    Animation growListAnimation;
    Animation shrinkListAnimation;
    /**
     * Set on the UI thread when a status answer is JOB_IN_PROCESS, and read by updateCardAccount
     * and its helper thread on other threads, hence volatile.
     */
    private volatile boolean updateInProcess = false;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            // enable the back button
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }
        // Clearing the stored job id here makes the first updateCardAccount after opening request
        // a new job instead of polling an id left from an earlier visit.
        Settings.setJobIdCardUpdate(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        growListAnimation = AnimationUtils.loadAnimation(this, R.anim.grow);
        shrinkListAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink);
        // QR side in pixels is the smaller of 60% of the width and half the height; for 1080x1920
        // that is min(648.0, 960) = 648. The height is halved in integer arithmetic before the
        // comparison.
        int block =
                (int) Math.round(Math.min(0.6 * getScreenWidth(this), getScreenHeight(this) / 2));

        // Отображение QR-кода и его параметров
        if (BuildConfig.HIDE_QR_CODE) {
            qr_code.setVisibility(View.GONE);
        } else {
            qr_code.setVisibility(View.VISIBLE);
            // Memory and disk caching are both off, so each opening downloads the current image;
            // no_image shows while loading and on error, and override decodes at the block size.
            Glide.with(this)
                    .load(Transport.QR_HOST + "/api/v1/account/get_qr_code/?api_key=" + Settings.getApiKey())
                    .error(R.drawable.no_image)
                    .placeholder(R.drawable.no_image)
                    .dontAnimate()
                    .override(block, block)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(qr_code);
            // The view's own size is forced to block x block as well, so the image area stays
            // square whatever the layout file says.
            ViewGroup.LayoutParams params = qr_code.getLayoutParams();
            params.height = block;
            params.width = block;
            qr_code.setLayoutParams(params);
        }

        // Отображение имени и фамилии клиента
        Account account = Settings.getAccount();
        if (account != null) {
            // Without a bonus account the profile first and last names are used; otherwise the
            // names come from the first bonus account's holder_name.
            if (account.bonus_account == null || account.bonus_account.isEmpty()) {
                name.setText(account.first_name);
                surname.setText(account.last_name);
            } else {
                String holder_name = account.bonus_account.get(0).holder_name;
                String[] holdernames = holder_name.split(" ");
                // The first space-separated token is taken as the surname and the second as the
                // name, so "A B C" gives name "B" and surname "A" and ignores "C". With a single
                // token only the name is set and the surname view keeps its previous text.
                if (holdernames.length >= 2) {
                    // У нас есть как имя, так и фамилия
                    name.setText(holdernames[1]);
                    surname.setText(holdernames[0]);

                    // Отображение номера бонусной карты
                    Integer cardNum = account.bonus_account.get(0).card_number;
                    setBonusCardNumber(cardNum);

                } else if (holdernames.length == 1) {
                    // Имя можно использовать как имя владельца
                    name.setText(holdernames[0]);

                    // Отображение номера бонусной карты
                    setBonusCardNumber(account.bonus_account.get(0).card_number);
                } else {
                    // Reached only when the split gives no tokens, e.g. a holder_name of " "
                    // splits into an empty array because trailing empty strings are dropped.
                    name.setText(account.first_name);
                    surname.setText(account.last_name);
                }
            }
        }

        // Во время прокрутки истории скрываем баланс
        transactionsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll or fling hides the balance until the list is idle again; INVISIBLE
                // keeps the space, so the layout does not shift while scrolling.
                if (scrollState == SCROLL_STATE_IDLE) {
                    balance_layout.setVisibility(View.VISIBLE);
                } else {
                    balance_layout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Выводим сохраненные данные карты лояльности в UI
        // Shows the cached card first; fresh data replaces it when the update job finishes.
        refreshCardAccountData(RequestManager.getInstance().getCachedCardAccount());
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.MY_CARD_PAGE);
        // The progress is hidden by onGetJobIdForUpdateCard on failure, by onSendJobID on every
        // status answer, or by showTransaction once the list is filled.
        Utils.showProgress(this);
        // Runs on every resume, including when the network retry dialog calls onResume again.
        updateCardAccount();
    }

    @ItemClick(R.id.transactionsList)
    void clickTransaction() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.MY_CARD_TRANSACTION_CLICK);
    }

    @Click(R.id.transaction_header)
    void changeStateTransactions() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.MY_CARD_TRANSACTIONS_LIST_CLICK);
        // Only the icon and the visibility change; the loaded animations are not applied here.
        Drawable drUp = getResources().getDrawable(R.drawable.ic_card_history_up);
        Drawable drDown = getResources().getDrawable(R.drawable.ic_card_history_down);
        if (isExpanded) {
            expand_button.setBackground(drUp);
            // свернуть
            transactionsList.setVisibility(View.GONE);
            isExpanded = false;
        } else {
            expand_button.setBackground(drDown);
            // Развернуть
            transactionsList.setVisibility(View.VISIBLE);
            isExpanded = true;
        }
    }

    @Click(R.id.qr_code)
    void showQRCodeActivity() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.MY_CARD_QR_CODE_CLICK);
        ActivityQrCode_.intent(this).start();
    }

    @Background
    void updateCardAccount() {
        // An empty id means no job is pending: it is cleared on creation, on success and on every
        // failure reason of the status check.
        final String jobId = Settings.getJobIdCardUpdate();
        if (TextUtils.isEmpty(jobId)) { // если jobId не существует - получаем и записываем в настройки
            // Blocking request made on the background thread; the result is passed to a @UiThread
            // method so dialogs and Settings updates happen on the main thread.
            ServerJobIdRequest jobIdRequest = RequestManager.getInstance().updateCardRequest();
            onGetJobIdForUpdateCard(jobIdRequest);
        } else {
            // When the last answer was JOB_IN_PROCESS, a poll chain is already scheduled. The flag
            // is reset, and a helper thread waits 3 seconds and sends a status request only if no
            // new JOB_IN_PROCESS answer set the flag again in that time; otherwise the running
            // chain keeps polling.
            if (updateInProcess) {
                updateInProcess = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            if (!updateInProcess) {
                                sendJobID(jobId);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                sendJobID(jobId);
            }
        }
    }

    @UiThread
    void onGetJobIdForUpdateCard(ServerJobIdRequest jobIdRequest) {
        // Null stands for a failed request; a non-null answer with success false carries the
        // reason shown to the user.
        if (jobIdRequest != null) {
            if (jobIdRequest.success) {
                Settings.setJobIdCardUpdate(jobIdRequest.job_id);
                sendJobID(jobIdRequest.job_id);
            } else {
                Utils.hideProgress();
                // WRONG_API_KEY, CARD_SERVICE_ERROR and any unknown reason share the generic card
                // service message; the job id is not stored in these cases.
                switch (jobIdRequest.reason) {
                    case BINDING_IN_PROGRESS:
                        Utils.showCardRegistrationDialog(ActivityMyCard.this, getString(R.string.binding_in_progress), null);
                        break;
                    case NOT_BINDED_ACCOUNT:
                        Utils.showCardRegistrationDialog(ActivityMyCard.this, getString(R.string.not_binded_account), null);
                        break;
                    case BINDING_REJECTED:
                        Utils.showCardRegistrationDialog(ActivityMyCard.this, getString(R.string.binding_rejected), null);
                        break;
                    case WRONG_API_KEY:
                    case CARD_SERVICE_ERROR:
                    default:
                        Utils.showCardRegistrationDialog(ActivityMyCard.this, getString(R.string.card_service_error), null);
                        break;
                }
            }
        } else {
            Utils.hideProgress();
            // Positive closes the screen; negative calls onResume again, which shows the progress
            // and restarts the update.
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        ActivityMyCard.this.finish();
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                        ActivityMyCard.this.onResume();
                }
            });
        }
    }

    @Background(delay = DELAY)
    void sendJobID(final String jobId) {
        // Blocking status request, made DELAY ms after the call was scheduled.
        CardAccount cardAccount = RequestManager.getInstance().updateCardStatus(jobId);
        onSendJobID(cardAccount, jobId);
    }

    @UiThread
    void onSendJobID(CardAccount cardAccount, String jobId) {
        // Hidden on every answer, even null. A null answer changes nothing else, so the job id
        // stays in Settings and the next resume polls that same job.
        Utils.hideProgress();
        if (cardAccount != null) {
            if (cardAccount.success) {
                Utils.dismissDialogs();
                Settings.setJobIdCardUpdate(null); // убираем id, чтобы при выходе и последующем заходе еще раз вызвать этот метод
                Utils.resetCountCardUpdateCall();
                // Выводим данные карты лояльности в UI
                refreshCardAccountData(cardAccount);
            } else {
                // Every reason except JOB_IN_PROCESS clears the stored job id, so the next resume
                // requests a fresh job.
                switch (cardAccount.reason) {
                    case JOB_IN_PROCESS:
                        Utils.showProgressCardUpdateDialog(ActivityMyCard.this, getString(R.string.update_card_data), null);
                        // Set before the next poll, so that updateCardAccount, if called
                        // meanwhile, defers to this chain. Each JOB_IN_PROCESS answer schedules
                        // another poll DELAY ms later, until success or another reason ends the
                        // loop.
                        updateInProcess = true;
                        sendJobID(jobId);
                        break;
                    case NOT_BINDED_ACCOUNT:
                        Utils.resetCountCardUpdateCall();
                        Utils.showCardRegistrationDialog(ActivityMyCard.this, getString(R.string.email_used_already), null);
                        Settings.setJobIdCardUpdate(null); // убираем id, чтобы при выходе и последующем заходе еще раз вызвать этот метод
                        break;
                    case NOT_ENOUGH_PARAMS:
                        Utils.resetCountCardUpdateCall();
                        Utils.showCardRegistrationDialog(ActivityMyCard.this, getString(R.string.not_enough_params), null);
                        Settings.setJobIdCardUpdate(null); // убираем id, чтобы при выходе и последующем заходе еще раз вызвать этот метод
                        break;
                    case JOB_NOT_FOUND:
                    case WRONG_API_KEY:
                    case CARD_SERVICE_ERROR:
                    default:
                        Utils.resetCountCardUpdateCall();
                        Utils.showCardRegistrationDialog(ActivityMyCard.this, getString(R.string.card_service_error), null);
                        Settings.setJobIdCardUpdate(null); // убираем id, чтобы при выходе и последующем заходе еще раз вызвать этот метод
                        break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The info item is visible only when cached settings exist and carry a non-empty bonus
        // program text; this runs each time the menu is prepared.
        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        if (menuCardInfo != null) {
            menuCardInfo.setVisible(appSettings != null && !TextUtils.isEmpty(appSettings.getBonusProgramText()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Отображение данных бонусной карты лояльности в UI
     */
    private void refreshCardAccountData(@Nullable CardAccount cardAccount) {
        // Null when nothing is cached yet; the views keep what they already show.
        if (cardAccount == null) {
            return;
        }
        // Отображение номера бонусной карты
        Integer cardNum = cardAccount.card_number;
        setBonusCardNumber(cardNum);

        // Отображение баланса бонусной карты
        Integer cardBalance = cardAccount.balance;
        setBonusCardBalance(cardBalance);

        // Отображение транзакций по бонусной карте клиента
        List<LoyaltyCardTransaction> transactions = cardAccount.transactions;
        showTransaction(transactions);
    }

    /**
     * Отображение номера бонусной карты
     */
    private void setBonusCardNumber(@Nullable Integer cardNum) {
        if (cardNum != null) {
            // The number is placed into the bonus_card_number format string, so its wording comes
            // from resources.
            String text = getResources().getString(R.string.bonus_card_number, cardNum);
            bonusCard.setText(text);
        }
    }

    /**
     * Отображение баланса бонусной карты
     */
    private void setBonusCardBalance(@Nullable Integer balance) {
        if (balance != null) {
            // The balance is kept in hundredths: 12345 becomes 123.45 before Utils formats it. A
            // null balance shows "0".
            bonus_balance.setText(Utils.doubleToFormattedString(balance / 100.0));
        } else {
            bonus_balance.setText("0");
        }
    }

    /**
     * Отображение транзакций по бонусной карте клиента
     */
    private void showTransaction(@Nullable List<LoyaltyCardTransaction> transactions) {
        if (transactions != null) {
            // Sorts the given list in place, newest check_date first, because o2 is compared with
            // o1; the CardAccount's own list is reordered.
            Collections.sort(transactions, new Comparator<LoyaltyCardTransaction>() {
                @Override
                public int compare(final LoyaltyCardTransaction o1, final LoyaltyCardTransaction o2) {
                    return o2.check_date.compareTo(o1.check_date);
                }
            });

            // A new adapter on each call replaces the whole previous list.
            AdapterCardTransactions adapter = new AdapterCardTransactions(getApplicationContext());

            AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();

            // заполнение листа транзакцыями
            for (LoyaltyCardTransaction transaction : mergeTransactions(transactions)) {
                // Rows of kind 1 are never shown. Other rows appear when their bonus is non-zero
                // after merging, or with zero bonus only when cached settings exist and
                // getBonusRublePoints() is 0; without settings, zero-bonus rows are dropped.
                if (transaction.kind != 1) {
                    // Исключаем строки с нулевыми бонусами
                    if (transaction.bonus != 0) {
                        adapter.add(transaction);
                        continue;
                    }
                    // Накопления рублями, не баллами
                    if (appSettings != null && appSettings.getBonusRublePoints() == 0) {
                        adapter.add(transaction);
                    }
                }
            }
            transactionsList.setAdapter(adapter);
            Utils.hideProgress();
        }
    }

    /**
     * Builds a new list in which two rows with the same check number and equal check_date, one of
     * kind 2 and one of kind 3, become one row. Trace: A(kind 2, total 30) then B(kind 3, total
     * 100) on the same check: A is added with bonus raised by 30, then B matches A, so A's price
     * rises by 100 and B is not added. Every other row is added after being adjusted on its own
     * fields.
     */
    private List<LoyaltyCardTransaction> mergeTransactions(List<LoyaltyCardTransaction> source) {
        List<LoyaltyCardTransaction> transactions = new ArrayList<>();

        for (LoyaltyCardTransaction transaction1 : source) {
            boolean isFind = false;
            boolean isMerged = false;
            for (LoyaltyCardTransaction transaction2 : transactions) {
                // A source row merges into at most one existing row because of the break; a match
                // with kinds that do not pair leaves isMerged false, so the row is added
                // separately.
                if (transaction1.check_num == transaction2.check_num
                        && transaction1.check_date.equals(transaction2.check_date)) {
                    isFind = true;
                    if ((transaction1.kind == 2 && transaction2.kind == 3)
                            || (transaction1.kind == 3 && transaction2.kind == 2)) {
                        // prepareTransaction changes transaction2 in place and returns it, so set
                        // writes the same object back to its position.
                        int position = transactions.indexOf(transaction2);
                        transaction2 = prepareTransaction(transaction1, transaction2);
                        transactions.set(position, transaction2);
                        isMerged = true;
                        break;
                    }
                }
            }
            if (!isFind || !isMerged) {
                transactions.add(prepareTransaction(transaction1));
            }
        }

        return transactions;
    }

    private LoyaltyCardTransaction prepareTransaction(LoyaltyCardTransaction transaction1) {
        return prepareTransaction(transaction1, transaction1);
    }

    /**
     * Adds the source's total_sum to the destination by the source's kind. Kind 0 raises bonus by
     * total_sum and lowers price by total_sum * course_point_kops / 100.0, e.g. total 50 and
     * course 200 give bonus +50 and price -100.0. Kind 2 changes only bonus, kind 3 only price,
     * and other kinds change nothing. Called with one row as both arguments, it adjusts that row
     * from its own values.
     */
    private LoyaltyCardTransaction prepareTransaction(LoyaltyCardTransaction transactionSource,
                                                      LoyaltyCardTransaction transactionDest) {
        switch (transactionSource.kind) {
            case 0:
                transactionDest.price += (-transactionSource.total_sum
                        * transactionSource.course_point_kops) / 100.0;
                transactionDest.bonus += transactionSource.total_sum;
                break;
            case 2:
                transactionDest.bonus += transactionSource.total_sum;
                break;
            case 3:
                transactionDest.price += transactionSource.total_sum;
                break;
        }
        return transactionDest;
    }

    /**
     * Reads the default display's metrics through WindowManager; used only for the QR block size.
     */
    private static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    private static int getScreenHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    @OptionsItem(R.id.card_info)
    void showCardInfoDialog() {
        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
        if (appSettings != null && !TextUtils.isEmpty(appSettings.getBonusProgramText())) {
            ActivityBonusCardInfo_.intent(this)
                    .message(appSettings.getBonusProgramText())
                    .start();
        } else {
            menuCardInfo.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches close the screen: home finishes directly, and any other item goes through
        // onBackPressed, which also only finishes.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return super.onOptionsItemSelected(item);
        } else {
            onBackPressed();
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Only finishes the activity; the default back handling is not called.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the flag kept in ActivityMain to false when this screen is destroyed.
        ActivityMain.setCardActivityAlreadyRun(false);
    }
}
