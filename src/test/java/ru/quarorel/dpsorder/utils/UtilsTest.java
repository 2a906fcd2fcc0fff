/*
 * Checks the amount formatter and BonusPaymentFilter, an input filter that caps the bonus amount a
 * user may type. The tests run under Robolectric because the filter is fed an Android
 * SpannedString.
 */
package ru.quarorel.dpsorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** The filter's answer to typing text into a field holding current: null keeps, "" refuses. */
    static CharSequence type(BonusPaymentFilter filter, String current, String text) {
        // Appends text to the end of current, as typing does, by passing an empty destination
        // range at current's length.
        return filter.filter(text, 0, text.length(), new SpannedString(current), current.length(), current.length());
    }

    @Test
    public void formatsAmountsAndCapsBonusesByBalanceAndShare() {
        // Amounts round to two decimals and drop trailing zeros: 0.001 gives 0, 1500.0 gives 1500,
        // and large values print without grouping or an exponent.
        assertEquals("0", Utils.doubleToFormattedString(0.001));
        assertEquals("1500", Utils.doubleToFormattedString(1500.0));
        assertEquals("125.5", Utils.doubleToFormattedString(125.5));
        assertEquals("123.46", Utils.doubleToFormattedString(123.455));
        assertEquals("1234567.1", Utils.doubleToFormattedString(1234567.1));

        // balance 500, total 1000, at most 30% of it
        BonusPaymentFilter filter = new BonusPaymentFilter(500, 1000, 0.3);
        // The cap is the lower of the balance 500 and 30% of 1000, so 300. Typing 0 after 30 gives
        // 300 and is kept, while 1 gives 301 and is refused. A minus sign is refused, and deleting
        // the only digit is kept.
        assertNull(type(filter, "30", "0"));
        assertEquals("", type(filter, "30", "1"));
        assertNull(type(filter, "", "12.5"));
        assertEquals("", type(filter, "", "-"));
        assertNull(filter.filter("", 0, 0, new SpannedString("3"), 0, 1));
        // With a share of 1 the cap is the balance, 500, so 500 is kept and 501 is refused.
        BonusPaymentFilter byBalance = new BonusPaymentFilter(500, 1000, 1);
        assertNull(type(byBalance, "50", "0"));
        assertEquals("", type(byBalance, "50", "1"));
    }
}
