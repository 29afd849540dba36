/*
 * Runs the PKCE client against a real in-process HttpServer acting as the identity provider, with
 * a fake browser in place of the user. The client prints the authorization address to System.out,
 * and the replaced stream spots it and opens it on a new thread. Opening it follows the provider's
 * 302 to the client's redirect server, which completes the browser step. The provider handlers
 * record each request, check the authorization parameters, and answer token requests by the code
 * verifier or refresh token. Fields such as forgedState, refuseCodes and expiresIn switch that
 * behaviour per test.
 */
package hr.fer.fepa.commons.communication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hr.fer.fepa.commons.event.EventCollector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OAuth2AuthorizationFlowPKCEClientTest {

    private HttpServer provider;
    private String base;
    /** What the provider was asked, in order: "auth", "token:<grant_type>", "userinfo". */
    private List<String> requests = new CopyOnWriteArrayList<>();
    private String forgedState;
    private boolean refuseCodes;
    /**
     * Lifetime sent with every issued token; a test sets it to 0 so the next token is already
     * expired and the client has to refresh.
     */
    private long expiresIn = 300;
    /**
     * The code_challenge from the latest auth request; token checks the verifier against it.
     */
    private String challenge;
    /**
     * Counter behind the access-N values, e.g. access-1 for the first token issued in a test.
     */
    private int tokensIssued;

    /**
     * Kept to restore System.out after each test and to report browser failures outside the
     * replaced stream.
     */
    private PrintStream console = System.out;
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private EventCollector<RedirectServer.RedirectServerEvent> events = EventCollector.create();

    @BeforeEach
    void startProviderAndBrowser() throws IOException {
        // Port 0 lets the system pick a free loopback port, and base is built from the port
        // actually bound.
        provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://localhost:" + provider.getAddress().getPort();
        provider.createContext("/auth", this::auth);
        provider.createContext("/token", this::token);
        provider.createContext("/userinfo", this::userInfo);
        provider.start();
        // The "browser": opens each address the client prints, following redirects.
        System.setOut(new PrintStream(printed, true) {
            @Override
            public void println(String line) {
                super.println(line);
                // Matches the authorization address up to the first whitespace, e.g.
                // base/auth?response_type=code&..., so text around it on the line is dropped.
                Matcher m = Pattern.compile(Pattern.quote(base) + "/auth\\S*").matcher(line);
                if (m.find()) {
                    // A separate thread is needed because println runs on the client's thread,
                    // which waits for the redirect before getAccessToken returns.
                    new Thread(() -> open(m.group())).start();
                }
            }
        });
    }

    @AfterEach
    void stop() {
        System.setOut(console);
        provider.stop(0);
    }

    /**
     * Refresh-token saving is off, so every new client starts without a token and goes through the
     * browser, as the second test's repeated auth request shows.
     */
    private OAuth2AuthorizationFlowPKCEClient client() {
        return OAuth2AuthorizationFlowPKCEClient.builder()
                .authorizationUrl(base + "/auth").tokenUrl(base + "/token").enduserInfoUrl(base + "/userinfo")
                .clientId("fepa-client").addScopes("offline_access").saveRefreshTokenToFile(false)
                .redirectServerListener(events)
                .build();
    }

    @Test
    void signsInThroughTheBrowserAndReadsTheUser() throws Exception {
        var client = client();

        // This is the only token issued in the test, and userinfo accepts only access-1.
        assertThat(client.getAccessToken()).isEqualTo("access-1");
        assertThat(client.getUserInfo()).isEqualTo(new UserInfo("Ana Anić", "aanic"));
        assertThat(events).containsExactly(RedirectServer.RedirectServerEvent.STARTED, RedirectServer.RedirectServerEvent.STOPPED);
        assertThat(requests).containsExactly("auth", "token:authorization_code", "userinfo");
    }

    @Test
    void heldTokenIsReusedAndAnExpiredOneRefreshed() throws Exception {
        var client = client();
        // The second call must return the held token without a new provider request.
        client.getAccessToken();
        assertThat(client.getAccessToken()).isEqualTo("access-1");

        // With expiresIn at 0, the second client's code exchange issues access-2 already expired.
        // Its next call therefore refreshes and gets access-3, which is why the refresh_token
        // grant appears only once.
        expiresIn = 0;
        var expiring = client();
        expiring.getAccessToken();
        assertThat(expiring.getAccessToken()).isEqualTo("access-3");
        assertThat(requests).containsExactly("auth", "token:authorization_code", "auth", "token:authorization_code", "token:refresh_token");
    }

    @Test
    void answerWithAnotherStateOrARefusedCodeFails() {
        forgedState = "forged";
        // The redirect carries a state other than the one sent, so the client fails before any
        // token request.
        assertThatThrownBy(() -> client().getAccessToken()).hasMessageContaining("wrong state");
        assertThat(requests).containsExactly("auth");

        forgedState = null;
        refuseCodes = true;
        // With codes refused, the token endpoint answers 400; the redirect server still starts and
        // stops for each attempt.
        assertThatThrownBy(() -> client().getAccessToken()).hasMessageContaining("answered 400");
        assertThat(events).containsExactly(RedirectServer.RedirectServerEvent.STARTED, RedirectServer.RedirectServerEvent.STOPPED,
                RedirectServer.RedirectServerEvent.STARTED, RedirectServer.RedirectServerEvent.STOPPED);
    }

    private void open(String address) {
        try {
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create(address)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            console.println("Browser failed: " + e);
        }
    }

    /**
     * Checks the required authorization parameters and remembers the challenge. It then redirects
     * to the client's redirect_uri with a fixed code and either the echoed state or the forged
     * one.
     */
    private void auth(HttpExchange exchange) throws IOException {
        requests.add("auth");
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        assertThat(query).containsEntry("response_type", "code").containsEntry("code_challenge_method", "S256")
                .containsEntry("scope", "openid offline_access").containsEntry("client_id", "fepa-client");
        challenge = query.get("code_challenge");
        String state = forgedState != null ? forgedState : query.get("state");
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=the-code&state=" + state);
        // A length of -1 sends the headers with no response body.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add("token:" + form.get("grant_type"));
        // A code grant passes only with the fixed code and a verifier whose S256 hash equals the
        // stored challenge. A refresh grant passes with the fixed refresh token.
        boolean codeOk = "the-code".equals(form.get("code")) && s256(form.get("code_verifier")).equals(challenge);
        boolean refreshOk = "refresh".equals(form.get("refresh_token"));
        if (refuseCodes || !(codeOk || refreshOk)) {
            answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
        } else {
            // The counter is incremented before use, so the first token is access-1.
            answer(exchange, 200, "{\"access_token\":\"access-" + ++tokensIssued + "\",\"refresh_token\":\"refresh\",\"expires_in\":" + expiresIn + "}");
        }
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        requests.add("userinfo");
        // Only access-1 gets 200; the body is the same either way.
        boolean ok = "Bearer access-1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
        answer(exchange, ok ? 200 : 401, "{\"name\":\"Ana Anić\",\"preferred_username\":\"aanic\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * PKCE S256: the unpadded base64url encoding of the SHA-256 digest of the ASCII verifier.
     */
    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes form-encoded name=value pairs, split at the first "=", from a query string or a
     * request body.
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] nv = pair.split("=", 2);
            map.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
        }
        return map;
    }
}
