/*
 * Builds Retrofit proxies for the delivery backend's HTTP API and declares its endpoints as
 * annotated interface methods. Each of the three factory methods builds its own OkHttpClient with
 * a 10 second connect timeout and an interceptor that stamps the current locale's language on
 * every request. It then binds a Gson-converting Retrofit instance to one base URL: `/api/v1/`,
 * `/api/v2/` or the bare host. The factories share only the URL constants, so each call yields a
 * fresh client and proxy. Account-scoped calls carry the session key as an `api_key` form field or
 * query parameter, never as a header.
 */
package ru.quarorel.dpsorder.server;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.quarorel.dpsorder.model.BrandItemModel;
import ru.quarorel.dpsorder.server.model.AcceptBindResponse;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.Action;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.server.model.BindCreditCardResponse;
import ru.quarorel.dpsorder.server.model.BindResponse;
import ru.quarorel.dpsorder.server.model.BookingResponse;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CanOrderResponse;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.CardRegistration;
import ru.quarorel.dpsorder.server.model.CheckDelivery;
import ru.quarorel.dpsorder.server.model.CheckPromocode;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.CreditCardResponse;
import ru.quarorel.dpsorder.server.model.DefaultResponse;
import ru.quarorel.dpsorder.server.model.FeedbackResult;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.InfoMessage;
import ru.quarorel.dpsorder.server.model.LastTimeUpdate;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.OneSignalPlayerIdResponse;
import ru.quarorel.dpsorder.server.model.OrderIdModel;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.PasswordResponse;
import ru.quarorel.dpsorder.server.model.PaymentStatus;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.RatingResponse;
import ru.quarorel.dpsorder.server.model.RegistrationRequestResponse;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.RestoreResponse;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.server.model.SocialItemModel;
import ru.quarorel.dpsorder.server.model.TransactionsResponse;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Silences Sonar's duplicated string literal rule, which the repeated parameter names such as
 * "api_key" and "Accept-Language" would otherwise trigger.
 */
@SuppressWarnings("squid:S1192")
public class Transport {

    public static final String HOST = System.getProperty("delivery.host", "https://delivery.example");

    /** Host of the loyalty card's QR code images. */
    public static final String QR_HOST = System.getProperty("qr.host", "https://api.carwash.example");

    /**
     * The trailing slash matters: Retrofit rejects a base URL whose path does not end in "/", and
     * relative paths such as "banner/" resolve beneath it to ".../api/v1/banner/".
     */
    public static final String URL_ENDPOINT_V1 = HOST + "/api/v1/";
    public static final String URL_ENDPOINT_V2 = HOST + "/api/v2/";

