/*
 * Lazily builds one shared AuthAPIsService; baseURL is used only on the first call, and later
 * calls return that same instance.
 */
package com.norlanex.link.auth.api;

import com.norlanex.link.common.RestClientFactory;

public class AuthAPIsServiceFactory {
    private static AuthAPIsService instance;

    public static AuthAPIsService getService(String baseURL) {
        if (instance == null) {
            instance = RestClientFactory.getRestAdapter(baseURL).create(AuthAPIsService.class);
        }
        return instance;
    }

}
