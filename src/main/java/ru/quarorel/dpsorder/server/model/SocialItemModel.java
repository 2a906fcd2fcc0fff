/*
 * A social network link, named by network, optionally tied to one brand.
 */
package ru.quarorel.dpsorder.server.model;

public class SocialItemModel {
    /** facebook, instagram, vkontakte, odnoklassniki, twitter or youtube. */
    public String name;
    public String link;
    /** Empty for a link shared by all brands. */
    public String brand;
}
