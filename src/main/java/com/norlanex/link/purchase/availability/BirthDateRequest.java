/*
 * Fetches the user's registered birth date from the purchase server and reports either a year and
 * month or a classified failure to a RequestBirthDateListener. The link auth token is looked up
 * through AimingLinkAuth for the given activity and sent as a query parameter. The Retrofit
 * callback then maps the parsed reply or the RetrofitError onto a RequestBirthDateResult code.
 */
package com.norlanex.link.purchase.availability;

import android.app.Activity;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.api.PurchaseApiProvider;
import com.norlanex.link.purchase.model.PurchaseBirthdate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BirthDateRequest {
    private final AimingLinkPurchase.RequestBirthDateListener listener;
    private final Activity activity;

    /**
     * The activity is used only to look up the auth token when the request is made.
     */
    public BirthDateRequest(Activity activity, AimingLinkPurchase.RequestBirthDateListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Requests the registered birth date from the server.
     * The result is delivered to the AimingLinkPurchase.RequestBirthDateListener.
     */
    public void requestBirthDate() {
        String linkAuthToken = AimingLinkAuth.getLinkAuthToken(this.activity);
        PurchaseApiProvider.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl())
                .getAgeBirthdate(linkAuthToken, new Callback<PurchaseBirthdate>() {
                    @Override
                    public void success(PurchaseBirthdate birthdate, Response response) {
                        // getYear and getMonth return -1 when birth_date is missing or cannot be
                        // parsed, so the positive check turns a null or malformed date into
                        // ERROR_SERVER rather than passing -1 to the listener.
                        int year = birthdate.getYear();
                        int month = birthdate.getMonth();
                        if (year > 0 && month > 0) {
                            listener.onSuccess(year, month);
                        } else {
                            listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_SERVER, "Invalid year or month");
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Failure mapping: a NETWORK error gives ERROR_NETWORK; an HTTP 400 gives
                        // ERROR_NOT_REGISTERED, a 404 gives ERROR_LINK_USER_NOT_FOUND and any
                        // other status gives ERROR_SERVER; conversion and unexpected errors give
                        // ERROR_UNKNOWN.
                        if (error.getKind() == RetrofitError.Kind.NETWORK) {
                            listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_NETWORK, error.getMessage());
                        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                            if (error.getResponse().getStatus() == 400) {
                                listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_NOT_REGISTERED,
                                        error.getMessage());
                            } else if (error.getResponse().getStatus() == 404) {
                                listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_LINK_USER_NOT_FOUND,
                                        error.getMessage());
                            } else {
                                listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_SERVER, error.getMessage());
                            }
                        } else {
                            listener.onFailure(AimingLinkPurchase.RequestBirthDateResult.ERROR_UNKNOWN, error.getMessage());
                        }
                    }
                });
    }
}
