/*
 * Carries one provider's login result: a token plus an optional user id, name and secret, each
 * defaulting to an empty string; withSecret returns the same object for chaining.
 */
package com.norlanex.link.auth.provider;

public class ProviderCredential {
    public Provider provider = Provider.NONE;
    public String token = "";
    public String userId = "";
    public String userName = "";
    public String secret = "";

    public ProviderCredential(Provider provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public ProviderCredential withSecret(String secret) {
        this.secret = secret;
        return this;
    }
}
