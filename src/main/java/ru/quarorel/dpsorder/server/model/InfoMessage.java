/*
 * A message with an int type code and its text, read through getters.
 */
package ru.quarorel.dpsorder.server.model;

public class InfoMessage {
    public int type;
    public String text;

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
