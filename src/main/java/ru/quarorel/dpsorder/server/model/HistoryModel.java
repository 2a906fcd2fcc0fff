/*
 * Fields of a past order: id, date, sum as text, numeric status, delivery and its ordered lines.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

/**
 * An order in the history: kept locally (Settings) and sent by the server.
 */
public class HistoryModel {
    public int id;
    public String date;
    public String sum;
    public int status;
    public String delivery;
    public List<MenuItemOptions> products;
}
