package com.zensatro.model;

/**
 * OAuth access token of the ZensaTro API, kept in the preferences.
 *
 */
public class OAuthToken {
	String access_token;
	String token_type;
	long expires_in;
	String refresh_token;
	long created_at;

	public String getAccess_token() {
		return access_token;
	}

	/**
	 * @return true when the token's lifetime has passed.
	 */
	public boolean isExpired() {
		return expires_in > 0 && (created_at + expires_in) * 1000 < System.currentTimeMillis();
	}
}
