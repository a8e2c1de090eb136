/*
 * Drives LoginViewServiceHelper.performAuthenticationRequest against two servers: the LocalServer
 * stub, which checks credentials and issues bearer tokens, and a JDK HttpServer that answers every
 * path with a status and body chosen by the test. signIn configures the shared
 * ProductAccessInformationProvider and DistributionServiceProvider for the chosen server, starts
 * the request and polls for its callback. Each test then checks the result type and what the
 * UserProfile and the product-access preferences hold.
 */
package fi.selbenix.maggio.library.login.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.editions.AppdataNetworkingPrivateApi;
import fi.selbenix.editions.internal.model.ProductAccessInformation;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.DistributionServiceProvider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.network.AuthenticationResult.ResultType;
import fi.selbenix.stubserver.LocalServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in through the distribution service's authenticate call, wired as MaggioStandaloneApp and LoginActivity do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginViewServiceHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserProfile profile = UserProfile.nonNullInstance(app);
    /**
     * The plain server answers with plainStatus and plainBody, which a test must set before signIn
     * because the handler reads them on every request.
     */
    private HttpServer plainServer;
    private int plainStatus;
    private String plainBody;

    @Before
    public void startServers() throws Exception {
        LocalServer.start();
        // Port 0 lets the system pick a free port, which plainServer() reads back.
        plainServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path, sending the body's byte length as the content length.
        plainServer.createContext("/", exchange -> {
            byte[] body = plainBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(plainStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plainServer.start();
    }

    @After
    public void stopServers() {
        // stop(0) closes the server without waiting for open exchanges.
        plainServer.stop(0);
        LocalServer.stop();
    }

    private AuthenticationResult signIn(String serverName, String username, String password) throws InterruptedException {
        IUrlDownloadQueue queue = AppdataNetworkingPrivateApi.createAppdataNetworking(app);
        // Both providers are configured on each call because each test points them at a different
        // server.
        ProductAccessInformationProvider.INSTANCE.configure(app);
        DistributionServiceProvider.INSTANCE.configure(profile.issuesEtagStore, profile::getAuthorization,
                () -> serverName, queue, serverName, "http://127.0.0.1/dist/%s", "v4/", () -> null);
        // A one-element array lets the callback lambda hand the result back.
        AuthenticationResult[] result = new AuthenticationResult[1];
        new LoginViewServiceHelper(queue, ProductAccessInformationProvider.INSTANCE, DistributionServiceProvider.INSTANCE)
                .performAuthenticationRequest(username, password, profile, r -> result[0] = r);
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds; on
        // timeout null is returned and the caller's first assert throws.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result[0];
    }

    /**
     * The port is the one the system assigned, with the same /dist/ path the stub serves.
     */
    private String plainServer() {
        return "http://127.0.0.1:" + plainServer.getAddress().getPort() + "/dist/";
    }

    @Test
    public void heldCredentialsStoreTheTokenTheUserAndTheProductAccess() throws Exception {
        AuthenticationResult result = signIn("http://127.0.0.1:" + LocalServer.PORT + "/dist/", "reader@example.com", "daily-reader-1");

        assertEquals(ResultType.SUCCESS, result.resultType);
        // The stored token has three dot-separated parts.
        assertEquals(3, profile.getMaggioToken().split("\\.").length);
        assertEquals("reader@example.com", profile.getUserName());
        // Product access is saved as a string in the "richie-editions-product-access" preferences
        // file, and the stub grants daily but not weekly.
        String access = app.getSharedPreferences("richie-editions-product-access", Context.MODE_PRIVATE)
                .getString("fi.selbenix.maggio.library.UserProfile.productAccessInformation", null);
        assertTrue(new ProductAccessInformation(access).getDescription("daily").access);
        assertFalse(new ProductAccessInformation(access).getDescription("weekly").access);
    }

    @Test
    public void wrongPasswordIsUnauthorizedWithTheServersErrorAndSignsNobodyIn() throws Exception {
        AuthenticationResult result = signIn("http://127.0.0.1:" + LocalServer.PORT + "/dist/", "reader@example.com", "wrong");

        assertEquals(ResultType.UNAUTHORIZED, result.resultType);
        // The error JSON carries the server's error code.
        assertTrue(result.errorJson.contains("E_INVALID_CREDENTIALS"));
        assertFalse(profile.isAuthenticated());
        assertNull(profile.getUserName());
    }

    @Test
    public void acceptedWithoutATokenKeepsTheCredentialsAsBasicAuthorization() throws Exception {
        plainStatus = 200;
        // A successful reply without maggio_bearer_token makes the helper keep the credentials as
        // Basic authorization.
        plainBody = "{}";
        AuthenticationResult result = signIn(plainServer(), "reader", "pw");

        assertEquals(ResultType.SUCCESS, result.resultType);
        assertEquals("Basic cmVhZGVyOnB3", profile.getAuthorization());
        assertNull(profile.getMaggioToken());
        assertEquals("reader", profile.getUserName());
    }

    @Test
    public void serverFailureIsAnErrorAndSignsNobodyIn() throws Exception {
        // A 503 reply is reported as ERROR, not UNAUTHORIZED.
        plainStatus = 503;
        plainBody = "unavailable";
        AuthenticationResult result = signIn(plainServer(), "reader", "pw");

        assertEquals(ResultType.ERROR, result.resultType);
        assertFalse(profile.isAuthenticated());
    }
}
