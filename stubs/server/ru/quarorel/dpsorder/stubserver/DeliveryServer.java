// Stand-in for the delivery server (Transport.HOST) used by the tests and the start; see the class comment.
package ru.quarorel.dpsorder.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the delivery server (Transport.HOST), for tests and the start. It serves the
 * /api/v1 and /api/v2 endpoints RequestManager calls, with form bodies and query parameters as
 * Transport declares them. Reference data comes from seed.json beside this class; accounts,
 * addresses, orders, loyalty cards, card jobs, bindings, player ids and used promo codes are kept
 * in memory, and every answer is computed from the request, the seed and that state. It also
 * serves the loyalty card's QR code image (Transport.QR_HOST), encoded with zxing.
 * The bank is a billing service that cannot be had here: card payments and card bindings end
 * unpaid (the payment page leads to the failure return) unless a test calls setPaid(true).
 */
public class DeliveryServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String WRONG_API_KEY = "WRONG_API_KEY";
    private static final String FAIL_MESSAGE = "Оплата не прошла: банк отклонил операцию";

    private final JsonObject seed;
    private final Map<Integer, JsonObject> products = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private int nextAccountId = 1;
    private int nextAddressId = 1;
    private int nextOrderId = 1001;
    private int nextCardNumber = 300001;
    private boolean paid;
    private volatile boolean down;

    private HttpServer server;
    private ExecutorService executor;

    static class Account {
        int id;
        String apiKey;
        boolean anonymous;
        String phone;
        String name;
        String email;
        String referrerCode = "";
        int cityId;
        String playerId;
        Card card;
        final List<JsonObject> addresses = new ArrayList<>();
        final List<JsonObject> bindings = new ArrayList<>();
        final Set<String> usedPromoCodes = new HashSet<>();
    }

    static class Card {
        int number;
        String holderName;
        int balance;
        JsonArray transactions = new JsonArray();
    }

    static class Job {
        Account account;
        int polls;
    }

    static class Payment {
        Account account;
        /** Null for a card binding. */
        Map<String, String> order;
    }

    /** One answer: JSON (or HTML) with a status code, or a redirect. */
    static class Reply {
        int code = 200;
        String body;
        /** Binary body (an image), in place of body. */
        byte[] bytes;
        String contentType = "application/json; charset=utf-8";
        String location;
    }

    /** Query and form parameters of one request, merged. */
    static class Request {
        String method;
        String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String name) {
            List<String> values = params.get(name);
            return values != null ? values : Collections.<String>emptyList();
        }

        void parse(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                List<String> values = params.get(key);
                if (values == null) {
                    values = new ArrayList<>();
                    params.put(key, values);
                }
                values.add(value);
            }
        }
    }

    private DeliveryServer(JsonObject seed) {
        this.seed = seed;
        // Products get the ids of their category and options the id of their product, as the app
        // reads them, and the product shows the price of its first size.
        for (JsonElement c : seed.getAsJsonArray("menu")) {
            JsonObject category = c.getAsJsonObject();
            for (JsonElement i : category.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                item.addProperty("parent_menu", category.get("id").getAsInt());
                JsonArray options = item.getAsJsonArray("options");
                for (JsonElement o : options) {
                    o.getAsJsonObject().addProperty("parent_item", item.get("id").getAsInt());
                }
                if (options.size() > 0) {
                    item.addProperty("price_kop", options.get(0).getAsJsonObject().get("price_kop").getAsInt());
                }
                products.put(item.get("id").getAsInt(), item);
            }
        }
    }

    /** Starts on a free port of 127.0.0.1 with the seed data. */
    public static DeliveryServer start() {
        try (InputStream in = DeliveryServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            DeliveryServer stub = new DeliveryServer(GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class));
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stub.executor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "delivery-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            stub.server.setExecutor(stub.executor);
            stub.server.createContext("/", stub::handle);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** For tests: the seed data every answer is computed from, to add to and take back. */
    public JsonObject seed() {
        return seed;
    }

    /** For tests: while down, every request is answered 503, as a server out of service would. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The bank's answer for the payment pages opened from now on. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * The orders received, oldest first: the form fields as sent (without api_key) plus "id",
     * "account", "sum_kop" and "paid".
     */
    public synchronized List<Map<String, String>> orders() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> order : orders) {
            copy.add(new LinkedHashMap<>(order));
        }
        return copy;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.parse(exchange.getRequestURI().getRawQuery());
            request.parse(readBody(exchange.getRequestBody()));
            synchronized (this) {
                reply = down ? status(503, fail("SERVICE_UNAVAILABLE")) : route(request);
            }
        } catch (RuntimeException e) {
            reply = status(400, fail("BAD_REQUEST"));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private Reply route(Request r) {
        String path = r.path;
        String get = "GET".equals(r.method) ? path : null;

        if (path.startsWith("/pay/") && get != null) return payPage(path.substring("/pay/".length()));
        if ("/payment/success".equals(get)) return html("<h1>Оплата прошла</h1>");
        if ("/payment/fail".equals(get)) return html("<h1>" + escape(r.param("message")) + "</h1>");
        if (path.startsWith("/api/v1/payment/status/") && get != null) {
            return paymentStatus(r, path.substring("/api/v1/payment/status/".length()));
        }

        switch (r.method + " " + path) {
            case "GET /api/v1/banner/": return ok(banners(r.param("brand")));
            case "GET /api/v1/brand/": return ok(brands());
            case "GET /api/v1/social/": return ok(seed.getAsJsonArray("social"));
            case "GET /api/v1/city/": return ok(cities(r.param("brand")));
            case "GET /api/v1/articles/": return ok(seed.getAsJsonArray("articles"));
            case "GET /api/v1/get_feedback_email/": return ok(object("email", seed.get("feedback_email").getAsString()));
            case "POST /api/v1/account/login_anonym/": return ok(loginAnonym(r));
            case "POST /api/v1/account/register/": return ok(register(r, false));
            case "POST /api/v2/account/register/": return ok(register(r, true));
            case "GET /api/v1/account/get_info/": return ok(accountInfo(r));
            case "GET /api/v1/account/get_qr_code/": return qrCode(r);
            case "POST /api/v1/account/set_os_player_id/": return ok(setPlayerId(r));
            case "GET /api/v1/account/remove_os_player_id/": return ok(removePlayerId(r));
            case "POST /api/v1/account/order_add/": return ok(orderAdd(r));
            case "GET /api/v1/promotion/personal_promo_actions/": return promotions(r);
            case "GET /api/v1/promotion/check_promocode/": return ok(checkPromocode(r));
            case "GET /api/v1/address/": return addresses(r);
            case "POST /api/v1/address/": return addAddress(r);
            case "GET /api/v1/card/get_info/": return ok(cardInfo(r));
            case "POST /api/v1/card/create_card_request/": return ok(createCardRequest(r));
            case "POST /api/v1/card/update_card_request/": return ok(updateCardRequest(r));
            case "GET /api/v1/card/update_card_status_or_result/": return ok(updateCardStatus(r));
            case "GET /api/v1/payment/getBindings/": return bindings(r);
            case "GET /api/v1/payment/bindCard/": return bindCard(r);
            case "GET /api/v2/delivery_app_settings": return ok(seed.getAsJsonObject("app_settings"));
            case "GET /api/v2/message_info": return ok(seed.getAsJsonObject("info_message"));
            case "GET /api/v2/menu/": return ok(menu(r.param("brand")));
            case "GET /api/v2/restaurant/": return ok(restaurants(r.param("brand")));
            default: return status(404, fail("NOT_FOUND"));
        }
    }

    private static Reply ok(JsonElement body) {
        return status(200, body);
    }

    private static Reply status(int code, JsonElement body) {
        Reply reply = new Reply();
        reply.code = code;
        reply.body = GSON.toJson(body);
        return reply;
    }

    private static Reply html(String body) {
        Reply reply = new Reply();
        reply.body = "<html><body>" + body + "</body></html>";
        reply.contentType = "text/html; charset=utf-8";
        return reply;
    }

    private static Reply redirect(String location) {
        Reply reply = new Reply();
        reply.location = location;
        return reply;
    }

    /** Answer of list endpoints for an unknown api key. */
    private static Reply refused() {
        return status(401, fail(WRONG_API_KEY));
    }

    // ---- reference data

    private JsonArray banners(String brand) {
        JsonArray result = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("banners")) {
            String bannerBrand = string(e.getAsJsonObject(), "brand");
            if (bannerBrand == null || bannerBrand.equals(brand)) result.add(e);
        }
        return result;
    }

    /** The categories of the brand; the whole menu without a brand. */
    private JsonArray menu(String brand) {
        JsonArray result = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("menu")) {
            if (brand == null || brand.equals(string(e.getAsJsonObject(), "brand"))) result.add(e);
        }
        return result;
    }

    private JsonArray brands() {
        JsonArray result = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("brands")) {
            JsonObject brand = e.getAsJsonObject().deepCopy();
            String id = brand.get("id").getAsString();
            brand.add("restaurants", restaurants(id));
            int actions = 0;
            int events = 0;
            for (JsonElement p : seed.getAsJsonArray("promotions")) {
                JsonObject promotion = p.getAsJsonObject();
                boolean forBrand = false;
                for (JsonElement b : promotion.getAsJsonArray("brands")) {
                    if (b.getAsString().equals(id)) forBrand = true;
                }
                if (!forBrand) continue;
                int type = promotion.get("type").getAsInt();
                if (type == 0 || type == 3) events++;
                else actions++;
            }
            JsonObject promoCount = new JsonObject();
            promoCount.addProperty("actions", actions);
            promoCount.addProperty("events", events);
            brand.add("promo_count", promoCount);
            result.add(brand);
        }
        return result;
    }

    private JsonObject city(int id) {
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The cities where the brand has restaurants; every city without a brand. */
    private JsonArray cities(String brand) {
        JsonArray result = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            boolean served = brand == null;
            for (JsonElement r : seed.getAsJsonArray("restaurants")) {
                JsonObject restaurant = r.getAsJsonObject();
                if (restaurant.get("city_id").getAsInt() == id && brand != null && brand.equals(string(restaurant, "brand"))) {
                    served = true;
                }
            }
            if (served) result.add(e);
        }
        return result;
    }

    private JsonArray restaurants(String brand) {
        JsonArray result = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("restaurants")) {
            JsonObject restaurant = e.getAsJsonObject();
            if (brand != null && !brand.equals(string(restaurant, "brand"))) continue;
            JsonObject copy = restaurant.deepCopy();
            copy.add("city", city(restaurant.get("city_id").getAsInt()));
            result.add(copy);
        }
        return result;
    }

    // ---- accounts

    private Account account(String apiKey) {
        if (apiKey == null) return null;
        for (Account account : accounts) {
            if (apiKey.equals(account.apiKey)) return account;
        }
        return null;
    }

    private Account newAccount(boolean anonymous) {
        Account account = new Account();
        account.id = nextAccountId++;
        account.apiKey = UUID.randomUUID().toString().replace("-", "");
        account.anonymous = anonymous;
        accounts.add(account);
        return account;
    }

    private JsonObject loginAnonym(Request r) {
        if (isEmpty(r.param("platform"))) return fail("NOT_ENOUGH_PARAMS");
        int cityId = number(r.param("city_id"));
        // 0: no city chosen yet.
        if (cityId != 0 && city(cityId) == null) return fail("WRONG_CITY_ID");
        Account account = newAccount(true);
        account.cityId = cityId;
        // Orders placed on this device before follow the new session.
        List<String> orderIds = r.all("order_ids");
        for (Map<String, String> order : orders) {
            if (orderIds.contains(order.get("id"))) order.put("account", String.valueOf(account.id));
        }
        JsonObject result = success();
        result.addProperty("api_key", account.apiKey);
        return result;
    }

    private JsonObject register(Request r, boolean bySms) {
        String phone = phoneDigits(r.param("phone"));
        String name = r.param("name");
        if (isEmpty(phone) || isEmpty(name) || (bySms && isEmpty(r.param("firebase_id_token")))) {
            return fail("NOT_ENOUGH_PARAMS");
        }
        // the sign-in stand-in's ID token names the phone it verified
        String token = r.param("firebase_id_token");
        // A real Firebase ID token is a signed JWT whose signature the server checks; here only
        // the prefix is checked, and the phone after its 15 characters is compared.
        if (bySms && !(token.startsWith("verified-phone:") && phone.equals(phoneDigits(token.substring(15))))) {
            return fail("WRONG_TOKEN");
        }
        int cityId = number(r.param("city_id"));
        if (city(cityId) == null) return fail("WRONG_CITY_ID");
        String code = r.param("waiter_code");
        if (!isEmpty(code) && !isRegistrationCode(code)) return fail("WRONG_PROMO_CODE");
        for (Account other : accounts) {
            if (!other.anonymous && phone.equals(other.phone)) return fail("ACCOUNT_DUPLICATE");
        }
        Account account = newAccount(false);
        account.phone = phone;
        account.name = name;
        account.email = r.param("email");
        account.cityId = cityId;
        account.referrerCode = "DPS" + account.id;
        account.card = seedCard(phone);
        JsonObject result = success();
        result.addProperty("api_key", account.apiKey);
        result.addProperty("card_number", account.card != null ? String.valueOf(account.card.number) : "");
        return result;
    }

    /** A waiter's code or another user's referral code. */
    private boolean isRegistrationCode(String code) {
        for (JsonElement e : seed.getAsJsonArray("waiter_codes")) {
            if (e.getAsString().equalsIgnoreCase(code)) return true;
        }
        for (Account account : accounts) {
            if (account.referrerCode.equalsIgnoreCase(code)) return true;
        }
        return false;
    }

    /** The loyalty card the card system holds for this phone, if any. */
    private Card seedCard(String phone) {
        for (JsonElement e : seed.getAsJsonArray("loyalty_cards")) {
            JsonObject card = e.getAsJsonObject();
            if (!phone.equals(card.get("phone").getAsString())) continue;
            for (Account account : accounts) {
                if (account.card != null && account.card.number == card.get("card_number").getAsInt()) return null;
            }
            Card result = new Card();
            result.number = card.get("card_number").getAsInt();
            result.holderName = card.get("holder_name").getAsString();
            result.balance = card.get("balance").getAsInt();
            result.transactions = card.getAsJsonArray("transactions").deepCopy();
            return result;
        }
        return null;
    }

    private JsonObject accountInfo(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail(WRONG_API_KEY);
        JsonObject result = success();
        result.addProperty("id", account.id);
        result.addProperty("first_name", account.name != null ? account.name : "");
        result.addProperty("last_name", "");
        result.addProperty("phone", account.phone);
        result.addProperty("email", account.email);
        result.addProperty("referrer_code", account.referrerCode);
        JsonArray cards = new JsonArray();
        if (account.card != null) cards.add(cardJson(account.card));
        result.add("bonus_account", cards);
        return result;
    }

    /** The account's loyalty card number as a QR code in a PNG image. */
    private Reply qrCode(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return refused();
        if (account.card == null) return status(404, fail("NOT_BINDED_ACCOUNT"));
        try {
            BitMatrix matrix = new QRCodeWriter().encode(String.valueOf(account.card.number), BarcodeFormat.QR_CODE, 300, 300);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "PNG", png);
            Reply reply = new Reply();
            reply.bytes = png.toByteArray();
            reply.contentType = "image/png";
            return reply;
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject setPlayerId(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail(WRONG_API_KEY);
        if (isEmpty(r.param("os_player_id"))) return fail("NOT_ENOUGH_PARAMS");
        account.playerId = r.param("os_player_id");
        return success();
    }

    private JsonObject removePlayerId(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail(WRONG_API_KEY);
        if (r.param("os_player_id") != null && r.param("os_player_id").equals(account.playerId)) account.playerId = null;
        return success();
    }

    // ---- addresses

    private static final String[] ADDRESS_FIELDS = {"street", "house", "corpus", "apartment", "building", "entrance", "floor"};

    private Reply addresses(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return refused();
        JsonArray result = new JsonArray();
        for (JsonObject address : account.addresses) result.add(address);
        return ok(result);
    }

    private Reply addAddress(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return refused();
        if (isEmpty(r.param("street")) || isEmpty(r.param("house"))) return status(400, fail("NOT_ENOUGH_PARAMS"));
        JsonObject address = new JsonObject();
        address.addProperty("id", nextAddressId++);
        for (String field : ADDRESS_FIELDS) {
            if (r.param(field) != null) address.addProperty(field, r.param(field));
        }
        account.addresses.add(address);
        return ok(address);
    }

    // ---- promotions

    private Reply promotions(Request r) {
        if (account(r.param("api_key")) == null) return refused();
        return ok(seed.getAsJsonArray("promotions"));
    }

    private JsonObject promotion(int id) {
        for (JsonElement e : seed.getAsJsonArray("promotions")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** A promo code is valid for its promotion, once per account. */
    private JsonObject checkPromocode(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail(WRONG_API_KEY);
        String code = r.param("promo_code") == null ? "" : r.param("promo_code").trim();
        boolean known = false;
        for (JsonElement e : seed.getAsJsonArray("promo_codes")) {
            JsonObject promoCode = e.getAsJsonObject();
            if (promoCode.get("code").getAsString().equalsIgnoreCase(code)
                    && String.valueOf(promoCode.get("action").getAsInt()).equals(r.param("action"))) {
                known = true;
            }
        }
        if (!known) return fail("WRONG_PROMO_CODE");
        if (!account.usedPromoCodes.add(code.toUpperCase())) return fail("PROMO_CODE_USED_ALREADY");
        return success();
    }

    // ---- orders

    private JsonObject orderAdd(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail("Сессия устарела. Перезапустите приложение.");
        JsonArray lines;
        try {
            lines = GSON.fromJson(r.param("basket"), JsonArray.class);
        } catch (RuntimeException e) {
            lines = null;
        }
        if (lines == null || lines.size() == 0) return fail("Корзина пуста");
        boolean delivery = "1".equals(r.param("is_delivery"));
        long sum = 0;
        Map<Integer, Integer> units = new LinkedHashMap<>();
        List<Integer> actionDishes = new ArrayList<>();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = products.get(line.get("item").getAsInt());
            if (product == null) return fail("Блюда нет в меню");
            String name = product.get("name").getAsString();
            JsonObject option = byId(product.getAsJsonArray("options"), line.get("id").getAsInt());
            if (option == null) return fail("Размер блюда «" + name + "» недоступен");
            int count = line.get("count").getAsInt();
            if (count < 1) return fail("Неверное количество блюда «" + name + "»");
            long price = option.get("price_kop").getAsLong();
            if (line.has("ingredients") && line.get("ingredients").isJsonArray()) {
                for (JsonElement id : line.getAsJsonArray("ingredients")) {
                    JsonObject ingredient = byId(option.getAsJsonArray("ingredients"), id.getAsInt());
                    if (ingredient == null) return fail("Добавка к блюду «" + name + "» недоступна");
                    price += ingredient.get("price_kop").getAsLong();
                }
            }
            JsonElement variant = line.get("variant");
            if (variant != null && !variant.isJsonNull()
                    && byId(product.getAsJsonArray("cooking_options"), variant.getAsInt()) == null) {
                return fail("Вариант приготовления блюда «" + name + "» недоступен");
            }
            if (delivery && product.has("pickup_only") && product.get("pickup_only").getAsBoolean()) {
                return fail("ONLY_PICKUP_ITEM");
            }
            if (line.has("is_action") && line.get("is_action").getAsBoolean()) {
                actionDishes.add(product.get("id").getAsInt());
                continue;
            }
            sum += price * count;
            Integer before = units.get(product.get("id").getAsInt());
            units.put(product.get("id").getAsInt(), (before == null ? 0 : before) + count);
        }
        if (sum == 0) return fail("Корзина пуста");
        for (Map.Entry<Integer, Integer> entry : units.entrySet()) {
            JsonObject product = products.get(entry.getKey());
            int minOrder = product.get("min_order").getAsInt();
            if (entry.getValue() < minOrder) {
                return fail("Минимальный заказ блюда «" + product.get("name").getAsString() + "» — " + minOrder + " шт.");
            }
        }
        if (actionDishes.size() > 1) return fail("В заказе может быть только одно блюдо по акции");
        if (actionDishes.size() == 1 && !promotionGives(actionDishes.get(0), sum)) {
            return fail("Условия акции не выполнены");
        }
        if (isEmpty(r.param("phone"))) return fail("Не указан телефон");
        if (delivery && isEmpty(r.param("street"))) return fail("Не указан адрес доставки");
        if (!delivery && !isEmpty(r.param("rest_name")) && !isRestaurant(r.param("rest_name"))) return fail("Ресторан не найден");
        String paymentType = r.param("payment_type");
        if (!"CASH".equals(paymentType) && !"CARD".equals(paymentType) && !"CARD_COURIER".equals(paymentType)
                && !"BONUS".equals(paymentType)) {
            return fail("Неизвестный способ оплаты");
        }
        // Points are in hundredths, as the card balance.
        int points = number(r.param("points"));
        if (points < 0 || ("BONUS".equals(paymentType) && points == 0)) return fail("PAYMENT_NOT_POSSIBLE");
        if (points > 0 && (account.card == null || points > account.card.balance)) return fail("PAYMENT_NOT_POSSIBLE");

        int id = nextOrderId++;
        Map<String, String> order = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : r.params.entrySet()) {
            if (!"api_key".equals(entry.getKey())) order.put(entry.getKey(), entry.getValue().get(0));
        }
        order.put("id", String.valueOf(id));
        order.put("account", String.valueOf(account.id));
        order.put("sum_kop", String.valueOf(sum));
        order.put("paid", "false");
        orders.add(order);
        if (points > 0) {
            account.card.balance -= points;
            JsonObject transaction = new JsonObject();
            transaction.addProperty("check_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            transaction.addProperty("check_num", id);
            transaction.addProperty("kind", 0);
            transaction.addProperty("bonus", 0);
            transaction.addProperty("price", 0);
            transaction.addProperty("total_sum", -points / 100);
            transaction.addProperty("course_point_kops", 100);
            account.card.transactions.add(transaction);
        }
        JsonObject result = success();
        result.addProperty("order_id", String.valueOf(id));
        if ("CARD".equals(paymentType)) {
            Payment payment = new Payment();
            payment.account = account;
            payment.order = order;
            String paymentId = newPayment(payment);
            result.addProperty("orderId", paymentId);
            result.addProperty("formUrl", url() + "/pay/" + paymentId);
        }
        return result;
    }

    /** Some promotion gives this dish for a basket of this sum (kopecks). */
    private boolean promotionGives(int item, long sum) {
        for (JsonElement e : seed.getAsJsonArray("promotions")) {
            JsonObject promotion = e.getAsJsonObject();
            boolean gives = false;
            for (JsonElement dish : promotion.getAsJsonArray("promo_dishes")) {
                if (dish.getAsJsonObject().get("item").getAsInt() == item) gives = true;
            }
            for (JsonElement c : promotion.getAsJsonArray("conditions")) {
                JsonObject condition = c.getAsJsonObject();
                if (condition.get("type").getAsInt() == 0 && sum < condition.get("min_sum").getAsLong()) gives = false;
            }
            if (gives) return true;
        }
        return false;
    }

    private boolean isRestaurant(String name) {
        for (JsonElement e : seed.getAsJsonArray("restaurants")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) return true;
        }
        return false;
    }

    // ---- payments and card bindings

    private String newPayment(Payment payment) {
        String id = UUID.randomUUID().toString();
        payments.put(id, payment);
        return id;
    }

    private Payment payment(Request r, String id) {
        Payment payment = payments.get(id);
        Account account = account(r.param("api_key"));
        return payment != null && payment.account == account ? payment : null;
    }

    /** The bank's payment page: it returns to the app's success or failure address. */
    private Reply payPage(String id) {
        Payment payment = payments.get(id);
        if (payment == null) return status(404, fail("NOT_FOUND"));
        if (!paid) {
            return redirect(url() + "/payment/fail?message=" + encode(FAIL_MESSAGE));
        }
        if (payment.order != null) {
            payment.order.put("paid", "true");
        } else {
            JsonObject binding = new JsonObject();
            binding.addProperty("bindingId", id);
            binding.addProperty("maskedPan", "4111 11** **** " + (1111 + payment.account.bindings.size()));
            payment.account.bindings.add(binding);
        }
        payments.remove(id);
        return redirect(url() + "/payment/success?orderId=" + encode(id));
    }

    private Reply paymentStatus(Request r, String orderId) {
        if (account(r.param("api_key")) == null) return refused();
        for (Map<String, String> order : orders) {
            if (order.get("id").equals(orderId) && String.valueOf(account(r.param("api_key")).id).equals(order.get("account"))) {
                JsonObject result = success();
                result.addProperty("order_id", orderId);
                result.addProperty("paid", Boolean.parseBoolean(order.get("paid")));
                return ok(result);
            }
        }
        return status(404, fail("ORDER_NOT_FOUND"));
    }

    private Reply bindings(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return refused();
        JsonArray list = new JsonArray();
        for (JsonObject binding : account.bindings) list.add(binding);
        JsonObject result = new JsonObject();
        result.add("bindings", list);
        return ok(result);
    }

    private Reply bindCard(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return refused();
        Payment payment = new Payment();
        payment.account = account;
        String id = newPayment(payment);
        JsonObject result = new JsonObject();
        result.addProperty("orderId", id);
        result.addProperty("formUrl", url() + "/pay/" + id);
        return ok(result);
    }

    // ---- loyalty cards

    private JsonObject cardJson(Card card) {
        JsonObject result = success();
        result.addProperty("balance", card.balance);
        result.addProperty("card_number", card.number);
        result.addProperty("holder_name", card.holderName);
        result.add("transactions", card.transactions.deepCopy());
        return result;
    }

    private JsonObject cardInfo(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail(WRONG_API_KEY);
        if (account.card == null) return fail("NOT_BINDED_ACCOUNT");
        return cardJson(account.card);
    }

    /** Issues a card to a registered account: the one the card system holds for its phone, or a new one. */
    private JsonObject createCardRequest(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail(WRONG_API_KEY);
        if (isEmpty(r.param("name")) || isEmpty(r.param("phone"))) return fail("NOT_ENOUGH_PARAMS");
        if (account.anonymous) return fail("NOT_REGISTERED");
        if (account.card != null) return fail("CARD_EXISTS");
        Card card = seedCard(phoneDigits(r.param("phone")));
        if (card == null) {
            card = new Card();
            card.number = nextCardNumber++;
            card.holderName = r.param("name");
        }
        account.card = card;
        return jobStarted(account);
    }

    private JsonObject updateCardRequest(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail(WRONG_API_KEY);
        if (account.card == null) return fail("NOT_BINDED_ACCOUNT");
        return jobStarted(account);
    }

    private JsonObject jobStarted(Account account) {
        Job job = new Job();
        job.account = account;
        String id = UUID.randomUUID().toString();
        jobs.put(id, job);
        JsonObject result = success();
        result.addProperty("job_id", id);
        return result;
    }

    /** The first poll finds the job in process, the next one gets the card's data. */
    private JsonObject updateCardStatus(Request r) {
        Account account = account(r.param("api_key"));
        if (account == null) return fail(WRONG_API_KEY);
        Job job = r.param("job_id") == null ? null : jobs.get(r.param("job_id"));
        if (job == null || job.account != account) return fail("JOB_NOT_FOUND");
        if (++job.polls < 2) return fail("JOB_IN_PROCESS");
        jobs.remove(r.param("job_id"));
        if (account.card == null) return fail("NOT_BINDED_ACCOUNT");
        return cardJson(account.card);
    }

    // ---- helpers

    private static JsonObject success() {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        return result;
    }

    private static JsonObject fail(String reason) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("reason", reason);
        return result;
    }

    private static JsonObject object(String key, String value) {
        JsonObject result = new JsonObject();
        result.addProperty(key, value);
        return result;
    }

    private static JsonObject byId(JsonArray array, int id) {
        if (array == null) return null;
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The last ten digits: "+7 (900) 123-45-67" and "89001234567" are both "9001234567". */
    private static String phoneDigits(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
