/*
 * Unit tests of the shared BasketModel singleton, using menu data loaded through RequestManager.
 * Each test starts from a cleared basket and margarita, menu item 101. The line helper builds
 * basket entries from its sizes, ingredients and cooking options, and promotion builds a plain or
 * a gift promotion. The tests check how equal entries merge, how counts and sums come out with and
 * without a delivery cost, and how setting a promotion toggles it and adds or removes its free
 * gift line.
 */
package ru.quarorel.dpsorder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import ru.quarorel.dpsorder.AppTestBase;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.Promotion;

public class BasketModelTest extends AppTestBase {

    BasketModel basket;
    MenuCategoryItem margarita;

    @Before
    public void prepare() {
        RequestManager.getInstance().getRestaurants();
        basket = BasketModel.getInstance();
        basket.clearBasket();
        margarita = RequestManager.getInstance().getMenuCategoryItem(101);
    }

    /** A copy of the product's size, as the add dialog hands it over; ingredient and variant optional. */
    MenuItemOptions line(int size, int ingredient, MenuItemCookingOption variant) {
        MenuItemOptions line = new MenuItemOptions(margarita.options.get(size));
        // Checks only the ingredient at that index; -1 matches no index and leaves all of them
        // unchecked.
        for (int i = 0; i < line.ingredients.size(); i++) line.ingredients.get(i).is_check = i == ingredient;
        line.currentVariant = variant;
        return line;
    }

    static Promotion promotion(int id, Integer dish) {
        Promotion p = new Promotion();
        p.id = id;
        // Without a dish the promotion gets no promo_dishes, making it a plain discount with no
        // gift line.
        if (dish != null) {
            Promotion.Dish d = new Promotion.Dish();
            d.item = dish;
            p.promo_dishes = Arrays.asList(d);
        }
        return p;
    }

    @Test
    public void equalLinesMergeAndSumsCountAcrossSizesWithAndWithoutDelivery() {
        // The first two adds are equal lines and merge into one of count 3. A different checked
        // ingredient, a cooking variant or another size each make a new line, giving 4 lines, and
        // the count over all lines of the item is 3 + 1 + 1 + 1 = 6.
        basket.add(line(0, 0, null), null, 1);
        basket.add(line(0, 0, null), null, 2);
        basket.add(line(0, 1, null), null, 1);
        basket.add(line(0, 0, margarita.cooking_options.get(1)), null, 1);
        basket.add(line(1, -1, null), null, 1);
        List<MenuItemOptions> lines = basket.getProducts();
        assertEquals(4, lines.size());
        assertEquals(3, lines.get(0).count);
        assertEquals(6, basket.getProductCountWithoutVariants(margarita));
        // 3 x 440 + 460 + 440 + 590
        assertEquals("2810", basket.getSum());
        // The string argument is a delivery cost added to the total: empty or null adds nothing,
        // and 150.5 gives 2810 + 150.5 = 2960.5.
        assertEquals("2810", basket.getSum(""));
        assertEquals("2810", basket.getSum(null));
        assertEquals("2960.5", basket.getSum("150.5"));
        // With no promotion set, the sum without action lines equals the plain total.
        assertEquals(2810, basket.getSumDoubleWithoutAction(), 0.001);
    }

    @Test
    public void promotionTogglesAndItsDishIsAFreeLine() {
        // Two of size 1 at 590 each give the 1180 that every sum below expects.
        basket.add(line(1, -1, null), null, 2);
        Promotion discount = promotion(1, null);
        basket.setPromotion(discount, null);
        assertSame(discount, basket.getPromotion());
        // Setting the promotion that is already set removes it.
        basket.setPromotion(discount, null);
        assertNull(basket.getPromotion());

        Promotion gift = promotion(2, 301);
        // The discount was removed just above, so this sets it again, and setting the gift then
        // replaces it. The three-argument form also adds a free is_action line for dish 301; the
        // sum stays 1180, and that line is left out of item 301's count.
        basket.setPromotion(discount, null);
        basket.setPromotion(gift, null, 0);
        assertSame(gift, basket.getPromotion());
        List<MenuItemOptions> lines = basket.getProducts();
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).is_action);
        assertEquals(301, lines.get(1).parent_item);
        assertEquals("1180", basket.getSum());
        assertEquals(1180, basket.getSumDoubleWithoutAction(), 0.001);
        assertEquals(0, basket.getProductCountWithoutVariants(RequestManager.getInstance().getMenuCategoryItem(301)));

        // Setting the gift again removes both the promotion and its free line; clearBasket also
        // drops a promotion that is set.
        basket.setPromotion(gift, null, 0);
        assertNull(basket.getPromotion());
        assertEquals(1, basket.getProducts().size());
        basket.setPromotion(gift, null, 0);
        basket.clearBasket();
        assertNull(basket.getPromotion());
        assertTrue(basket.getProducts().isEmpty());
    }
}
