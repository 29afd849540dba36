/*
 * Supplies access tokens, and optionally user info, to CommunicationClient. Static factories build
 * PKCE authorization-code clients for a test provider, a production provider and a local server,
 * all asking for offline_access and not saving the refresh token to a file. The createNull
 * variants return a fixed token or always throw, for running CommunicationClient without a login.
 */
package hr.fer.fepa.commons.communication;

import hr.fer.fepa.commons.event.EventListener;

public interface OAuthClient {

	String getAccessToken() throws Exception;

	/**
	 * Implementations without user info keep the default null, which makes authenticate leave
	 * login and display name unset.
	 */
	default UserInfo getUserInfo() {
		return null;
	}

	/**
	 * The listener receives events from the redirect server used during the browser login.
	 */
	public static OAuthClient createTestAAIEdu(EventListener<RedirectServer.RedirectServerEvent> redirectServerListener) {

		return OAuth2AuthorizationFlowPKCEClient.builder()
				.authorizationUrl("https://fed-lab.aaiedu.hr/sso/module.php/oidc/authorize.php")
				.tokenUrl("https://fed-lab.aaiedu.hr/sso/module.php/oidc/token.php")
				.enduserInfoUrl("https://fed-lab.aaiedu.hr/sso/module.php/oidc/userinfo.php")
				.clientId("YOUR_TEST_CLIENT_ID")
				.addScopes("offline_access")
				.saveRefreshTokenToFile(false)
				.redirectServerListener(redirectServerListener)
				.build();
	}

	public static OAuthClient createAAIEdu(EventListener<RedirectServer.RedirectServerEvent> redirectServerListener) {

		return OAuth2AuthorizationFlowPKCEClient.builder()
				.authorizationUrl("https://login.aaiedu.hr/sso/module.php/oidc/authorize.php")
				.tokenUrl("https://login.aaiedu.hr/sso/module.php/oidc/token.php")
				.enduserInfoUrl("https://login.aaiedu.hr/sso/module.php/oidc/userinfo.php")
				.clientId("YOUR_CLIENT_ID")
				.addScopes("offline_access")
				.saveRefreshTokenToFile(false)
				.redirectServerListener(redirectServerListener)
				.build();
	}

	public static OAuthClient createLocalKeycloak(EventListener<RedirectServer.RedirectServerEvent> redirectServerListener) {

		return OAuth2AuthorizationFlowPKCEClient.builder()
				.authorizationUrl("http://localhost:8180/realms/fepa/protocol/openid-connect/auth")
				.tokenUrl("http://localhost:8180/realms/fepa/protocol/openid-connect/token")
				.enduserInfoUrl("http://localhost:8180/realms/fepa/protocol/openid-connect/userinfo")
				.clientId("fepa-client")
				.addScopes("offline_access")
				.saveRefreshTokenToFile(false)
				.redirectServerListener(redirectServerListener)
				.build();
	}
	
	// Factory method for creating new in-memory OAuthClient
		public static OAuthClient createNull() {
			// Returns a fixed placeholder token for callers that never read the token value.
			return createNull("not important access token");
		}
		public static OAuthClient createNull(String accessToken) {
			
			return new OAuthClient() {

				@Override
				public String getAccessToken() throws Exception {
					return accessToken;
				}
				
			};
					
		}
		
		/**
		 * Every getAccessToken call rethrows the same exception instance, which lets authenticate
		 * and token-fetching paths be exercised for failure.
		 */
		public static OAuthClient createNull(Exception e) {
			
			return new OAuthClient() {

				@Override
				public String getAccessToken() throws Exception {
					throw e;
				}
				
			};
					
	}

}
