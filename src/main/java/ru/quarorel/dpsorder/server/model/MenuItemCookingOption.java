/*
 * A cooking variant mapped from JSON, plus a selection flag kept on the client.
 */
package ru.quarorel.dpsorder.server.model;

public class MenuItemCookingOption {
    public int id;
    public String name;
    /** The default variant. */
    public boolean is_main;
    /** Client state: the selected variant. */
    public boolean is_check;
    public String calorie;
}
