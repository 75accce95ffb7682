/*
 * Builds the Jersey application at the root path, registering role checks, exception mapping,
 * multipart support and the repository and info resources.
 */
package com.zenriza.repository.rest;

import jakarta.ws.rs.ApplicationPath;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;

/**
 * Rest Application
*/
@ApplicationPath("")
public class DrararaRestApp extends ResourceConfig {
	public DrararaRestApp() {
		// Makes Jersey enforce the @RolesAllowed annotations on the resources registered below.
		register(RolesAllowedDynamicFeature.class);
		register(ApplicationExceptionMapper.class);
		register(MultiPartFeature.class);
		register(RepositoryRestResource.class);
		register(InfoResource.class);
		register(RepositoryRestResource2.class);
	}
}
