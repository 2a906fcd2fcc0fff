/*
 * A city with a free_delivery_price value and a daily order window as "HH:mm" strings. It is
 * Serializable because Restaurant, which is Serializable, holds one.
 */
package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;

public class CityModel implements Serializable {
    public int id;
    public String name;
    public int free_delivery_price;
    /** Order window, "HH:mm". */
    public String delivery_start;
    public String delivery_end;

    /** Delivery times offered start where the order window starts. */
    public String getDefaultDeliveryTimeStart() {
        return delivery_start;
    }
}
