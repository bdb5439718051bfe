/*
 * Fetches the user's purchase age from the link server with the stored link auth token. When the
 * server rejects the stored birth date, it asks for a birth date through a dialog and submits it.
 * Successful fetch and submit responses go to the ResponseHandler supplied by the caller, which
 * decides what the age means. Network, HTTP and other failures become AvailableResultAge values on
 * the listener. The Activity supplies both the token and the fragment manager for the dialog.
 */
package com.norlanex.link.purchase.availability;

import android.app.Activity;

import com.norlanex.link.AimingLink;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.api.PurchaseApiProvider;
import com.norlanex.link.purchase.dialog.BirthDateDialogFragment;
import com.norlanex.link.purchase.model.PurchaseAge;
import com.norlanex.link.purchase.model.PurchaseAgesRequestBody;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgeAvailabilityChecker {

    /**
     * Receives only successful responses: onFetchedAge after the initial lookup, and
     * onSubmittedAge after a birth date entered in the dialog has been posted. Failures never
     * reach it.
     */
    interface ResponseHandler {
        void onFetchedAge(PurchaseAge age, Response response);
        void onSubmittedAge(PurchaseAge age, Response response);
    }

    private final Activity activity;
    private final AimingLinkPurchase.AvailableListenerAge listener;
    private final ResponseHandler responseHandler;

    public AgeAvailabilityChecker(Activity activity, AimingLinkPurchase.AvailableListenerAge listener, ResponseHandler responseHandler) {
        this.activity = activity;
        this.listener = listener;
        this.responseHandler = responseHandler;
    }

    /**
     * Starts the lookup and returns at once. Results arrive later through Retrofit callbacks, on
     * either the handler or the listener.
     */
    public void checkAgeStatus() {
        PurchaseApiProvider.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl()).getPurchaseAgesChild(AimingLinkAuth.getLinkAuthToken(activity), new Callback<PurchaseAge>() {
            @Override
            public void success(PurchaseAge purchaseAge, Response response) {
                handleSuccess(purchaseAge,response);
            }

            public void handleSuccess(PurchaseAge purchaseAge, Response response){
                responseHandler.onFetchedAge(purchaseAge,response);
            }

            @Override
            public void failure(RetrofitError error) {
                // A NETWORK failure carries no HTTP response, so only the HTTP branch reads a
                // status. Any other kind, such as a conversion error, becomes ERROR_UNKNOWN.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_NETWORK);

                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    int status = error.getResponse().getStatus();
                    // On the lookup, 400 means the saved birth date is not usable, so the user is
                    // asked to enter one instead of getting an error.
                    if (status == 400) {
                        // Invalid user birth date.
                        showAgeInputDialog();

                    } else if (status == 404) {
                        // Not found LinkAuthToken
                        listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_LINKUSER_NOT_FOUND);

                    }

                } else {
                    listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_UNKNOWN);
                }
            }
        });
    }

    private void showAgeInputDialog() {
        // The dialog is stored in a static field, so it replaces any instance created by an
        // earlier call.
        BirthDateDialogFragment.instance = new BirthDateDialogFragment();
        // Results are passed back from the dialog fragment through this listener.
        BirthDateDialogFragment.OnBirthDateSetListener birthDateListener = new BirthDateDialogFragment.OnBirthDateSetListener() {

            @Override
            public void onBirthDateSet(int year, int month) {
                // The dialog reports year 0 when input is canceled, and no request is sent in that
                // case.
                if (year == 0) {
                    // Canceled input of date is not allowed to process purchase.
                    listener.onResult(AimingLinkPurchase.AvailableResultAge.UNAVAILABLE_CANCELED);
                } else {
                    // Posts the chosen year and month with the current token. A success goes to
                    // onSubmittedAge instead of onFetchedAge.
                    PurchaseApiProvider.getService(AimingLinkGlobal.getInstance().getLinkBaseUrl()).postPurchaseAges(new PurchaseAgesRequestBody(AimingLinkAuth.getLinkAuthToken(activity), year, month), new Callback<PurchaseAge>() {
                        @Override
                        public void success(PurchaseAge purchaseAge, Response response) {
                            handleSuccess(purchaseAge,response);
                        }

                        public void handleSuccess(PurchaseAge purchaseAge, Response response) {
                            responseHandler.onSubmittedAge(purchaseAge,response);
                        }


                        @Override
                        public void failure(RetrofitError error) {
                            if (error.getKind() == RetrofitError.Kind.NETWORK) {
                                listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_NETWORK);

                            } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                                int status = error.getResponse().getStatus();
                                // Unlike the lookup, a 400 on submission does not reopen the
                                // dialog but reports ERROR_SERVER.
                                if (status == 400) {
                                    // Invalid user birth date.
                                    listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_SERVER);

                                } else if (status == 404) {
                                    // Not found LinkAuthToken
                                    listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_LINKUSER_NOT_FOUND);

                                }

                            } else {
                                listener.onResult(AimingLinkPurchase.AvailableResultAge.ERROR_UNKNOWN);
                            }
                        }
                    });
                }
            }
        };

        BirthDateDialogFragment.instance.setListener(birthDateListener);
        // No target fragment is set; this call only attaches RC_BIRTH_UI as the request code.
        BirthDateDialogFragment.instance.setTargetFragment(null, AimingLink.RC_BIRTH_UI);
        // Shown on the Activity's fragment manager under the tag "dialog". The listener above
        // fires once a date is set or input is canceled.
        BirthDateDialogFragment.instance.show(activity.getFragmentManager(), "dialog");
    }
}
