/*
 * Runs a saved-list service against a local HTTP server and checks that adds and deletes reach
 * both the server and the service's state, and that without a token nothing is sent and an
 * authentication failure is reported. Before each test a fresh server starts on loopback with a
 * free port, holding the list seeded with "a", and it is stopped after. The service is given the
 * main looper, which the tests run by idling it, either in runUntil or directly.
 */
package fi.selbenix.maggio.library.bookshelflist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import fi.selbenix.common.Optional;
import fi.selbenix.common.rx.URLSingleFactory;
import fi.selbenix.common.rx.UiScheduler;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.editions.internal.entitlements.JwtProvider;
import fi.selbenix.rxjava.Observable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import fi.iki.elonen.NanoHTTPD;
import kotlin.jvm.functions.Function2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved-article list changes go through ListAPI to a list server and come back in the state. */
@RunWith(RobolectricTestRunner.class)
public class ListAPIServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A list server holding one list, "saved", for whoever sends a bearer token. */
    private static final class ListServer extends NanoHTTPD {
        /**
         * Synchronized because serve runs on the server's threads while the test thread reads the
         * set; the seeded "a" is what the first update must find.
         */
        final Set<String> saved = Collections.synchronizedSet(new HashSet<>(Collections.singleton("a")));
        /**
         * Each entry is "METHOD URI authorization-header", so a request without the header is
         * logged with the text null.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();

        ListServer() {
            // Port 0 lets the system pick a free port, which the tests read back with
            // getListeningPort.
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String auth = session.getHeaders().get("authorization");
            requests.add(session.getMethod() + " " + session.getUri() + " " + auth);
            // A missing or non-Bearer header gets 401 before the list is touched; the token itself
            // is never checked.
            if (auth == null || !auth.startsWith("Bearer ")) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "");
            }
            // Strips the list prefix, so "/lists/saved/b" gives "b"; for a plain "/lists/saved"
            // the result is empty and only PUT or DELETE would use it.
            String item = session.getUri().replaceFirst("^/lists/saved/?", "");
            switch (session.getMethod()) {
                case PUT:
                    saved.add(item);
                    return newFixedLengthResponse(Response.Status.OK, "application/json", "{}");
                case DELETE:
                    saved.remove(item);
                    return newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "");
                default:
                    // Builds {"data":{"saved":[{"id":"a"},...]}}, with item order following the
                    // HashSet, so nothing may depend on it.
                    String items = saved.stream().map(id -> "{\"id\":\"" + id + "\"}").collect(Collectors.joining(","));
                    return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"data\":{\"saved\":[" + items + "]}}");
            }
        }
    }

    private ListServer server;

    @Before
    public void startServer() throws Exception {
        server = new ListServer();
        // Daemon threads, so a server left running cannot keep the JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns a fixed token, or null for a signed-out user; the remaining callbacks do nothing.
     */
    private static JwtProvider jwtProvider(String token) {
        return new JwtProvider() {
            @Override public String getJwt() { return token; }
            @Override public Observable<Optional<String>> getJwtObservable() { return Observable.just(new Optional<>(token)); }
            @Override public void provideValidJwt(UUID requestId, Function2 completion) { }
            @Override public void jwtDoesNotProvideEntitlements(UUID requestId) { }
            @Override public void jwtHasExpiredOrIsInvalid() { }
        };
    }

    /**
     * Three dot-separated parts with a fixed first and last part; the middle is the payload in
     * URL-safe Base64 without padding or line breaks. The server only checks the Bearer prefix.
     */
    private static String token(String subject) {
        String payload = "{\"sub\":\"" + subject + "\",\"ent\":[]}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return "e30." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }

    /**
     * Up to 500 rounds of running the main looper's queued tasks and then sleeping 10 ms, about
     * five seconds in all, giving server and background threads time to reply; the final assert
     * fails the test if the condition still does not hold.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Reads the ids from the state's computed items, which the add test expects to include an item
     * whose request is still pending.
     */
    private static Set<String> ids(ListAPIService service) {
        return service.getState().getComputedItems().stream().map(ListAPIItem::getId).collect(Collectors.toSet());
    }

    @Test
    public void addedAndDeletedItemsReachTheServerAndTheState() throws Exception {
        Gson gson = new Gson();
        ListAPI api = new ListAPI("http://127.0.0.1:" + server.getListeningPort() + "/lists", gson, jwtProvider(token("user-1")));
        URLDownloadQueue queue = new URLDownloadQueue("lists", RuntimeEnvironment.getApplication());
        ListAPIParser parser = new ListAPIParser(gson);
        ListAPIService service = new ListAPIService("saved", 3,
                new ListAPINetworking(api, URLSingleFactory.Companion.make(queue), parser),
                parser, new ListAPICache(new File(folder.getRoot(), "saved.json")),
                UUID::randomUUID, Looper.getMainLooper(), UiScheduler.INSTANCE.getScheduler());
        // A subscriber to state updates reads the service's state as the update's new state.
        List<Boolean> stateIsNew = new CopyOnWriteArrayList<>();
        service.getEvents().subscribe(e -> {
            if (e instanceof Event.StateUpdate) {
                // Compares by reference, so this is true only if getState already returns the
                // event's new state object when the event is delivered.
                stateIsNew.add(service.getState() == ((Event.StateUpdate) e).getNew());
            }
        });

        service.update();
        runUntil(() -> ids(service).contains("a"));

        service.add("b");
        // shown at once while the request is pending, then confirmed by the server's list
        assertTrue(ids(service).contains("b"));
        // An empty operations list means the service has no request left pending for the add.
        runUntil(() -> server.saved.contains("b") && service.getState().getOperations().isEmpty());

        service.delete("a");
        // Exact equality also proves that "a", fetched by the first update, is gone from the state
        // and not only from the server.
        runUntil(() -> !server.saved.contains("a") && service.getState().getOperations().isEmpty()
                && ids(service).equals(Collections.singleton("b")));

        // The PUT carried the full token as a Bearer header, and its path joins the base URL, the
        // list name and the item id.
        assertTrue(server.requests.contains("PUT /lists/saved/b Bearer " + token("user-1")));
        assertEquals(Collections.singleton("b"), server.saved);
        // Non-empty means at least one state update arrived; the list is the failure message, so a
        // false shows which update it was.
        assertTrue(stateIsNew.toString(), !stateIsNew.isEmpty() && !stateIsNew.contains(false));
    }

    @Test
    public void withoutASignedInUserNothingIsSent() throws Exception {
        ListAPI api = new ListAPI("http://127.0.0.1:" + server.getListeningPort() + "/lists", new Gson(), jwtProvider(null));
        ListAPIParser parser = new ListAPIParser(new Gson());
        ListAPIService service = new ListAPIService("saved", 3,
                new ListAPINetworking(api, URLSingleFactory.Companion.make(
                        new URLDownloadQueue("lists", RuntimeEnvironment.getApplication())), parser),
                parser, new ListAPICache(new File(folder.getRoot(), "saved.json")),
                UUID::randomUUID, Looper.getMainLooper(), UiScheduler.INSTANCE.getScheduler());
        List<Event> events = new CopyOnWriteArrayList<>();
        service.getEvents().subscribe(events::add);

        // With no token there is no network work to wait for, so a single idle is enough.
        service.add("b");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(events.stream().anyMatch(e -> e instanceof Event.ServiceFailure
                && ((Event.ServiceFailure) e).getError() instanceof Failure.AuthenticationRequired));
        // Empty because update was never called and the item added without a token does not
        // appear.
        assertTrue(ids(service).isEmpty());
        // Not even an unauthorized request was made: the missing token stops the add before
        // anything reaches the server.
        assertTrue(server.requests.isEmpty());
    }
}
