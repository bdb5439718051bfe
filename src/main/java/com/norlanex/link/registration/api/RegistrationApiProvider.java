/*
 * Builds the Retrofit service on the first call and returns that same instance afterwards, so the
 * baseUrl of the first call is used and later baseUrl arguments are ignored.
 */
package com.norlanex.link.registration.api;

import com.norlanex.link.common.RestClientFactory;

public class RegistrationApiProvider {

    private static IRegistrationAPIsService instance;

    public static IRegistrationAPIsService getService(String baseUrl) {
        if (instance == null) {
            instance = RestClientFactory.getRestAdapter(baseUrl).create(IRegistrationAPIsService.class);
        }
        return instance;
    }

}
