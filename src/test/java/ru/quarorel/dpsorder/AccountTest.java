/*
 * Robolectric tests that walk the account screens end to end. Static helpers register a random
 * phone through RequestManager and sign in by writing the key and the account into Settings. The
 * tests then start ActivityMain_ or ActivitySMSRegistration_ and follow the next activity, dialog,
 * toast, clipboard entry or intent. Expected values come from the server's answers and from the
 * logged SMS line, and many tests finish by asking the server for the account again. Static state
 * such as Settings and ActivityMain's card flag carries over between calls, so tests set it before
 * relying on it.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.Transport;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Settings;

public class AccountTest extends AppTestBase {

    private static final Random RANDOM = new Random();

    /** A phone no seed loyalty card is tied to. */
    static String newPhone() {
        // nextInt gives 0 to 99999999 and %08d pads it to eight digits, so the phone is always ten
        // digits; for example 4217 gives "9500004217".
        return "95" + String.format("%08d", RANDOM.nextInt(100000000));
    }

    static String register(String phone) {
        RegistrationRequest request = new RegistrationRequest();
        request.name = "Анна Смирнова";
        request.phone = phone;
        request.city_id = 1;
        // The name and city_id are fixed; only the api_key from the server's answer is returned,
        // ready for signIn.
        return RequestManager.getInstance().sendRegistration(request).api_key;
    }

    /** Loads the app settings as the splash does, off the main thread. */
    static void loadAppSettings() {
        Thread thread = new Thread(() -> RequestManager.getInstance().getAppSettings());
        thread.start();
        try {
            // join makes the load finish before the caller goes on. An interrupt becomes an
            // AssertionError, so the test fails rather than carrying on without settings.
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Account signIn(String apiKey) {
        Settings.setApiKey(apiKey);
        Settings.setAnonymous(false);
        // The key and the non-anonymous flag are stored before the account is fetched and saved,
        // so screens started afterwards see a signed-in user. The fetched account is returned for
        // comparisons.
        Account account = RequestManager.getInstance().getAccount(apiKey);
        Settings.setAccount(account);
        return account;
    }

    /** Presses a button of a platform or AppCompat alert dialog. */
    static void press(Dialog dialog, int which) {
        // AppCompat's AlertDialog does not extend the platform one, so each is cast separately;
        // any other Dialog type fails with a ClassCastException.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        settle();
    }

    static String message(Dialog dialog) {
        // Reads the standard message view; a dialog without one throws a NullPointerException
        // here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The view shows a loaded image in place of its placeholder, and the QR image served for the account holds the card number. */
    static void assertQrShown(ImageView view, String cardNumber) throws Exception {
        // Waits up to 200 settle rounds while the placeholder is still shown; if the image never
        // arrives, the asserts below fail.
        for (int i = 0; i < 200 && shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.no_image; i++) settle();
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertNotEquals(R.drawable.no_image, shadowOf(view.getDrawable()).getCreatedFromResId());
        // The served image is fetched again straight from QR_HOST with the current key and decoded
        // with ZXing. The check is therefore on the server's QR content, not on the pixels the
        // view shows.
        BufferedImage served = ImageIO.read(new URL(Transport.QR_HOST + "/api/v1/account/get_qr_code/?api_key=" + Settings.getApiKey()));
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(served)));
        assertEquals(cardNumber, new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    public void myCardShowsTheCardAfterItsUpdateJob() throws Exception {
        signIn(cardHolderKey());
        loadAppSettings();
        // The flag is static in ActivityMain, so it is reset before the card menu is opened and
        // again wherever other tests open it.
        ActivityMain.setCardActivityAlreadyRun(false);
        Activity main = start(ActivityMain_.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain_.class));
        shadowOf(main).clickMenuItem(R.id.card);
        Activity card = next(main);

        assertTrue(card instanceof ActivityMyCard);
        // 1500, 100200 and the transaction figures below are expected from the account behind
        // cardHolderKey.
        assertEquals("1500", ((TextView) card.findViewById(R.id.bonus_balance)).getText().toString());
        String shown = texts(card.getWindow().getDecorView());
        assertTrue(shown, shown.contains("100200"));
        click(card.findViewById(R.id.transaction_header));
        ListView list = card.findViewById(R.id.transactionsList);
        // populateItems lays out the list's rows so that texts can read them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        String rows = texts(list);
        // The two rows must between them show a +60 entry, a -50 entry and a 1200 figure.
        assertTrue(rows, rows.contains("+60") && rows.contains("-50") && rows.contains("1200"));
        boolean polled = false;
        // Searches every dialog shown so far for the update dialog. Finding it already closed
        // shows that the card update ran and finished before the screen was checked.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message(d).equals(card.getString(R.string.update_card_data))) {
                polled = true;
                assertFalse(d.isShowing());
            }
        }
        assertTrue(polled);

        assertQrShown(card.findViewById(R.id.qr_code), "100200");
        click(card.findViewById(R.id.qr_code));
        Activity qr = next(card);
        assertTrue(qr instanceof ActivityQrCode);
        assertQrShown(qr.findViewById(R.id.qr_code_image), "100200");
        // The info menu opens another screen, whose text must include the bonus rate sentence.
        shadowOf(card).clickMenuItem(R.id.card_info);
        String info = texts(next(card).getWindow().getDecorView());
        assertTrue(info, info.contains("1 бонус = 1 рубль."));
    }

    static Activity openFromSideMenu(int entry) {
        Activity main = start(ActivityMain_.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain_.class));
        ListView menu = main.findViewById(R.id.side_menu);
        shadowOf(menu).populateItems();
        // getChildAt works only on rows laid out by populateItems. entry is one of ActivityMain's
        // position constants and serves as both the position and the child index.
        menu.performItemClick(menu.getChildAt(entry), entry, menu.getItemIdAtPosition(entry));
        settle();
        return next(main);
    }

    @Test
    public void accountWithoutCardRequestsOneFromNoCardScreen() {
        String phone = newPhone();
        String apiKey = register(phone);
        signIn(apiKey);
        Activity main = start(ActivityMain_.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain_.class));
        shadowOf(main).clickMenuItem(R.id.card);
        Activity noCard = next(main);
        // A freshly registered phone has no card, so the card menu leads to ActivityNoCard.
        assertTrue(noCard instanceof ActivityNoCard);

        click(noCard.findViewById(R.id.no_card_register));
        Activity bonusCard = next(noCard);
        // The bonus card form must arrive filled with the signed-in account's phone.
        assertEquals(phone, ((EditText) bonusCard.findViewById(R.id.bonus_card_phone)).getText().toString());
        click(bonusCard.findViewById(R.id.bonus_card_submit));

        assertEquals(bonusCard.getString(R.string.bonus_card_request_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(bonusCard.isFinishing());
        // Resetting the static flag lets the card menu open a screen again within the same test.
        ActivityMain.setCardActivityAlreadyRun(false);
        shadowOf(main).clickMenuItem(R.id.card);
        Activity card = next(main);
        assertTrue(card instanceof ActivityMyCard);
        // The expected number is read from the server account's first bonus_account, so the test
        // holds for whatever number the request produced.
        String number = RequestManager.getInstance().getAccount(apiKey).bonus_account.get(0).card_number.toString();
        assertTrue(texts(card.getWindow().getDecorView()).contains(number));
        // Reset again so that later tests do not inherit the flag.
        ActivityMain.setCardActivityAlreadyRun(false);
    }

    @Test
    public void profileShowsItsTabsAndLogOutStartsAnonymousSession() {
        String apiKey = register(newPhone());
        // Only the key is set at this point, so the address copy below works against this account
        // before signIn stores the account itself.
        Settings.setApiKey(apiKey);
        ServerAddress address = new ServerAddress();
        address.street = "ул. Советская";
        address.house = "5";
        RealmManager.getInstance().setAddresses(Collections.singletonList(address));
        RequestManager.getInstance().copyAddressesBetweenAccounts();
        // The local list is emptied after the copy, yet the profile must still show the address in
        // the check below.
        RealmManager.getInstance().clearAddresses();
        Account account = signIn(apiKey);

        Activity profile = openFromSideMenu(ActivityMain.ENTRY_PROFILE);
        assertTrue(profile instanceof ActivityProfile);
        ViewPager pager = profile.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        String tabs = texts(profile.findViewById(R.id.tabs));
        // texts ends each tab title with a newline, and the titles must appear in this fixed
        // order.
        assertEquals("Адреса\nКонтакты\nКарты\n", tabs);
        String pages = texts(pager);
        assertTrue(pages, pages.contains("ул. Советская, 5") && pages.contains(account.phone)
                && pages.contains(profile.getString(R.string.profile_cards_empty)));

        shadowOf(profile).clickMenuItem(R.id.out);
        // Confirms the log-out dialog. Afterwards the app must be anonymous under a new key that
        // the server accepts, with the local addresses gone.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        assertTrue(Settings.isAnonymous());
        assertNotEquals(apiKey, Settings.getApiKey());
        assertTrue(RequestManager.getInstance().getAccount(Settings.getApiKey()).success);
        assertTrue(RealmManager.getInstance().getAddresses().isEmpty());
    }

    @Test
    public void promocodeScreenShowsCopiesSharesAndExplainsReferrerCode() {
        Account account = signIn(register(newPhone()));
        ReflectionHelpers.setField(RequestManager.getInstance(), "cachedAppSettings", null); // a first start: nothing cached or stored
        Activity promocode = openFromSideMenu(ActivityMain.ENTRY_PROMOCODE);
        assertFalse(promocode.isFinishing());
        // With nothing cached, the screen must neither finish nor show a dialog, and its title
        // must match the settings as they are cached after opening.
        assertNull(latestDialog());
        assertEquals(RequestManager.getInstance().getCachedAppSettings().getBonusTitleForReferal(),
                ((TextView) promocode.findViewById(R.id.promocode_title)).getText().toString());

        TextView code = promocode.findViewById(R.id.promocode_body);
        assertEquals(account.referrer_code, code.getText().toString());
        click(promocode.findViewById(R.id.promocode_copy_image));
        ClipboardManager clipboard = (ClipboardManager) promocode.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy icon must put exactly the referrer code into the clipboard's first item.
        assertEquals(account.referrer_code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(promocode.findViewById(R.id.promocode_share));
        Intent chooser = shadowOf(promocode).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action starts a chooser that wraps the real send intent, and that intent's
        // text must contain the code.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(account.referrer_code));

        click(promocode.findViewById(R.id.promocode_help));
        assertTrue(message(latestDialog()).startsWith("Поделитесь промокодом с другом"));
    }

    /** Fills the form and submits it: the code screen opens and the sign-in stand-in sends the code. */
    static String submitRegistrationForm(Activity registration, String phone) {
        ((EditText) registration.findViewById(R.id.registration_name)).setText("Анна");
        ((EditText) registration.findViewById(R.id.registration_phone)).setText(phone);
        ((EditText) registration.findViewById(R.id.registration_email)).setText("anna@mail.example");
        click(registration.findViewById(R.id.registration_submit));
        // code_confirm repeats the submitted phone, which shows that the code screen is up.
        assertEquals(phone, ((TextView) registration.findViewById(R.id.code_confirm)).getText().toString());
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        String text = sms.get(sms.size() - 1).msg;
        assertTrue(text, text.startsWith("to " + phone + ": code "));
        // The code is taken as the last six characters of a line of the form "to <phone>: code
        // <code>"; a code of any other length would be cut wrongly.
        return text.substring(text.length() - 6);
    }

    static void enterCode(Activity registration, String code) {
        ((EditText) registration.findViewById(R.id.code_edit)).setText(code);
        click(registration.findViewById(R.id.buttonApply));
    }

    @Test
    public void smsRegistrationEndsInSuccessDialog() {
        Settings.setCityId(1);
        Settings.setAnonymous(true);
        Activity registration = start(ActivitySMSRegistration_.class,
                ActivitySMSRegistration_.intent(RuntimeEnvironment.getApplication()).get());
        submitRegistrationForm(registration, "9007654320");
        // Going back from the code screen returns to the form, so the second submit replaces the
        // phone.
        registration.onBackPressed(); // to correct the phone
        settle();
        enterCode(registration, submitRegistrationForm(registration, "9007654321"));

        Dialog success = latestDialog();
        assertEquals(registration.getString(R.string.utils_graduation), message(success));
        assertFalse(Settings.isAnonymous());
        // The server account must carry the corrected phone, not the first one submitted.
        assertEquals("9007654321", RequestManager.getInstance().getAccount(Settings.getApiKey()).phone);
        press(success, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button of the success dialog must open the profile.
        assertTrue(next(registration) instanceof ActivityProfile);
    }

    @Test
    public void registrationWithoutCardGoesOnToBonusCardFormFilledFromIt() {
        Settings.setCityId(1);
        String phone = newPhone();
        Activity registration = start(ActivitySMSRegistration_.class,
                ActivitySMSRegistration_.intent(RuntimeEnvironment.getApplication()).get());
        enterCode(registration, submitRegistrationForm(registration, phone));

        // The phone comes from newPhone, so the next activity must be the bonus card form, filled
        // from the registration's name and phone.
        Activity bonusCard = next(registration);
        assertTrue(bonusCard instanceof ActivityBonusCard);
        assertEquals("Анна", ((EditText) bonusCard.findViewById(R.id.bonus_card_name)).getText().toString());
        assertEquals(phone, ((EditText) bonusCard.findViewById(R.id.bonus_card_phone)).getText().toString());
        assertEquals(phone, RequestManager.getInstance().getAccount(Settings.getApiKey()).phone);
    }

    @Test
    public void smsRegistrationRefusesEmptyAndWrongCodesAndShowsServerReason() {
        Settings.setCityId(1);
        String phone = newPhone();
        // Registering the phone beforehand makes the final, correct code run into the server's
        // duplicate-account reason.
        register(phone);
        Activity registration = start(ActivitySMSRegistration_.class,
                ActivitySMSRegistration_.intent(RuntimeEnvironment.getApplication()).get());
        String code = submitRegistrationForm(registration, phone);

        enterCode(registration, "");
        assertEquals(registration.getString(R.string.sms_registration_error_empty_field), message(latestDialog()));
        // Replaces the first character with one it cannot already be, so the code is always wrong;
        // for example "123456" becomes "223456" and "904512" becomes "104512".
        enterCode(registration, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        assertEquals(registration.getString(R.string.sms_registration_error_wrong_code), message(latestDialog()));
        enterCode(registration, code);
        assertEquals(registration.getString(R.string.registration_account_duplicate), message(latestDialog()));
        // No key is stored when the server refuses the account.
        assertNull(Settings.getApiKey());
    }
}
