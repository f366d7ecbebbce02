/*
 * Tells the scribe OAuth 2.0 flow where nk.pl signs users in and issues tokens. Both addresses
 * pass through AppConfig.serverUrl, so the tp.server property redirects them too.
 */
package com.syviria.tp.nk;

import com.syviria.tp.AppConfig;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.utils.OAuthEncoder;

/**
 * The OAuth 2.0 endpoints of the nk.pl sign-in that NkIntegration uses; the token answer is JSON.
 */
public class NkApi extends DefaultApi20 {

	@Override
	public String getAccessTokenEndpoint() {
		return AppConfig.serverUrl("https://nk.pl/oauth2/token");
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		// client_id is appended as given. redirect_uri and scope are percent-encoded, and the
		// scope parameter is added only when the config has one.
		return AppConfig.serverUrl("https://nk.pl/oauth2/login") + "?client_id=" + config.getApiKey()
				+ "&response_type=code&redirect_uri=" + OAuthEncoder.encode(config.getCallback())
				+ (config.hasScope() ? "&scope=" + OAuthEncoder.encode(config.getScope()) : "");
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		// The token endpoint answers in JSON, so the access token is read from there.
		return new JsonTokenExtractor();
	}
}
