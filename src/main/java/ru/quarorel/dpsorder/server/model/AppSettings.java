/*
 * Bonus program settings read from the server, exposed through plain getters. They give the
 * largest share of an order that bonuses may pay, a points value, referral texts and two referral
 * bonus amounts. maxPartFromAssumeByBonus turns the stored percentage into a fraction that can
 * multiply an order total directly.
 */
package ru.quarorel.dpsorder.server.model;

public class AppSettings {
    /** Largest share of the total payable by bonuses, in percent (100 = all). */
    public int bonus_max_payment;
    public int bonus_ruble_points;
    public String bonus_program_text;
    public String bonus_referal_description;
    public String bonus_title_for_referal;
    public String bonus_text_for_referal;
    public int bonus_for_refer;
    public int bonus_for_referal;

    public int getBonusMaxPayment() {
        return bonus_max_payment;
    }

    /** The bonus share as a fraction 0..1: 50 percent gives 0.5. */
    public double maxPartFromAssumeByBonus() {
        // Dividing by 100.0 keeps the fraction; integer division would turn 50 into 0 instead of
        // 0.5.
        return bonus_max_payment / 100.0;
    }

    public int getBonusRublePoints() {
        return bonus_ruble_points;
    }

    public String getBonusProgramText() {
        return bonus_program_text;
    }

    public String getBonusReferalDescription() {
        return bonus_referal_description;
    }

    public String getBonusTitleForReferal() {
        return bonus_title_for_referal;
    }

    public String getBonusTextForReferal() {
        return bonus_text_for_referal;
    }

    public int getBonusForRefer() {
        return bonus_for_refer;
    }

    public int getBonusForReferal() {
        return bonus_for_referal;
    }
}
