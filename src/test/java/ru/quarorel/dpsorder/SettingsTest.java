/*
 * Tests the Settings store and the push helper dialogs. The first test reads the defaults, then
 * round-trips an account and the local order history; the second shows that Utils.showOrderConfirm
 * and showOrderDecline put a dialog on the resumed activity and add none once it is paused.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

public class SettingsTest extends AppTestBase {

    static HistoryModel order(int id) {
        // A history entry with only an id and a fixed sum, enough for the status checks.
        HistoryModel order = new HistoryModel();
        order.id = id;
        order.sum = "390";
        return order;
    }

    /** The message of an AppCompat alert dialog, read without building its views. */
    static String message(Dialog dialog) {
        // Depends on the dialog's internal field names mAlert and mMessage, which are read by
        // reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mMessage").toString();
    }

    @Test
    public void defaultsAndStoredObjects() {
        assertEquals("", Settings.getCity());
        assertEquals(0, Settings.getCityId());
        assertNull(Settings.getApiKey());
        assertFalse(Settings.isAnonymous());
        assertTrue(Settings.getPush());
        assertNull(Settings.getAccount());
        assertNull(Settings.getBrand());
        assertTrue(Settings.getHistory().isEmpty());
        assertFalse(Settings.getActionUse("3"));
        assertEquals("", Settings.getPromocodeTitle());

        Account account = new Account();
        account.first_name = "Иван";
        CardAccount card = new CardAccount();
        card.card_number = 100200;
        account.bonus_account = Collections.singletonList(card);
        Settings.setAccount(account);
        assertEquals(Integer.valueOf(100200), Settings.getAccount().bonus_account.get(0).card_number);
        Settings.clearAccount();
        assertNull(Settings.getAccount());

        Settings.addHistory(order(1001));
        Settings.addHistory(order(1002));
        // Entries keep the order they were added in, and the status update changes only the entry
        // with id 1001.
        Settings.updateHistoryStatus(1001, 3);
        List<HistoryModel> history = Settings.getHistory();
        assertEquals(1001, history.get(0).id);
        assertEquals(3, history.get(0).status);
        assertEquals(0, history.get(1).status);
        Settings.clearLocalHistory();
        assertTrue(Settings.getHistory().isEmpty());
    }

    @Test
    public void pushHelperBroadcastShowsItsDialogOverTheResumedActivityOnly() {
        // Built through a controller so the test can pause the screen later.
        ActivityController<ActivityAboutApp_> controller = Robolectric.buildActivity(ActivityAboutApp_.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityAboutApp_.class)).setup();
        Activity about = controller.get();
        settle();
        Utils.showOrderConfirm();
        // The dialog appears only after settle, because the helper reaches the screen through a
        // broadcast.
        settle();
        Dialog confirm = latestDialog();
        assertEquals(about.getString(R.string.utils_feedback_confirmed), message(confirm));

        controller.pause();
        Utils.showOrderDecline();
        settle();
        // While the screen is paused, the decline adds no dialog, so the confirm is still the
        // latest.
        assertSame(confirm, latestDialog());
    }
}
