/*
 * An InputFilter for a bonus amount field. Each edit is rebuilt into the full text the field would
 * show, then checked against two caps fixed at construction.
 */
package ru.quarorel.dpsorder.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting text is not a number, or exceeds the bonus balance (in whole
 * units) or the share of the order total that bonuses may cover. Clearing the field is allowed.
 */
public class BonusPaymentFilter implements InputFilter {

    private final double maxByBalance;
    private final double maxByTotal;

    public BonusPaymentFilter(double maxByBalance, double orderTotal, double reductionFactor) {
        this.maxByBalance = maxByBalance;
        // With a total of 1000 and a factor of 0.5, at most 500 can be entered.
        this.maxByTotal = orderTotal * reductionFactor;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Splices the inserted text between the kept parts of dest, so the check sees the whole
        // new value and not just the typed characters.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) return null;
        try {
            double value = Double.parseDouble(result);
            // Returning "" drops the edit and leaves the field as it was; returning null accepts
            // it.
            if (value > maxByBalance || value > maxByTotal) return "";
        } catch (NumberFormatException e) {
            return "";
        }
        return null;
    }
}
