package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's access token, a sign-in service that is not rebuilt: the
 * token, its expiry and refresh token; valid while it has a token that has not expired.
 */
public class Oauth2AccessToken {
	private String token;
	private long expiresAt;
	private String refreshToken;

	public Oauth2AccessToken() {
	}

	public Oauth2AccessToken(String token, String expiresIn) {
		setToken(token);
		setExpiresIn(expiresIn);
	}

	/** Sets the token. */
	public void setToken(String token) {
		this.token = token;
	}

	/** Sets the expiry from seconds to live. */
	public void setExpiresIn(String expiresIn) {
		if (expiresIn != null && expiresIn.length() > 0 && !expiresIn.equals("0"))
			expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	/** Sets the refresh token. */
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/** Whether the token is there and not expired. */
	public boolean isSessionValid() {
		return token != null && token.length() > 0 && (expiresAt == 0 || System.currentTimeMillis() < expiresAt);
	}

	/** The expiry time in ms. */
	public long getExpiresTime() {
		return expiresAt;
	}
}
