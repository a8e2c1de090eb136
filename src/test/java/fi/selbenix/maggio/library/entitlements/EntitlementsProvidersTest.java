/*
 * Runs entitlement providers against the LocalServer stub: EntitlementsProviderImpl posting to the
 * token endpoint, alone and relayed through MultiEntitlementsProvider, and
 * EntitlementsWorkerEntitlementsProvider signed out while its fetch runs. The token field is the
 * shared state: each test's TokenGateway reads and writes it, signIn fills it from the stub's
 * authenticate call, and the asserts check whether a provider cleared it. Listener callbacks are
 * appended to events, and the wait loops pump the Robolectric main looper until an event arrives
 * or time runs out.
 */
package fi.selbenix.maggio.library.entitlements;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import fi.selbenix.common.coroutines.UrlAsyncFactory;
import fi.selbenix.editions.AppdataNetworkingPrivateApi;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.stubserver.LocalServer;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The dist-free entitlements provider against the local server, alone and inside the app's
 * MultiEntitlementsProvider; the entitlements worker's provider signed out while a fetch runs.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementsProvidersTest {
    private static final String SERVER = "http://127.0.0.1:" + LocalServer.PORT;
    /**
     * One entry per listener callback, "updated X" or "failed X" with the reporting provider's
     * simple class name, so asserts can tell which provider relayed the result.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Backing store of every TokenGateway built here; null means signed out.
     */
    private String token;

    /**
     * The stub server is started and stopped around each test, not once per class.
     */
    @Before
    public void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    private EntitlementsProviderImpl provider() {
        Application app = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        // Reads and writes the test's token field, so the test sees any token the provider stores
        // or clears.
        TokenGateway tokens = new TokenGateway() {
            public String getToken() { return token; }
            public void setToken(String value) { token = value; }
        };
        // No in-app purchases, so any access has to come from the token.
        PurchasedProductsGateway noPurchases = new PurchasedProductsGateway() {
            public InAppPurchaseDescriptions getPurchasedProducts() { return null; }
            public void setPurchasedProducts(InAppPurchaseDescriptions purchases) { }
        };
        // The endpoint is the stub's token route, called with POST.
        return new EntitlementsProviderImpl(
                EntitlementsEndpoint.Companion.create(SERVER + "/entitlements/v1/token", "POST"),
                new UrlAsyncFactory(AppdataNetworkingPrivateApi.createAppdataNetworking(app)),
                tokens, noPurchases, gson, new EntitlementsAnalyticsDataStore(app, gson), () -> true);
    }

    /**
     * The provider's class name is recorded, so a relayed event shows MultiEntitlementsProvider
     * rather than the inner provider.
     */
    private IssueAccessInformationProvider.Listener recorder() {
        return new IssueAccessInformationProvider.Listener() {
            public void issueAccessInformationProviderDidUpdateAccessInformation(IssueAccessInformationProvider p) {
                events.add("updated " + p.getClass().getSimpleName());
            }
            public void issueAccessInformationUpdateDidFailWithError(IssueAccessInformationProvider p, Throwable e) {
                events.add("failed " + p.getClass().getSimpleName());
            }
        };
    }

    /**
     * Waits for one more event than before the refresh: up to 500 rounds of idling the main looper
     * and sleeping 10 ms, about 5 seconds; on timeout it returns quietly and the caller's asserts
     * fail.
     */
    private void refreshAndWait(EntitlementsProviderImpl provider) throws InterruptedException {
        int before = events.size();
        provider.refreshEntitlementsIgnoringExpiry();
        for (int i = 0; i < 500 && events.size() == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Sends username:password as a UTF-8, Base64 Basic header to the stub's authenticate route and
     * returns the maggio_bearer_token field of the JSON reply; a non-success status makes
     * getInputStream throw, which fails the test here.
     */
    private static String signIn(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/dist/authenticate").openConnection();
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().get("maggio_bearer_token").getAsString();
        }
    }

    @Test
    public void grantsOnlyTheProductsTheSignedInUserHolds() throws Exception {
        EntitlementsProviderImpl provider = provider();
        // With no token yet, nothing is granted.
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToProduct("daily"));

        token = signIn("reader@example.com", "daily-reader-1");
        // The inner provider reports to the multi provider and the recorder listens only to the
        // multi, so an event proves the relay.
        MultiEntitlementsProvider multi = new MultiEntitlementsProvider(
                Arrays.asList(provider, new EditionsIssueMetadataEntitlementsProvider(null)));
        provider.addAccessInformationUpdatesListener(multi);
        multi.addAccessInformationUpdatesListener(recorder());
        refreshAndWait(provider);

        // Exactly one event, and it comes from the multi provider.
        assertEquals(Arrays.asList("updated MultiEntitlementsProvider"), events);
        assertEquals(IssueAccess.HAS_ACCESS, provider.accessToProduct("daily"));
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToProduct("weekly"));
        // Holding one product is not access to everything.
        assertEquals(IssueAccess.NO_ACCESS, provider.accessToEverything());
        assertEquals(IssueAccess.HAS_ACCESS, multi.accessToProduct("daily"));
        assertEquals(IssueAccess.NO_ACCESS, multi.accessToProduct("weekly"));
    }

    @Test
    public void aFetchStillRunningAtTheSignOutBringsNothingBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TokenGateway tokens = new TokenGateway() {
            public String getToken() { return token; }
            public void setToken(String value) { token = value; }
        };
        EntitlementsWorkerEntitlementsProvider worker = new EntitlementsWorkerEntitlementsProvider(
                new URL(SERVER + "/entitlements/v1/worker"), AppdataNetworkingPrivateApi.createAppdataNetworking(app),
                tokens, () -> null, new File(app.getFilesDir(), "entitlements_worker_data.json"));
        worker.addAccessInformationUpdatesListener(recorder());
        token = signIn("reader@example.com", "daily-reader-1");
        // Signing out right after signing in catches the fetch started by the sign-in while it is
        // still running.
        worker.userSignIn();
        worker.userSignOut();
        // A fixed wait of 200 rounds, about 2 seconds, with no early exit, because the expected
        // outcome is that no event arrives.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(List.of(), events);
        assertEquals(IssueAccess.NO_ACCESS, worker.accessToProduct("daily"));
        // The sign-out cleared the token through the gateway, and the worker holds no JWT.
        assertEquals(null, token);
        assertEquals(null, worker.getJwt());
    }

    @Test
    public void refusedTokenReportsAnErrorAndGrantsNothing() throws Exception {
        EntitlementsProviderImpl provider = provider();
        // A token the stub never issued.
        token = "not-a-token";
        MultiEntitlementsProvider multi = new MultiEntitlementsProvider(Arrays.asList(provider));
        provider.addAccessInformationUpdatesListener(multi);
        multi.addAccessInformationUpdatesListener(recorder());
        refreshAndWait(provider);

        assertEquals(Arrays.asList("failed MultiEntitlementsProvider"), events);
        assertEquals(IssueAccess.NO_ACCESS, multi.accessToProduct("daily"));
        // The refused token is reported as a failure, but the provider leaves it in the gateway.
        assertEquals("not-a-token", token);
    }
}
