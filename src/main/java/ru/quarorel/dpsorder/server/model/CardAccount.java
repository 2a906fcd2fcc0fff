/*
 * A loyalty card account: balance, card number, holder name and transaction list, with a success
 * flag and reason.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

public class CardAccount {
    public boolean success;
    public String reason;
    /** In hundredths: 12345 is 123.45. */
    public Integer balance;
    public Integer card_number;
    public String holder_name;
    public List<LoyaltyCardTransaction> transactions;
}
