/*
 * Holds the json+patch media type both as a String, for annotations, and as a MediaType.
 */
package com.zenriza.repository.rest;

import jakarta.ws.rs.core.MediaType;

public class MediaTypes {

	public static final String APPLICATION_JSON_PATCH = "application/json+patch";

	public static final MediaType APPLICATION_JSON_PATCH_TYPE = new MediaType("application", "json+patch");
}
