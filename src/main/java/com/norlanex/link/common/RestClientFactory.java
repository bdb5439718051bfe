/*
 * Lazily builds one shared Retrofit RestAdapter backed by OkHttp and Gson, and returns that same
 * adapter to every caller. An interceptor adds to each request a bearer token read from
 * AimingLinkGlobal at send time, a JSON content type, a library user agent, and OS and device
 * query parameters. Retrofit's full request and response logging goes through AimingLinkLogger
 * after lines starting with header names on a skip list are dropped.
 */
package com.norlanex.link.common;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class RestClientFactory {
    /**
     * Built on the first getRestAdapter call and never rebuilt afterwards.
     */
    private static RestAdapter restAdapter;

    /**
     * baseUrl is used only on the first call. Later calls return the cached adapter even if they
     * pass a different URL.
     */
    public static RestAdapter getRestAdapter(String baseUrl) {
        if (null == restAdapter) {
            // The quoted 'Z' is matched as a literal character, not parsed as a time-zone offset.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Runs for every request, so a token replaced by a later initialize is picked
                    // up. AimingLinkGlobal must already be initialized, or this line throws a
                    // NullPointerException.
                    String authHeader = "Bearer " + AimingLinkGlobal.getInstance().getLinkAccessToken();
                    String userAgent = buildUserAgent();
                    request.addHeader("Authorization", authHeader);
                    request.addHeader("Content-Type", "application/json");
                    request.addHeader("User-Agent", userAgent);
                    request.addQueryParam("os_name", "android");
                    request.addQueryParam("os_version", Build.VERSION.RELEASE);
                    request.addQueryParam("device", Build.BRAND + " " + Build.MODEL);
                }
            };

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(60L, TimeUnit.SECONDS);
            client.setReadTimeout(60L, TimeUnit.SECONDS);
            OkClient httpClient = new OkClient(client);

            restAdapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setEndpoint(baseUrl)
                    .setConverter(new GsonConverter(gson))
                    .setRequestInterceptor(requestInterceptor)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String s) {
                            // Each log line gets a case-sensitive prefix test against this list.
                            // For example, "Authorization: Bearer …" is dropped while "Date: …" is
                            // logged, and lines appear only when debug output is on.
                            String ignoreList[] = {
                                    "Authorization",
                                    "Access-Control",
                                    "Cache-Control",
                                    "Connection",
                                    "Content-Type",
                                    "Keep-Alive",
                                    "Pragma",
                                    "Server",
                                    "Vary",
                                    "X-Powered-By",
                                    "Transfer-Encoding",
                                    "X-Frame-Options",
                                    "X-XSS-Protection",
                                    "X-Content-Type-Options",
                                    "ETag",
                                    "X-Request-Id",
                                    "OkHttp-Sent-Millis",
                                    "OkHttp-Received-Millis"
                            };

                            for (String ignore : ignoreList) {
                                if (s.startsWith(ignore)) {
                                    return;
                                }
                            }
                            AimingLinkLogger.info("LinkLib_HTTP",s);
                        }
                    })
                    .setClient(httpClient)
                    .build();
        }


        return restAdapter;
    }

    /**
     * Produces e.g. "(com.norlanex.linkLinkLib /5.0.1/4; Android 9; Brand Model)"; no separator is
     * added between the two fixed parts.
     */
    private static String buildUserAgent() {
        String userAgent;
        try {
            userAgent = "";
            userAgent += "(";
            userAgent += "com.norlanex.link";
            userAgent += "LinkLib /5.0.1/4";
            userAgent += "; " + "Android " + Build.VERSION.RELEASE;
            userAgent += "; " + Build.BRAND + " " + Build.MODEL;
            userAgent += ")";
        } catch (Exception e) {
            // On failure, the exception text is used as the user agent instead of failing the
            // request.
            userAgent = e.toString();
        }
        return userAgent;
    }

}
