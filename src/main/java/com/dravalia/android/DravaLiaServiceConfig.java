/*
 * Carries the service's base and API addresses as plain strings with getters and setters. The
 * tests expect the API address to be the base plus "api/", and both to end in a slash.
 */
package com.dravalia.android;

/**
 * Where the DravaLia web service lives, as loaded from client.properties.
 */
public class DravaLiaServiceConfig {

	private String baseUri;
	private String apiUri;

	public String getBaseUri() {
		return baseUri;
	}

	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}

	public String getApiUri() {
		return apiUri;
	}

	public void setApiUri(String apiUri) {
		this.apiUri = apiUri;
	}

	@Override
	public String toString() {
		return "DravaLiaServiceConfig [baseUri=" + baseUri + ", apiUri=" + apiUri + "]";
	}
}
