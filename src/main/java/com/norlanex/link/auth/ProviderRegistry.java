/*
 * Keeps one lazily created login handler per provider in static fields and routes activity results
 * to the handlers already made. getProvider builds a handler the first time its provider is
 * requested, bound to that call's activity, and returns the same instance afterwards.
 * forwardActivityResult passes each result to the Twitter, Facebook and Google handlers in that
 * order, skipping any not yet created.
 */
package com.norlanex.link.auth;

import android.app.Activity;
import android.content.Intent;

import com.norlanex.link.auth.provider.FacebookLoginHandler;
import com.norlanex.link.auth.provider.GoogleLoginHandler;
import com.norlanex.link.auth.provider.LoginHandler;
import com.norlanex.link.auth.provider.Provider;
import com.norlanex.link.auth.provider.TwitterLoginHandler;

import junit.framework.Assert;

/**
 * Registry for all AuthProviders.
 */
public class ProviderRegistry {
    /**
     * Each field stays null until getProvider first asks for that provider, and later activities
     * reuse the handler built with the first activity.
     */
    private static FacebookLoginHandler facebookProvider;
    private static TwitterLoginHandler twitterProvider;
    private static GoogleLoginHandler googleProvider;

    /**
     * get login handler by provider value
     *
     * @param activity activity
     * @param provider provider
     * @return LoginHandler
     */
    public static LoginHandler getProvider(Activity activity, Provider provider) {
        LoginHandler result = null;
        if (provider == Provider.FACEBOOK) {
            if (facebookProvider == null)
                facebookProvider = new FacebookLoginHandler(activity);
            result = facebookProvider;
        } else if (provider == Provider.TWITTER) {
            if (twitterProvider == null)
                twitterProvider = new TwitterLoginHandler(activity);
            result = twitterProvider;
        } else if (provider == Provider.GOOGLE) {
            if (googleProvider == null)
                googleProvider = new GoogleLoginHandler(activity);
            result = googleProvider;
        } else {
            // Any other provider fails the assertion with junit's AssertionFailedError, so result
            // is non-null after this branch.
            Assert.assertTrue("unknown provider: " + provider.toString(), false);
        }
        Assert.assertNotNull("provider should not be null", result);
        return result;
    }

    /**
     * Forward the results of Activity to login handler
     *
     * @param activity    activity
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        result data
     */
    public static void forwardActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every created handler receives every result, because no request-code filtering happens
        // here.
        if (twitterProvider != null)
            twitterProvider.onActivityResult(requestCode, resultCode, data);
        if (facebookProvider != null)
            facebookProvider.onActivityResult(requestCode, resultCode, data);
        if (googleProvider != null)
            googleProvider.onActivityResult(requestCode, resultCode, data);
    }
}
