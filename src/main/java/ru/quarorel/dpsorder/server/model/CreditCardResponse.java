/*
 * List of card bindings, each mapped to a CreditCard, read through getBindings.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

import ru.quarorel.dpsorder.model.CreditCard;

public class CreditCardResponse {
    public List<CreditCard> bindings;

    public List<CreditCard> getBindings() {
        return bindings;
    }
}
