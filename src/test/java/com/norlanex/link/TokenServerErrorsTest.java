/*
 * Checks how requestLinkAuthToken reports each kind of failure, using a JDK HttpServer on loopback
 * port 18192 that answers with whatever status and body the next call sets. The SDK is pointed at
 * that port before MainActivity is built. After the server stops, one last request shows a network
 * failure and that no token was stored.
 */
package com.norlanex.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norlanex.Host;
import com.norlanex.lapichro.MainActivity;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The test plays the link server (port 18192) to answer POST /auth/accounts with the failures. */
@RunWith(RobolectricTestRunner.class)
public class TokenServerErrorsTest {
    /**
     * Volatile because the server's handler thread reads these values while the test thread writes
     * them.
     */
    private volatile int status;
    private volatile String body;

    @Test // job 9: requestLinkAuthToken's errors: blank token, 503, another status, no server
    public void fetchErrors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18192), 0);
        // Every request to /auth/accounts gets the current status and body, whatever its method.
        server.createContext("/auth/accounts", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        // Before anything builds the SDK's RestAdapter, whose base URL stays for the process.
        AimingLinkGlobal.initialize(RuntimeEnvironment.getApplication(), null, "http://127.0.0.1:18192", null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // A 200 whose token is blank is reported as INVALID_RESPONSE, not as success.
            assertEquals("INVALID_RESPONSE", request(activity, 200, "{\"link_auth_token\": \"  \"}"));
            assertEquals("API", request(activity, 503, "{\"error\": \"maintenance\"}"));
            assertEquals("UNKNOWN", request(activity, 500, "{\"error\": \"internal_error\"}"));
        } finally {
            server.stop(0);
        }
        // Nothing is listening on the port any more, so the connection fails and NETWORK is
        // expected.
        assertEquals("NETWORK", request(activity, 200, "{}"));
        assertNull(AimingLinkAuth.getLinkAuthToken(activity));
    }

    private String request(MainActivity activity, int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        String result = Host.requestToken(activity);
        // Host.requestToken marks failures with "failure ", which is 8 characters long;
        // substring(8) leaves only the error name.
        return result.startsWith("failure ") ? result.substring(8) : "success " + result;
    }
}
