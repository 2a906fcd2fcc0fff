/*
 * An immutable record of a cuisine's id, name and picture. RequestManager.getMenu builds it from
 * each menu category, and RealmManager stores it as JSON and reads the private fields back through
 * Gson.
 */
package ru.quarorel.dpsorder.model;

/**
 * A cuisine, taken from a menu category when the menu loads.
 */
public class Cuisine {
    private Integer id;
    private String name;
    private String image;

    public Cuisine(Integer id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
