package ru.quarorel.dpsorder.model;

/**
 * Gson response type of the menu PDF list; the app reads none of its members.
 */
public class BrandItemModel {
}