    /**
     * Returns a new proxy on every call; callers that keep the result reuse its client and
     * connection pool, while repeated calls build separate ones.
     */
    static TransportServiceV1 newInstanceV1() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
                        Request original = chain.request();
                        // `header` replaces any Accept-Language already on the request instead of
                        // adding a second value; the original method and body are carried over
                        // unchanged.
                        Request request = original.newBuilder()
                                .header("Accept-Language", Utils.getCurrentLocale().getLanguage())
                                .method(original.method(),original.body())
                                .build();
                        // Hands the rewritten request down the chain, so the network layer sends
                        // the localized one, not `original`.
                        return chain.proceed(request);
                    }
         })
                .build();
        // Gson turns response JSON into the model types; form and query values are written by
        // Retrofit's built-in string conversion.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(URL_ENDPOINT_V1)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Each interface method on the returned proxy yields a `Call` that does nothing until
        // executed or enqueued, and a given `Call` can run only once.
        return retrofit.create(TransportServiceV1.class);
    }

    /**
     * Binds to `HOST` with no path; a bare host parses with root path "/", so Retrofit accepts it
     * as a base URL.
     */
    static TransportServiceToHost newHostInstance() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .header("Accept-Language", Utils.getCurrentLocale().getLanguage())
                                .method(original.method(),original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(HOST)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(TransportServiceToHost.class);
    }

    /**
     * Same client setup as the V1 factory, differing only in base URL and interface, so a header
     * or timeout change has to be made in all three factories.
     */
    static TransportServiceV2 newInstanceV2() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .header("Accept-Language", Utils.getCurrentLocale().getLanguage())
                                .method(original.method(),original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(URL_ENDPOINT_V2)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(TransportServiceV2.class);
    }

    /**
     * Endpoints resolved under "/api/v2/". Boxed parameters such as `city_id` may be null;
     * Retrofit then leaves that field or query out of the request entirely.
     */
    interface TransportServiceV2 {
        /**
         * Registration with individual fields. A null `waiter_code`, `city_id` or `email` is
         * simply not sent rather than sent empty.
         */
        @FormUrlEncoded
        @POST("account/register/")
        Call<RegistrationRequestResponse> sendRegistration(@Field("phone") String phone,
                                                           @Field("name") String name,
                                                           @Field("email") String email,
                                                           @Field("password") String password,
                                                           @Field("firebase_id_token") String firebase_id_token,
                                                           @Field("api_key") String api_key,
                                                           @Field("waiter_code" ) String waiter_code,
                                                           @Field("city_id" ) Integer city_id);

        /**
         * Same path as the V1 declaration, but resolved against the v2 base, so the two methods
         * reach different server routes.
         */
        @GET("delivery_app_settings")
        Call<AppSettings> getAppSettings();

        /**
         * Polls the result of a bonus-info update by `job_id`; the job id comes back as a
         * `ServerJobIdRequest` from the update call declared just below, so that call must come
         * first.
         */
        @GET("account/update_bonus_info_result/")
        Call<CardRegistration> sendJobIdGenderBirthday(@Query("api_key") String api_key,
                                                       @Query("job_id") String job_id);

        @FormUrlEncoded
        @POST("account/update_bonus_info/")
        Call<ServerJobIdRequest> updateGenderBirthday(@Field("gender") Integer gender,
                                                 @Field("birthday") String birthday,
                                                 @Field("api_key") String api_key);

        /**
         * Returns `CheckPromocode`, the same response type the V1 promo code check uses.
         */
        @GET("account/check_email_phone/")
        Call<CheckPromocode> checkEmailPhone(@Query("email") String email,
                                             @Query("phone") String phone,
                                             @Query("waiter_code") String waiter_code,
                                             @Query("api_key") String api_key);

        @GET("message_info")
        Call<InfoMessage> getInfoMessage();

        /**
         * A null `brand` drops the query, requesting the menu with no brand filter.
         */
        @GET("menu/")
        Call<List<MenuCategory>> getMenu(@Query("brand") String brand);

        @GET("restaurant/")
        Call<List<Restaurant>> getRestaurants(@Query("brand") String brand);

        /**
         * Deserialized into a plain string-to-string map, whatever keys the server sends.
         */
        @GET("languages")
        Call<HashMap<String, String>> getLanguages();

        @GET("last_time")
        Call<LastTimeUpdate> getLastTimeUpdateMenu();
    }

    interface TransportServiceV1 {

        /**
         * Two overloads of the same path: this one filters by brand, the next sends no query at
         * all.
         */
        @GET("banner/")
        Call<List<Banner>> getBanner(@Query("brand") String brand);

        @GET("banner/")
        Call<List<Banner>> getBanner();

        @GET("brand/")
        Call<List<Brand>> getBrands(@Query("api_key") String api_key);

        /**
         * Latitude and longitude are primitives, so both are always sent; `brand/` is one path
         * with three query shapes (key only, coordinates, or search text).
         */
        @GET("brand/")
        Call<List<Brand>> getBrandsGeoLocation(@Query("api_key") String api_key,
                                           @Query("latitude") double latitude,
                                           @Query("longitude") double longitude);

        @GET("brand/")
        Call<List<Brand>> getBrandsSearch(@Query("api_key") String api_key,
                                           @Query("search") String search);

        @GET("menu_pdf/")
        Call<List<BrandItemModel>> getMenuPdf();

        @GET("social/")
        Call<List<SocialItemModel>> getSocialList();

        @GET("city/")
        Call<List<CityModel>> getCities(@Query("brand") String brand);

        @GET("articles/")
        Call<List<Action>> getActions();

        /**
         * Map-based variant of registration; unlike the V2 field version, null values here fail
         * instead of being omitted.
         */
        @FormUrlEncoded
        @POST("account/register/")
        Call<RegistrationRequestResponse> sendRegistration(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("account/login/")
        Call<AccountResponse> sendAccountRequest(@Field("password") String password,
                                                 @Field("username") String username);

        /**
         * Account data is keyed only by `api_key`; the key comes from a prior login, anonymous
         * sign-in or registration response.
         */
        @GET("account/get_info/")
        Call<Account> getAccount(@Query("api_key") String api_key);

        @FormUrlEncoded
        @POST("account/update_info/")
        Call<DefaultResponse> updateAccount(@Field("name") String name, @Field("city_id") int city_id,
                                          @Field("phone") String phone,
                                          @Field("api_key") String api_key,
                                          @Field("address") String address);

        @FormUrlEncoded
        @POST("account/send_password/")
        Call<PasswordResponse> sendPassword(@Field("email") String email);

        @GET("get_feedback_email/")
        Call<FeedbackResult> getFeedback();

        @GET("account/order_history/")
        Call<List<HistoryModel>> getHistory(@Query("api_key") String api_key);

        @FormUrlEncoded
        @POST("account/order_add/")
        Call<OrderResponse> sendOrder(@FieldMap Map<String, Object> map);

        /**
         * Looks up one order by numeric id without an `api_key`.
         */
        @GET("account/get_order/")
        Call<HistoryModel> getOrder(@Query("id") int id);

        /**
         * `is_mobile_waiter` is sent as an int flag and is always present.
         */
        @GET("card/get_info/")
        Call<CardAccount> getCardInfo(@Query("api_key") String api_key,
                                      @Query("is_mobile_waiter") int is_mobile_waiter);

        @FormUrlEncoded
        @POST("account/set_os_player_id/")
        Call<OneSignalPlayerIdResponse> setOSPlayerId(@Field("os_player_id") String os_player_id,
                                                      @Field("api_key") String api_key);

        /**
         * Removal goes through GET with query parameters, while setting the same id uses a POST
         * form.
         */
        @GET("account/remove_os_player_id/")
        Call<OneSignalPlayerIdResponse> removeOSPlayerId(@Query("api_key") String api_key,
                                                      @Query("os_player_id") String os_player_id);

        /**
         * Starts card creation and returns a job id; `sendJobId` polls
         * "create_card_status_or_result" with that id until the outcome is known.
         */
        @FormUrlEncoded
        @POST("card/create_card_request/")
        Call<ServerJobIdRequest> registerCardRequest(@FieldMap Map<String, Object> map);

        /**
         * Starts a card update whose job id is then passed to `updateCardStatus`.
         */
        @FormUrlEncoded
        @POST("card/update_card_request/")
        Call<ServerJobIdRequest> updateCardRequest(@Field("api_key") String api_key);

        @GET("card/create_card_status_or_result/")
        Call<CardRegistration> sendJobId(@Query("api_key") String api_key,
                                         @Query("job_id") String job_id);

        @GET("card/update_card_status_or_result/")
        Call<CardAccount> updateCardStatus(@Query("api_key") String api_key,
                                         @Query("job_id") String job_id);

        @GET("card/bind_account/")
        Call<BindResponse> bindAccount(@Query("card_number") String card_number,
                                       @Query("api_key") String api_key);

        /**
         * Second step after `bindAccount`: confirms the binding with the card's last four digits.
         */
        @FormUrlEncoded
        @POST("card/accept_bind_account/")
        Call<AcceptBindResponse> acceptBindAccount(@Field("api_key") String api_key,
                                                   @Field("last_four_digit") String last_four_digit);

        @GET("card/restore_card/")
        Call<RestoreResponse> restoreAccount(@Query("api_key") String api_key,
                                             @Query("email") String email);

        /**
         * A null `city` omits the parameter, leaving only the brand filter.
         */
        @GET("account/check_delivery/")
        Call<CheckDelivery> checkDeliveryPossibility(@Query("brand") String brand,
                                                     @Query("city") Integer city);

        @GET("promotion/check_promocode/")
        Call<CheckPromocode> checkPromocode(@Query("api_key") String api_key,
                                            @Query("promo_code") String promocode,
                                            @Query("action") String action);

        @GET("delivery_app_settings")
        Call<AppSettings> getAppSettings();

        @GET("card/get_transactions/")
        Call<TransactionsResponse> getTransactions(@Query("api_key") String api_key);

        @FormUrlEncoded
        @POST("account/order_check_delivery/")
        Call<CanOrderResponse> checkOrder(@FieldMap Map<String, Object> map);

        @FormUrlEncoded
        @POST("account/login_anonym/")
        Call<AccountResponse> signInAsAnonym(@Field("platform") int platform,
                                             @Field("city_id") int city_id,
                                             @Field("order_ids")List<OrderIdModel> orders_id);

        @GET("payment/getBindings/")
        Call<CreditCardResponse> getCreditCardBindings(@Query("api_key") String api_key);

        @GET("payment/bindCard/")
        Call<BindCreditCardResponse> bindCreditCard(@Query("api_key") String api_key);

        /**
         * `order` replaces the `{order}` segment, URL-encoded by Retrofit; this path has no
         * trailing slash, unlike most of the others.
         */
        @GET("payment/status/{order}")
        Call<PaymentStatus> getPaymentStatus(@Path("order") String order,
                                             @Query("api_key") String api_key);

        /**
         * All int fields are primitives and always sent; only the String fields can be left out by
         * passing null.
         */
        @FormUrlEncoded
        @POST("account/rate_feedback/")
        Call<RatingResponse> sendRating(@Field ("app_version") String app_version,
                                        @Field ("stars_service") int stars_service,
                                        @Field ("stars_kitchen") int stars_kitchen,
                                        @Field ("text") String text,
                                        @Field ("platform") String platform,
                                        @Field ("order_id") int order_id,
                                        @Field ("rest_id") int rest_id,
                                        @Field ("name") String name,
                                        @Field ("phone") String phone,
                                        @Field ("brand") int brand,
                                        @Field ("type") int rating_type,
                                        @Field ("source") int source,
                                        @Field ("api_key") String api_key);

        @GET("promotion/personal_promo_actions/")
        Call<List<Promotion>> getPromotionsForUser(@Query("api_key") String api_key);

        /**
         * Mixes a URL query (`api_key`) with a form body (`map`), so the key travels in the URL
         * while the address fields go in the body.
         */
        @FormUrlEncoded
        @POST("address/")
        Call<ServerAddress> addAddress(@Query("api_key") String api_key,
                                       @FieldMap Map<String, Object> map);

        @GET("address/")
        Call<List<ServerAddress>> getAddresses(@Query("api_key") String api_key);

        /**
         * The `auth` argument fills the `{auth}` path segment; the map holds only the fields to
         * change, sent as a form-encoded PATCH body.
         */
        @FormUrlEncoded
        @PATCH("address/{auth}/")
        Call<ServerAddress> updateAddress(@Path("auth") int auth,
                                          @Query("api_key") String api_key,
                                          @FieldMap Map<String, Object> map);

        /**
         * DELETE carries no body; the id goes in the path and the key in the query.
         */
        @DELETE("address/{id}/")
        Call<ServerAddress> deleteAddress(@Path("id") int id,
                                          @Query("api_key") String api_key);

        /**
         * `booking_time` is passed as a preformatted string; `quantity_people` is a long and is
         * always sent.
         */
        @FormUrlEncoded
        @POST("booking/add_new/")
        Call<BookingResponse> addReservation(@Field ("name") String name,
                                             @Field ("phone") String phone,
                                             @Field ("booking_time") String booking_time,
                                             @Field ("quantity_people") long quantity_people,
                                             @Field ("restaurant") int restaurant,
                                             @Field ("comment") String comment,
                                             @Field ("api_key") String api_key);
    }

    /**
     * Declares no endpoints, so a proxy from `newHostInstance` has no callable methods until some
     * are added here.
     */
    interface TransportServiceToHost {
    }
}
