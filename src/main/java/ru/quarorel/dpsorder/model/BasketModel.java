/*
 * Holds the process's one basket as a list of lines and derives every total from it in kopecks,
 * turning the sums into ruble strings only when returning them. add merges equal lines, and
 * setPromotion swaps a free promotion line in or out. Changes made through add and setPromotion
 * are announced by an in-package broadcast. At checkout, setDelivery records the delivery price
 * and getJsonOrder serializes the lines for the order. clearBasket moves the lines and the
 * delivery into the "last" fields, so getOrder can still build the history record after the basket
 * is emptied.
 */
package ru.quarorel.dpsorder.model;

import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.Promotion;

/**
 * The basket, kept in memory. Lines are MenuItemOptions with count, the checked ingredients,
 * the cooking variant, parent_item (product id) and is_action (a promotion dish, free).
 */
public class BasketModel {

    /**
     * Broadcast by add and by both setPromotion methods. remove, setCount and clearBasket send
     * nothing.
     */
    public static final String ACTION_BASKET_ITEM_ADD = "ru.quarorel.dpsorder.dobrynya.BASKET_ITEM_ADD";

    private static BasketModel instance;

    /**
     * The live basket. getProducts hands out this same list, so edits made through it change the
     * basket. clearBasket replaces the list with a new one instead of emptying it.
     */
    private List<MenuItemOptions> products = new ArrayList<>();
    /** Lines of the last cleared basket: the cash path clears before it records the order. */
    private List<MenuItemOptions> lastProducts = new ArrayList<>();
    /** Delivery price (rubles) of the order in checkout, and that of the last cleared basket; "" for none. */
    private String delivery = "";
    private String lastDelivery = "";
    /**
     * The applied promotion, null when there is none. It is cleared by clearBasket and by removing
     * its free line.
     */
    private Promotion promotion;

    public static synchronized BasketModel getInstance() {
        if (instance == null) {
            instance = new BasketModel();
        }
        return instance;
    }

    public List<MenuItemOptions> getProducts() {
        return products;
    }

    /** Adds count units; an equal line (product, size, ingredients, variant) gets them added. */
    public void add(MenuItemOptions item, Context context, int count) {
        // The line starts from the item's copy constructor. Its ingredient list is then replaced
        // by new objects for the checked ingredients only, so unchecked ones never reach the
        // basket.
        MenuItemOptions line = new MenuItemOptions(item);
        // Own copies of the checked ingredients: the dialog resets the flags of its list.
        line.ingredients = new ArrayList<>();
        if (item.ingredients != null) {
            for (MenuItemIngredient ingredient : item.ingredients) {
                if (ingredient.is_check) {
                    MenuItemIngredient copy = new MenuItemIngredient();
                    copy.id = ingredient.id;
                    copy.name = ingredient.name;
                    copy.price_kop = ingredient.price_kop;
                    copy.is_check = true;
                    line.ingredients.add(copy);
                }
            }
        }
        // Looks for a line equal in option id, product, promotion flag, variant and checked
        // ingredient ids. The ids are compared sorted, so extras checked as 5 then 3 merge with
        // extras checked as 3 then 5.
        MenuItemOptions same = null;
        for (MenuItemOptions product : products) {
            if (isSameLine(product, line)) {
                same = product;
                break;
            }
        }
        // A merged add keeps the existing line object and raises its count; the new copy is
        // dropped.
        if (same != null) {
            same.count += count;
        } else {
            line.count = count;
            products.add(line);
        }
        sendChanged(context);
    }

    public void remove(MenuItemOptions line) {
        products.remove(line);
        // Removing the free promotion line also drops the promotion, keeping the two in step.
        if (line.is_action) {
            promotion = null;
        }
    }

    /** A count below 1 removes the line. */
    public void setCount(MenuItemOptions line, int count) {
        if (count < 1) {
            remove(line);
        } else {
            line.count = count;
        }
    }

    /** Units in the basket. */
    public int getCount() {
        // Lines of 2 and 1 units give 3; the free promotion line counts too.
        int count = 0;
        for (MenuItemOptions line : products) {
            count += line.count;
        }
        return count;
    }

    /** Total in rubles without delivery, e.g. "1250.5". */
    public String getSum() {
        return formatKopecks(getKopecks(products, true));
    }

