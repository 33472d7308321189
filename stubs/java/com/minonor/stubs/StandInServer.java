// Stand-in for the MinoNor server (https://api.server.example, REST /api/v1 + /api/v2 and
// WebSockets) and its release server (https://updates.example): one in-memory MockWebServer on
// 127.0.0.1:443 with TLS, answering with the project's own wire records.
package com.minonor.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * The MinoNor server stand-in. The app reaches it through its own unchanged code when the JVM
 * runs with {@code -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/tls/standin.p12
 * -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=minonor-standin}.
 * All state is in memory and made from what the app sends; nothing is canned.
 *
 * <h2>Adding an area</h2>
 * Write a class in this package that implements {@link Area}: its {@code register(Routes)} adds
 * routes such as {@code routes.post(Routes.API, "/api/v2/campaigns/{campaignId}/chat/items",
 * this::post)}; a handler gets an {@link Exchange} (path values, query, {@code body(Type.class)}
 * read with the project's mapper, {@code user()} from the bearer token, {@code requireVersion(v)}
 * for If-Match) and answers {@code exchange.ok(dto)} / {@code created} / {@code noContent}, or
 * throws {@link ApiError}. {@link CampaignArea#access(Exchange)} gives the caller's membership.
 * A WebSocket route answers {@code new MockResponse().withWebSocketUpgrade(listener)}. Then add one
 * line to {@link #createAreas()}. Handlers run while holding the state lock
 * ({@code synchronized (server.state())}); test-facing calls on an area take the same lock.
 * Keep an area's own state in its class; reach it from tests with {@link #area(Class)}.
 */
public final class StandInServer implements AutoCloseable {
    public static final String DEFAULT_HANDLE = "mino.tester";
    public static final String DEFAULT_NAME = "Mino Tester";
    public static final String SECOND_HANDLE = "kai.friend";
    public static final String SECOND_NAME = "Kai Friend";
    public static final String ADMIN_HANDLE = "vera.admin";
    public static final String ADMIN_NAME = "Vera Admin";

    /** The PKCS12 file holding the server key and the trusted certificate for both host names. */
    public static final String KEYSTORE_PATH = "stubs/tls/standin.p12";
    public static final String KEYSTORE_PASSWORD = "minonor-standin";
    public static final String KEY_ALIAS = "standin";
    public static final int PORT = 443;

    private final StandInState state = new StandInState();
    private final ObjectMapper mapper = new ProtocolCodec().mapper();
    private final Routes routes = new Routes();
    private final List<Area> areas;
    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    private final SSLSocketFactory tls;
    private final InetAddress address;
    private final int port;
    private final AuthArea auth;
    private final AccountArea account;
    private final CampaignArea campaigns;
    private final CharacterArea characters;
    private final ReleaseArea release;
    private MockWebServer web;
    private boolean closed;

    private StandInServer(InetAddress address, int port) {
        this.address = address;
        this.port = port;
        this.tls = loadTls();
        state.addUser(DEFAULT_HANDLE, DEFAULT_NAME, false);
        state.addUser(SECOND_HANDLE, SECOND_NAME, false);
        state.addUser(ADMIN_HANDLE, ADMIN_NAME, true);
        auth = new AuthArea(this, DEFAULT_HANDLE);
        account = new AccountArea(this);
        campaigns = new CampaignArea(this);
        characters = new CharacterArea(this);
        release = new ReleaseArea();
        areas = createAreas();
        for (Area area : areas) area.register(routes);
    }

    /** The areas in routing order (the first route that matches wins). Add a new area here. */
    private List<Area> createAreas() {
        List<Area> list = new ArrayList<>();
        list.add(auth);
        list.add(account);
        list.add(campaigns);
        list.add(characters);
        list.add(release);
        list.add(new CampaignRealtimeArea(this));
        list.add(new LiveArea(this));
        list.add(new WorldArea(this));
        list.add(new InventoryArea(this));
        list.add(new SocialArea(this));
        list.add(new CommunityArea(this));
        list.add(new AccountLifecycleArea(this));
        list.add(new PushArea(this));
        return list;
    }

    /** Starts the stand-in with TLS on 127.0.0.1:443 (needs root), serving both host names. */
    public static StandInServer start() throws IOException {
        return start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    /** Starts on another address or port (the app itself only ever uses port 443). */
    public static StandInServer start(InetAddress address, int port) throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        StandInServer server = new StandInServer(address, port);
        server.restart();
        return server;
    }

    /** Stops answering (connections are refused) but keeps all state; {@link #restart()} resumes. */
    public synchronized void stop() throws IOException {
        if (web != null) {
            MockWebServer running = web;
            web = null;
            running.shutdown();
        }
    }

    /** Starts answering again after {@link #stop()}, with the same state. */
    public synchronized void restart() throws IOException {
        if (closed) throw new IllegalStateException("the stand-in server was closed");
        if (web != null) return;
        MockWebServer fresh = new MockWebServer();
        fresh.setProtocols(List.of(Protocol.HTTP_1_1));
        fresh.useHttps(tls, false);
        fresh.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StandInServer.this.dispatch(request);
            }
        });
        try {
            fresh.start(address, port);
        } catch (IOException failure) {
            throw new IOException("the stand-in could not listen on " + address.getHostAddress() + ":" + port
                    + " (is another stand-in still running, or is this not root?)", failure);
        }
        web = fresh;
    }

    public synchronized boolean running() {
        return web != null;
    }

    @Override
    public synchronized void close() throws IOException {
        stop();
        closed = true;
    }

    // ---------------------------------------------------------------- dispatch

    private MockResponse dispatch(RecordedRequest request) {
        String method = request.getMethod() == null ? "" : request.getMethod().toUpperCase(Locale.ROOT);
        String host = hostOf(request);
        String target = request.getPath() == null ? "/" : request.getPath();
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        String query = question < 0 ? null : target.substring(question + 1);
        MockResponse response;
        synchronized (state) {
            try {
                Routes.Lookup lookup = routes.find(method, host, path);
                if (lookup.match() == null) {
                    throw lookup.pathKnown()
                            ? new ApiError(405, "method_not_allowed", method + " is not allowed on " + path + ".")
                            : new ApiError(404, "not_found", "Nothing is served at " + path + ".");
                }
                Exchange exchange = new Exchange(this, request, host, path, query, lookup.match().parameters());
                response = lookup.match().route().handler().handle(exchange);
            } catch (ApiError error) {
                response = error(error.status(), error.code(), error.getMessage());
            } catch (Exception | AssertionError failure) {
                System.err.println("[stand-in] " + method + " " + host + path + " failed:");
                failure.printStackTrace();
                response = error(500, "internal_error", "The stand-in server failed: " + failure);
            }
        }
        requestLog.add(method + " " + host + " " + path + " " + statusOf(response));
        return response;
    }

    private static String hostOf(RecordedRequest request) {
        String host = request.getHeader("Host");
        if (host == null) host = request.getRequestUrl() == null ? "" : request.getRequestUrl().host();
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(Routes.UPDATES) ? Routes.UPDATES : Routes.API;
    }

    private static int statusOf(MockResponse response) {
        String[] parts = response.getStatus().split(" ");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException unexpected) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- answers

    /** A JSON answer written with the project's mapper. */
    public MockResponse json(int status, Object body) {
        try {
            return new MockResponse().setResponseCode(status)
                    .setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(new Buffer().write(mapper.writeValueAsBytes(body)));
        } catch (IOException failure) {
            throw new IllegalStateException("answer could not be written as JSON", failure);
        }
    }

    /** The error contract the app reads: {"error":{"code","message"},"requestId"}. */
    public MockResponse error(int status, String code, String message) {
        String text = message == null || message.isBlank() ? "The request failed." : message;
        if (text.length() > 2000) text = text.substring(0, 2000);
        MockResponse response = json(status, new ApiDtos.ErrorEnvelope(
                new ApiDtos.ErrorBody(code, text, null), state.newId()));
        if (status == 401) response.setHeader("WWW-Authenticate", "Bearer");
        return response;
    }

    // ---------------------------------------------------------------- shared parts

    public StandInState state() { return state; }

    /** A copy of the project's mapper ({@code new ProtocolCodec().mapper()}). */
    public ObjectMapper mapper() { return mapper; }

    public AuthArea auth() { return auth; }

    public AccountArea account() { return account; }

    public CampaignArea campaigns() { return campaigns; }

    public CharacterArea characters() { return characters; }

    public ReleaseArea release() { return release; }

    /** The area of that class, for its test-facing calls. */
    public <T extends Area> T area(Class<T> type) {
        for (Area area : areas) if (type.isInstance(area)) return type.cast(area);
        throw new IllegalArgumentException("no area " + type.getSimpleName());
    }

    /** Every request so far as "METHOD host path status", oldest first. */
    public List<String> requestLog() {
        return List.copyOf(requestLog);
    }

    // ---------------------------------------------------------------- users

    public UUID userId(String handle) {
        synchronized (state) {
            return state.requireUser(handle).id;
        }
    }

    public String displayName(String handle) {
        synchronized (state) {
            return state.requireUser(handle).displayName;
        }
    }

    // ---------------------------------------------------------------- sign-in shortcuts

    /** The browser approves the hand-off (its authorization URL or id) as the browser user. */
    public void approveSignIn(String authorizationUrlOrId) {
        auth.approve(authorizationUrlOrId, auth.browserUser());
    }

    /** The browser approves the hand-off as the given user. */
    public void approveSignIn(String authorizationUrlOrId, String handle) {
        auth.approve(authorizationUrlOrId, handle);
    }

    /** Approves the newest pending hand-off as the browser user; false when none is pending. */
    public boolean approveLatestSignIn() {
        Optional<URI> latest = auth.latestPendingAuthorizationUrl();
        latest.ifPresent(url -> approveSignIn(url.toString()));
        return latest.isPresent();
    }

    /** The browser declines: the app's next poll is refused with 403 access_denied. */
    public void denySignIn(String authorizationUrlOrId) {
        auth.deny(authorizationUrlOrId);
    }

    /** The hand-off runs out: the app's next poll is refused with 410 handoff_expired. */
    public void expireSignIn(String authorizationUrlOrId) {
        auth.expire(authorizationUrlOrId);
    }

    /** Who the browser approves as (the default user unless changed). */
    public void setBrowserUser(String handle) {
        auth.setBrowserUser(handle);
    }

    /** When on, each hand-off is approved as soon as the app starts it. */
    public void setAutoApproveSignIns(boolean on) {
        auth.setAutoApprove(on);
    }

    // ---------------------------------------------------------------- release shortcuts

    /** Offers a signed release of this version (APK bytes generated now). */
    public ReleaseArea.Offer offerRelease(String version) {
        return release.offerRelease(version);
    }

    /** Offers a release whose signature does not match its manifest. */
    public ReleaseArea.Offer offerTamperedRelease(String version) {
        return release.offerTamperedRelease(version);
    }

    /** Offers nothing again (the manifest answers 404). */
    public void withdrawRelease() {
        release.withdrawRelease();
    }

    // ---------------------------------------------------------------- files

    /** Finds a project-relative file from the working directory or one of its parents. */
    static Path locate(String relative) {
        Path direct = Path.of(relative);
        if (direct.isAbsolute() || Files.exists(direct)) return direct;
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve(relative);
            if (Files.exists(candidate)) return candidate;
        }
        return direct;
    }

    private static SSLSocketFactory loadTls() {
        Path path = locate(System.getProperty("minonor.standin.keystore", KEYSTORE_PATH));
        try (InputStream in = Files.newInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
            PrivateKey key = (PrivateKey) store.getKey(KEY_ALIAS, KEYSTORE_PASSWORD.toCharArray());
            X509Certificate certificate = (X509Certificate) store.getCertificate(KEY_ALIAS);
            HeldCertificate held = new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate);
            return new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory();
        } catch (IOException | GeneralSecurityException failure) {
            throw new IllegalStateException("stand-in TLS keystore not usable at " + path.toAbsolutePath(), failure);
        }
    }
}
