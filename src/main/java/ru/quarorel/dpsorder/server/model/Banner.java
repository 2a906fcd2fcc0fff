/*
 * Serializable banner record: an image, its display rule, and start and stop dates kept as plain
 * strings.
 */
package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;

public class Banner implements Serializable {
    public int id;
    public String image;
    /** 0: shown once, 1: shown every time. */
    public int show_type;
    public String date_start;
    public String date_stop;
}
