/*
 * Declares the Retrofit endpoints of the purchase server: birth-date and age registration, the
 * child-age and birth-date lookups, order-identifier issuance, order submission and purchase
 * status. Each method returns void and runs asynchronously, passing either the response body,
 * converted to the callback's type, or a RetrofitError to the supplied Callback. A RestAdapter
 * turns this interface into a working client.
 */
package com.norlanex.link.purchase.api;

import com.norlanex.link.purchase.model.LinkOrderId;
import com.norlanex.link.purchase.model.PurchaseAge;
import com.norlanex.link.purchase.model.PurchaseAgesRequestBody;
import com.norlanex.link.purchase.model.PurchaseBirthdate;
import com.norlanex.link.purchase.model.PurchaseOrderIdRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersResponse;
import com.norlanex.link.purchase.model.PurchaseStatus;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface PurchaseAPIsService {

    @POST("/purchase/ages")
    void postPurchaseAges(@Body PurchaseAgesRequestBody requestBody, Callback<PurchaseAge> age);

    /**
     * The GET lookups carry link_auth_token as a query parameter, while the POST calls carry it
     * inside their JSON bodies.
     */
    @GET("/purchase/ages/child")
    void getPurchaseAgesChild(@Query("link_auth_token") String linkAuthToken, Callback<PurchaseAge> age);

    @GET("/purchase/ages/birth_date")
    void getAgeBirthdate(@Query("link_auth_token") String linkAuthToken, Callback<PurchaseBirthdate> birthdate);

    @POST("/purchase/orders/identifier")
    void postPurchaseOrdersIdentifier(@Body PurchaseOrderIdRequestBody requestBody, Callback<LinkOrderId> response);

    @POST("/purchase/orders")
    void postPurchaseOrders(@Body PurchaseOrdersRequestBody requestBody, Callback<PurchaseOrdersResponse> response);

    /**
     * No token or body is sent with this request.
     */
    @GET("/purchase/status")
    void getPurchaseStatus(Callback<PurchaseStatus> response);
}
