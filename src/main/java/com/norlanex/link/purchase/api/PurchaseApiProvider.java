/*
 * Lazily builds one PurchaseAPIsService and caches it in a static field, so later calls return
 * that instance whatever base URL they pass.
 */
package com.norlanex.link.purchase.api;

import com.norlanex.link.common.RestClientFactory;

public class PurchaseApiProvider {
    private static PurchaseAPIsService service = null;

    public static PurchaseAPIsService getService(String linkBaseUrl) {
        if (null == service) {
            service = RestClientFactory.getRestAdapter(linkBaseUrl).create(PurchaseAPIsService.class);
        }
        return service;
    }
}
