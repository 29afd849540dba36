/*
 * Gets OAuth 2 access tokens for a desktop client through the authorization code flow with PKCE.
 * It reuses a held token until it expires, then tries a refresh token, and only then sends the
 * user through a browser sign-in. getAccessToken makes that choice; authorize runs the browser
 * round trip with a RedirectServer, and both it and the refresh path end in requestToken, which
 * stores the access token, its expiry and any new refresh token in shared fields. send turns every
 * non-200 answer into an IOException, which is how a failed refresh falls through to sign-in.
 */
package hr.fer.fepa.commons.communication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hr.fer.fepa.commons.event.EventListener;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * OAuth 2 authorization code flow with PKCE (S256) for a desktop client: the user signs in in the
 * browser, which is redirected to a RedirectServer on a loopback port.
 */
public class OAuth2AuthorizationFlowPKCEClient implements OAuthClient {

	/**
	 * Static, so every client instance in every run for this user shares one saved token, which
	 * outlives the process.
	 */
	private static final Path REFRESH_TOKEN_FILE = Path.of(System.getProperty("user.home"), ".fepa-client-refresh-token");

	private String authorizationUrl;
	private String tokenUrl;
	private String enduserInfoUrl;
	private String clientId;
	private List<String> scopes;
	private boolean saveRefreshTokenToFile;
	private EventListener<RedirectServer.RedirectServerEvent> redirectServerListener;

	private HttpClient httpClient = HttpClient.newHttpClient();
	private ObjectMapper mapper = new ObjectMapper();
	private SecureRandom random = new SecureRandom();

	private String accessToken;
	/**
	 * Null when the provider gave no expires_in: the token is then held until the program ends.
	 */
	private Instant accessTokenExpiry;
	private String refreshToken;

