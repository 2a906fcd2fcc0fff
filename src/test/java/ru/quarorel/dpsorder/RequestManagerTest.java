/*
 * Checks RequestManager's calls against the test server: what each returns, which lists it caches
 * as the same instances, and how it behaves when the server is down. The first test walks the
 * normal path from anonymous sign-in through cities, brands, one brand's restaurants and menu, the
 * cuisines written to Realm, and the card holder's account. The second loads a brand and card
 * info, switches the server off, expects null from every call, and then finds the previously saved
 * restaurants, menu and card account unchanged.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.Settings;

public class RequestManagerTest extends AppTestBase {

    private RequestManager requests;

    @Before
    public void requests() {
        requests = RequestManager.getInstance();
    }

    /**
     * Looks up a brand by id in the server's brand list and fails the test when it is missing, so
     * callers never get null.
     */
    static Brand brand(String id) {
        for (Brand brand : RequestManager.getInstance().getBrands()) {
            if (brand.id.equals(id)) return brand;
        }
        throw new AssertionError("no brand " + id);
    }

    @Test
    public void callsReturnAndCacheWhatTheServerHolds() {
        Settings.setCityId(1);
        AccountResponse session = requests.signInAsAnonym();
        assertTrue(session.success);
        Settings.setApiKey(session.api_key);
        Account account = requests.getAccount(session.api_key);
        assertTrue(account.success);
        assertTrue(account.bonus_account.isEmpty());

        List<CityModel> cities = requests.getCities();
        assertEquals("Тверь", cities.get(0).name);
        // assertSame: getSavedCities returns the very list the last getCities call built.
        assertSame(cities, requests.getSavedCities());

        List<String> brands = new ArrayList<>();
        for (Brand brand : requests.getBrands()) brands.add(brand.id + " " + brand.name);
        assertEquals("[1 Пицца Добрыня, 2 Пивной двор, 3 Суши Добрыня]", brands.toString());

        Settings.setBrand(brand("3"));
        List<Restaurant> restaurants = requests.getRestaurants();
        assertEquals(1, restaurants.size());
        assertEquals("Суши Добрыня", restaurants.get(0).name);
        assertEquals("Тверь", restaurants.get(0).city.name);
        assertSame(restaurants, requests.getSavedRestaurants());
        List<String> categories = new ArrayList<>();
        for (MenuCategory category : requests.getSavedMenu()) categories.add(category.name);
        assertEquals("[Роллы]", categories.toString());
        List<String> rolls = new ArrayList<>();
        for (MenuCategoryItem item : requests.getMenuItems(20)) rolls.add(item.name + " " + item.price_kop);
        assertEquals("[Филадельфия 42000, Калифорния 35000]", rolls.toString());
        // Prices are in kopecks; getMenuCategoryOf finds the category that holds item 202.
        assertEquals(20, requests.getMenuCategoryOf(202).id);
        List<String> cuisines = new ArrayList<>();
        for (Cuisine cuisine : RealmManager.getInstance().getCuisines()) cuisines.add(cuisine.getId() + " " + cuisine.getName());
        // Loading the menu also writes each category to Realm as a cuisine with the same id and
        // name.
        assertEquals("[20 Роллы]", cuisines.toString());

        Settings.setApiKey(cardHolderKey());
        assertEquals(Integer.valueOf(150000), requests.getCardInfo().balance);
        // The card account fetched by getCardInfo is kept and returned by getCachedCardAccount.
        assertEquals(Integer.valueOf(100200), requests.getCachedCardAccount().card_number);
    }

    @Test
    public void callsReturnNullWhenTheServerIsDownAndKeepWhatWasLoaded() {
        Settings.setCityId(1);
        Settings.setApiKey(cardHolderKey());
        Settings.setBrand(brand("1"));
        List<Restaurant> restaurants = requests.getRestaurants();
        List<MenuCategory> menu = requests.getSavedMenu();
        assertNotNull(requests.getCardInfo());
        // While the server is down every call returns null rather than throwing; finally brings
        // the server back for later tests.
        server.setDown(true);
        try {
            assertNull(requests.signInAsAnonym());
            assertNull(requests.getAccount(Settings.getApiKey()));
            assertNull(requests.getCities());
            assertNull(requests.getSavedCities());
            assertNull(requests.getBrands());
            assertNull(requests.getRestaurants());
            assertNull(requests.getPromotionsForUserFromServer());
            assertNull(requests.getCardInfo());
        } finally {
            server.setDown(false);
        }
        // The failed calls cleared nothing: the same restaurant and menu lists and the cached card
        // balance remain.
        assertSame(restaurants, requests.getSavedRestaurants());
        assertSame(menu, requests.getSavedMenu());
        assertEquals(Integer.valueOf(150000), requests.getCachedCardAccount().balance);
    }
}
