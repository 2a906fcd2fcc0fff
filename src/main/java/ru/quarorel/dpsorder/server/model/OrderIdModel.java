/*
 * Wraps a single int id.
 */
package ru.quarorel.dpsorder.server.model;

/**
 * An order id sent as a form field; Retrofit sends toString().
 */
public class OrderIdModel {
    public int id;

    public OrderIdModel(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Gives the bare digits, so id 42 is sent as "42".
        return String.valueOf(id);
    }
}