    /** Total in rubles with the delivery price (rubles); null or "" means no delivery. */
    public String getSum(String delivery) {
        // With delivery "150" and lines worth 85000 kopecks, the total is 100000 kopecks, returned
        // as "1000".
        return formatKopecks(getKopecks(products, true) + toKopecks(delivery));
    }

    /** Rubles as kopecks; null or "" is 0. */
    private static long toKopecks(String rubles) {
        // Rounding after scaling makes "99.99" give 9999 despite double imprecision. Text that is
        // not a number throws NumberFormatException from Double.parseDouble.
        return rubles == null || rubles.trim().isEmpty() ? 0 : Math.round(Double.parseDouble(rubles.trim()) * 100);
    }

    /** Total in rubles of the lines that are not promotion dishes. */
    public double getSumDoubleWithoutAction() {
        // Passing false skips the promotion lines, leaving only paid lines.
        return getKopecks(products, false) / 100.0;
    }

    /** Units of the product across all its sizes and variants, promotion dishes left out. */
    public int getProductCountWithoutVariants(MenuCategoryItem product) {
        int count = 0;
        for (MenuItemOptions line : products) {
            // Matches on parent_item, the product id, so all sizes and variants of one product add
            // up. For example, 2 small and 1 large give 3.
            if (line.parent_item == product.id && !line.is_action) {
                count += line.count;
            }
        }
        return count;
    }

    /**
     * The basket for Order.basket: a JSON array of
     * {"id", "item", "count", "ingredients": [ids], "variant": id or null, "is_action"}.
     */
    public String getJsonOrder() {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (MenuItemOptions line : products) {
            // LinkedHashMap keeps the keys in the JSON in the order they are put.
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", line.id);
            json.put("item", line.parent_item);
            json.put("count", line.count);
            json.put("ingredients", getIngredientIds(line));
            json.put("variant", getVariantId(line));
            json.put("is_action", line.is_action);
            lines.add(json);
        }
        // serializeNulls writes "variant": null for a line without a variant instead of leaving
        // the key out.
        return new GsonBuilder().serializeNulls().create().toJson(lines);
    }

