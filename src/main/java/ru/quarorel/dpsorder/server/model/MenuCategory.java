/*
 * A menu category: id, name, a src path and its products as MenuCategoryItem entries.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

public class MenuCategory {
    public int id;
    public String name;
    public String src;
    public List<MenuCategoryItem> items;
}
