/*
 * Gives every provider handler one common entry point for starting a login that reports to a
 * LoginCallback.
 */
package com.norlanex.link.auth.provider;

public interface LoginHandler {

    public void login(LoginCallback callback);
}