    /** The delivery price (rubles, "" for none) of the order going to checkout. */
    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    /** The history record of the order just sent: the basket, or the one cleared last, with its delivery and dish names. */
    public HistoryModel getOrder(int orderId) {
        // After clearBasket the basket is empty, so the cleared lines and delivery are used. With
        // items in the basket, its own lines and current delivery are used.
        List<MenuItemOptions> lines = products.isEmpty() ? lastProducts : products;
        HistoryModel order = new HistoryModel();
        order.id = orderId;
        // Formatted with the device's default locale.
        order.date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date());
        order.delivery = products.isEmpty() ? lastDelivery : delivery;
        // The same total getSum(delivery) gives, computed over whichever lines were chosen.
        order.sum = formatKopecks(getKopecks(lines, true) + toKopecks(order.delivery));
        order.status = 0;
        // A new list holding the same line objects, so setting dish_name below also changes those
        // lines in the basket or in lastProducts.
        order.products = new ArrayList<>(lines);
        for (MenuItemOptions line : order.products)
            line.dish_name = RequestManager.getInstance().getItemNamebyId(line.parent_item);
        return order;
    }

    /** Empties the basket and drops the promotion. */
    public void clearBasket() {
        // The old list is kept whole, not copied. It stays unchanged because products now points
        // to a fresh list.
        lastProducts = products;
        products = new ArrayList<>();
        lastDelivery = delivery;
        delivery = "";
        promotion = null;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    /** Applies the promotion (with its dish when it has one); the one already applied is removed instead. */
    public void setPromotion(Promotion p, Context context) {
        // A promotion with exactly one dish goes through the dish variant with position 0. With no
        // dishes or several, only the promotion is set and no free line is added.
        if (p.promo_dishes != null && p.promo_dishes.size() == 1) {
            setPromotion(p, context, 0);
            return;
        }
        // Choosing the promotion that is already applied turns it off; any other promotion
        // replaces it. Free lines are removed either way, so at most one promotion line remains.
        boolean applied = promotion != null && promotion.id == p.id;
        removeActionLines();
        promotion = applied ? null : p;
        sendChanged(context);
    }

    /**
     * Applies the promotion with its dish at dishPosition as a free line; the same promotion
     * with the same dish is removed instead.
     */
    public void setPromotion(Promotion p, Context context, int dishPosition) {
        // dishPosition must be within promo_dishes, or get throws IndexOutOfBoundsException.
        Promotion.Dish dish = p.promo_dishes.get(dishPosition);
        // Counts as applied only when both the promotion id and the dish product match. Choosing
        // another dish of the same promotion swaps the free line instead of removing it.
        boolean applied = promotion != null && promotion.id == p.id
                && promotion.dish != null && promotion.dish.item == dish.item;
        removeActionLines();
        if (applied) {
            promotion = null;
        } else {
            // The chosen dish is written into the promotion object itself.
            p.dish = dish;
            promotion = p;
            MenuCategoryItem product = RequestManager.getInstance().getMenuCategoryItem(dish.item);
            // The dish product is looked up in the loaded menu. If it is absent or has no options,
            // the promotion is still applied but with no free line.
            if (product != null && product.options != null && !product.options.isEmpty()) {
                MenuItemOptions line = new MenuItemOptions(product.options.get(0));
                line.parent_item = dish.item;
                line.ingredients = new ArrayList<>();
                line.currentVariant = null;
                // Price 0 and no ingredients make the line free, and the product's first option is
                // the one used.
                line.price_kop = 0;
                line.count = 1;
                line.is_action = true;
                products.add(line);
            }
        }
        sendChanged(context);
    }

    /** Sums and texts are computed on every read, so there is nothing to refresh. */
    public void refreshTexts() {
    }

    private void removeActionLines() {
        // Walks backwards so that removing an element does not shift the ones still to be checked.
        for (int i = products.size() - 1; i >= 0; i--) {
            if (products.get(i).is_action) {
                products.remove(i);
            }
        }
    }

    private static void sendChanged(Context context) {
        if (context != null) {
            Intent intent = new Intent(ACTION_BASKET_ITEM_ADD);
            // setPackage keeps the broadcast inside this app.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private static boolean isSameLine(MenuItemOptions a, MenuItemOptions b) {
        Integer variantA = getVariantId(a);
        Integer variantB = getVariantId(b);
        // The rule add uses to merge: the two lines must agree on every one of these parts.
        return a.id == b.id && a.parent_item == b.parent_item && a.is_action == b.is_action
                && (variantA == null ? variantB == null : variantA.equals(variantB))
                && getIngredientIds(a).equals(getIngredientIds(b));
    }

    private static Integer getVariantId(MenuItemOptions line) {
        // Boxed so that a line without a variant compares as null rather than as some id.
        return line.currentVariant == null ? null : Integer.valueOf(line.currentVariant.id);
    }

    /** Sorted ids of the checked ingredients. */
    private static List<Integer> getIngredientIds(MenuItemOptions line) {
        List<Integer> ids = new ArrayList<>();
        if (line.ingredients != null) {
            for (MenuItemIngredient ingredient : line.ingredients) {
                if (ingredient.is_check) {
                    ids.add(ingredient.id);
                }
            }
        }
        // Sorting makes two lists comparable with equals whatever the check order, and gives
        // getJsonOrder a stable order.
        Collections.sort(ids);
        return ids;
    }

    /** Same as getPriceWithIngridients() * count, in kopecks. */
    private static long getKopecks(List<MenuItemOptions> lines, boolean withActions) {
        long sum = 0;
        for (MenuItemOptions line : lines) {
            if (line.is_action && !withActions) {
                continue;
            }
            // The unit price is the option price plus each checked ingredient. For example, 35000
            // + 5000 + 2500 = 42500 kopecks, and a count of 2 gives 85000. The sum is kept in a
            // long.
            long unit = line.price_kop;
            if (line.ingredients != null) {
                for (MenuItemIngredient ingredient : line.ingredients) {
                    if (ingredient.is_check) {
                        unit += ingredient.price_kop;
                    }
                }
            }
            sum += unit * line.count;
        }
        return sum;
    }

    /** 125050 gives "1250.5", 150000 gives "1500": '.' separator, no grouping. */
    private static String formatKopecks(long kopecks) {
        // Formats as rubles and two-digit kopecks, then strips trailing zeros and a bare dot.
        // 100000 gives "1000.00"; only ".00" matches, because the zeros before the dot are not at
        // the end, so the result is "1000".
        String text = String.format(Locale.US, "%d.%02d", kopecks / 100, Math.abs(kopecks % 100));
        return text.replaceAll("\\.?0+$", "");
    }
}