	private OAuth2AuthorizationFlowPKCEClient(Builder builder) {
		this.authorizationUrl = builder.authorizationUrl;
		this.tokenUrl = builder.tokenUrl;
		this.enduserInfoUrl = builder.enduserInfoUrl;
		this.clientId = builder.clientId;
		this.scopes = builder.scopes;
		this.saveRefreshTokenToFile = builder.saveRefreshTokenToFile;
		this.redirectServerListener = builder.redirectServerListener;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The held token while it is valid; else a refreshed one; else the user signs in.
	 */
	@Override
	public synchronized String getAccessToken() throws Exception {
		// The method is synchronized, so two threads cannot start two sign-ins at once. A token
		// with a null expiry is returned until the program ends; one with an expiry is dropped
		// once now reaches it.
		if (accessToken != null && (accessTokenExpiry == null || Instant.now().isBefore(accessTokenExpiry))) {
			return accessToken;
		}
		// Reads the file only when no refresh token is held in memory yet and file saving is on.
		String heldRefreshToken = loadRefreshToken();
		if (heldRefreshToken != null) {
			try {
				// A non-200 answer from the token endpoint surfaces from send as an IOException
				// and is caught below; any other exception propagates to the caller.
				return requestToken(form("grant_type", "refresh_token", "refresh_token", heldRefreshToken, "client_id", clientId));
			} catch (IOException e) {
				// An expired or revoked refresh token: the user signs in again.
			}
		}
		return authorize();
	}

	@Override
	public UserInfo getUserInfo() {
		try {
			// The token comes through the synchronized getAccessToken, so this call may open a
			// browser sign-in.
			HttpRequest request = HttpRequest.newBuilder(URI.create(enduserInfoUrl))
					.header("Authorization", "Bearer " + getAccessToken())
					.GET()
					.build();
			JsonNode json = send(request);
			// A missing name or preferred_username gives null rather than the text "null".
			return new UserInfo(json.path("name").asText(null), json.path("preferred_username").asText(null));
		} catch (Exception e) {
			// Every failure, including an interrupted wait for sign-in, reaches the caller as an
			// unchecked RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	private String authorize() throws IOException, InterruptedException {
		// 32 random bytes give a 43-character URL-safe verifier and 16 bytes a 22-character state,
		// both without padding.
		String codeVerifier = randomString(32);
		String state = randomString(16);
		// Started before the address is built, because the redirect URI carries the port the
		// server was given.
		RedirectServer redirectServer = RedirectServer.start(redirectServerListener);
		try {
			String redirectUri = redirectServer.getRedirectUri();
			// Only the verifier's SHA-256 challenge goes in this address; the verifier itself is
			// sent only with the code exchange below.
			String address = authorizationUrl + "?" + form(
					"response_type", "code",
					"client_id", clientId,
					"redirect_uri", redirectUri,
					"scope", String.join(" ", scopes),
					"state", state,
					"code_challenge", codeChallenge(codeVerifier),
					"code_challenge_method", "S256");
			System.out.println("Login in the browser at this address:\n" + address);
			openBrowser(address);

			// Blocks for up to five minutes; RedirectServer completes the wait only for a query
			// holding code or error, so past the error check below a code is expected.
			Map<String, String> redirect = redirectServer.waitForRedirect();
			if (redirect.containsKey("error")) {
				throw new IOException("Login refused: " + redirect.get("error")
						+ (redirect.containsKey("error_description") ? " (" + redirect.get("error_description") + ")" : ""));
			}
			// Rejects a redirect whose state is not the value generated above, so an answer to
			// some other request is never exchanged for a token.
			if (!state.equals(redirect.get("state"))) {
				throw new IOException("Login answer has wrong state");
			}
			// redirect_uri repeats the exact value used in the authorization address.
			return requestToken(form(
					"grant_type", "authorization_code",
					"code", redirect.get("code"),
					"redirect_uri", redirectUri,
					"client_id", clientId,
					"code_verifier", codeVerifier));
		} finally {
			// Runs on success, refusal, state mismatch and timeout alike, freeing the port and
			// letting the listener hear STOPPED.
			redirectServer.stop();
		}
	}

	private String requestToken(String form) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form))
				.build();
		JsonNode json = send(request);
		// Checked before any field changes, so an answer without a token leaves the held state
		// untouched.
		if (!json.hasNonNull("access_token")) {
			throw new IOException("Token answer has no access_token");
		}
		accessToken = json.get("access_token").asText();
		// expires_in counts seconds from now, e.g. 300 gives an expiry five minutes after the
		// answer arrived.
		accessTokenExpiry = json.hasNonNull("expires_in") ? Instant.now().plusSeconds(json.get("expires_in").asLong()) : null;
		// When the answer omits refresh_token, the refresh token held before stays in use.
		if (json.hasNonNull("refresh_token")) {
			saveRefreshToken(json.get("refresh_token").asText());
		}
		return accessToken;
	}

	private JsonNode send(HttpRequest request) throws IOException, InterruptedException {
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new IOException(request.uri() + " answered " + response.statusCode() + ": " + response.body());
		}
		return mapper.readTree(response.body());
	}

	private String loadRefreshToken() throws IOException {
		if (refreshToken == null && saveRefreshTokenToFile && Files.exists(REFRESH_TOKEN_FILE)) {
			// strip drops any newline or spaces around the saved token.
			refreshToken = Files.readString(REFRESH_TOKEN_FILE).strip();
		}
		return refreshToken;
	}

	private void saveRefreshToken(String token) throws IOException {
		refreshToken = token;
		if (saveRefreshTokenToFile) {
			// Overwrites the file each time, so it holds only the latest token.
			Files.writeString(REFRESH_TOKEN_FILE, token);
		}
	}

	/**
	 * Where no browser can be opened, the printed address is opened by the user.
	 */
	private static void openBrowser(String address) {
		try {
			// Both support checks come first, so platforms without a desktop or browse action skip
			// the call instead of throwing.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(URI.create(address));
			}
		} catch (Exception e) {
			System.out.println("Can not open browser: " + e.getMessage());
		}
	}

	private String randomString(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static String codeChallenge(String codeVerifier) {
		try {
			// The verifier is Base64url text, so US_ASCII turns it into bytes one character per
			// byte.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * URL-encoded name=value pairs joined by '&'.
	 */
	private static String form(String... namesAndValues) {
		StringJoiner pairs = new StringJoiner("&");
		// Arguments come in name, value pairs; e.g. form("scope", "openid profile") gives
		// scope=openid+profile, since URLEncoder writes spaces as plus signs.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			pairs.add(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return pairs.toString();
	}

	public static class Builder {
		private String authorizationUrl;
		private String tokenUrl;
		private String enduserInfoUrl;
		private String clientId;
		/**
		 * A mutable LinkedList, so addScopes can append; openid is always the first scope.
		 */
		private List<String> scopes = new LinkedList<>(List.of("openid"));
		private boolean saveRefreshTokenToFile;
		private EventListener<RedirectServer.RedirectServerEvent> redirectServerListener;

		public Builder authorizationUrl(String authorizationUrl) {
			this.authorizationUrl = authorizationUrl;
			return this;
		}

		public Builder tokenUrl(String tokenUrl) {
			this.tokenUrl = tokenUrl;
			return this;
		}

		public Builder enduserInfoUrl(String enduserInfoUrl) {
			this.enduserInfoUrl = enduserInfoUrl;
			return this;
		}

		public Builder clientId(String clientId) {
			this.clientId = clientId;
			return this;
		}

		/**
		 * Added to "openid", which is always asked for.
		 */
		public Builder addScopes(String... scopes) {
			this.scopes.addAll(List.of(scopes));
			return this;
		}

		/**
		 * True keeps the refresh token in a file in the user's home directory between runs; false
		 * keeps it in memory only.
		 */
		public Builder saveRefreshTokenToFile(boolean saveRefreshTokenToFile) {
			this.saveRefreshTokenToFile = saveRefreshTokenToFile;
			return this;
		}

		public Builder redirectServerListener(EventListener<RedirectServer.RedirectServerEvent> redirectServerListener) {
			this.redirectServerListener = redirectServerListener;
			return this;
		}

		public OAuth2AuthorizationFlowPKCEClient build() {
			return new OAuth2AuthorizationFlowPKCEClient(this);
		}
	}
}
