/*
 * Exposes a JAX-RS resource under a fixed application and repository path. Callers can check and
 * fetch stored deliveries, read the active version name, create and duplicate versions and
 * packages, import uploaded packages, and start builds and deploys. Every endpoint except
 * getVersion opens its own EntityManager, passes it to the shared RestRepositoryController with
 * the path values and the two fixed "default" segments, and closes it in a finally block.
 * Controller failures arrive as RestApiException and become JSON bodies through
 * RestApiJsonResponse; each method keeps only the status codes it names, and sends any other code
 * as 200 with the error body.
 */
package com.zenriza.repository.rest;

import com.zenriza.engine.log.engine.DeliveryBuilderWrapper;
import com.fenrora.emf.common.model.utils.QueryUtils;
import com.torrimex.app.repository.jpa.repo.BuildSource;
import com.torrimex.app.repository.jpa.repo.Source;
import com.torrimex.app.repository.jpa.repo.Version;
import com.torrimex.app.repository.repo.util.RestApiException;
import com.torrimex.app.repository.repo.util.RestRepositoryController;

import jakarta.annotation.security.RolesAllowed;
import jakarta.persistence.EntityManager;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.FactoryConfigurationError;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

/**
 * repository rest api
 *
 */
@Path("/api/1/application/default/repository/default")
@RolesAllowed({ "analyticsAdmin", "analyticsRepositoryAdmin"})
public class RepositoryRestResource {

	// One controller per resource instance, created in the constructor and used by every endpoint;
	// the only per-call state passed to it is the EntityManager and the request values.
	private RestRepositoryController controller;
	// Logger named after the runtime class, used for debug tracing through logDebug and for
	// warnings when a delivery cannot be read or built.
	private final Logger logger = LogManager.getLogger(getClass());
	
	// The controller needs no arguments here; everything it works on is passed per call, so
	// building it eagerly keeps the field non-null for every endpoint.
	public RepositoryRestResource() {
		controller = new RestRepositoryController();
	}
	
	// Checks the debug level first so the message is only handed to the logger when debug output
	// is on; callers pass prebuilt message constants, so no string is assembled here.
	private void logDebug(String message) {
		if (logger.isDebugEnabled()) {
			logger.debug(message);
		}
	}
	// Each call returns a new EntityManager from the datasource activator's default instance; the
	// caller owns it and must close it, which every endpoint does in its finally block.
	private EntityManager getEntityManager() {
		return com.zenriza.analytics.datasource.Activator.getDefault().createEntityManager();
	}

	// Returns a JSON object holding the version read from a properties file inside a platform
	// bundle, or an empty object "{}" when the bundle, entry, file URL or key is missing. An
	// IOException from FileLocator.toFileURL is not caught here and leaves the method, as its
	// throws clause allows.
	@GET
	@Path("version")
	public Response getVersion(@Context final HttpServletRequest request) throws IOException {
		JSONObject version = new JSONObject();
		// Platform.getBundle returns null when no bundle of that symbolic name is installed, so
		// each lookup below is guarded and a miss leaves the JSON empty.
		Bundle bundle = Platform.getBundle("com.zenriza.ui.common.ext"); //$NON-NLS-1$
		if (bundle != null) {
			URL bundleUrl = bundle.getEntry("/analytics.version"); //$NON-NLS-1$
			if (bundleUrl != null) {
				// get the file version
				URL url = FileLocator.toFileURL(bundleUrl);
				// toFileURL resolves the bundle entry to a file-system URL so it can be opened as
				// a normal stream.
				if (url != null) {
					// The stream is closed by try-with-resources whether or not loading succeeds;
					// the catch covers both open and parse failures.
					try (InputStream inputStream = url.openStream()) {
						if (inputStream != null) {
							Properties prop = new Properties();
							prop.load(inputStream);
							// Only a present key is copied, so a file without it yields {} rather
							// than a null value under "version".
							if (prop.containsKey("analytics-version")) { //$NON-NLS-1$
								version.put("version", prop.getProperty("analytics-version")); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					} catch (Exception e) {
						// the version is left out when the file cannot be read
					}
				}
			}
		}

		// The JSON is serialised to text here, so the body is the string form, for example
		// {"version":"x"} or {} on any miss.
		return Response.ok(version.toString()).build();
	}


	/*****************************
	 * GET : Query the repository
	 ******************************/

	@GET
	@Path("project/{project_name}/package/{package_name}/environment/{env_name}/active_version/delivery/{delivery_name}/exist")
	@Produces(MediaType.APPLICATION_XML)
	public Response isDeliveryExist(@PathParam("project_name") String projectName,
			@PathParam("env_name") String envName,
			@PathParam("package_name") String packageName,
			@PathParam("delivery_name") String deliveryName,
			@Context HttpServletRequest request) {
		// Starts as null so the finally block can tell whether getEntityManager succeeded; if
		// creating the manager throws, there is nothing to close.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			// The message constant is logged as is, with no request values added.
			logDebug(Messages.RepositoryRestResource_12);
			
			// The two "default" arguments match the fixed segments in the class-level path; the
			// controller resolves the delivery inside the active version of the given project,
			// environment and package.
			Source src = controller.getSource(mgr, "default", "default", projectName, envName, packageName, deliveryName);
			// Existence is answered by status alone: 200 with no body when a Source is found,
			// otherwise 404 with the DELIVERY_NOT_FOUND type and message as JSON.
			if (src != null) {
				return Response.ok().build();
			} else {
				return Response.status(404).entity(new RestApiJsonResponse(RestApiException.DELIVERY_NOT_FOUND.getType(), RestApiException.DELIVERY_NOT_FOUND.getMessage()).toJsonResponse()).build();
			}
		} catch (RestApiException e) {
			// Keeps 404 from the controller and attaches the exception details through addError.
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	// Any status other than 404 is sent as 200 with the JSON error body and an
	        	// explicit JSON media type, overriding the XML declared in Produces; clients must
	        	// read the body to see the failure.
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			// Runs on every exit path, including the early returns inside try and catch, so the
			// manager is never left open.
			if (mgr != null) {
				mgr.close();
			}
		}
	}
	
	// Same check as the active-version overload, but the delivery is looked up in the version
	// named in the path; JAX-RS tells the two apart by their path templates.
	@GET
	@Path("project/{project_name}/package/{package_name}/environment/{env_name}/version/{version_name}/delivery/{delivery_name}/exist")
	@Produces(MediaType.APPLICATION_XML)
	public Response isDeliveryExist(@PathParam("project_name") String projectName,
			@PathParam("env_name") String envName,
			@PathParam("package_name") String packageName,
			@PathParam("version_name") String versionName,
			@PathParam("delivery_name") String deliveryName,
			@Context HttpServletRequest request) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_15);
			
			// This getSource overload takes the version name between the environment and the
			// package, so the argument order here differs from the path order.
			Source src = controller.getSource(mgr, "default", "default", projectName, envName, versionName, packageName, deliveryName);
			if (src != null) {
				return Response.ok().build();
			} else {
				return Response.status(404).entity(new RestApiJsonResponse(RestApiException.DELIVERY_NOT_FOUND.getType(), RestApiException.DELIVERY_NOT_FOUND.getMessage()).toJsonResponse()).build();
			}
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	// Fetches the stored delivery bytes for the active version and returns them gunzipped. The
	// stored bytes must be GZIP data: the GZIPInputStream constructor reads the header at once, so
	// non-GZIP data throws there and ends in the 404 below.
	@GET
	@Path("project/{project_name}/package/{package_name}/environment/{env_name}/active_version/delivery/{delivery_name}/content")
	@Produces(MediaType.APPLICATION_XML)
	public Response getActiveVersionDelivery(@PathParam("project_name") String projectName,
			@PathParam("env_name") String envName,
			@PathParam("package_name") String packageName,
			@PathParam("delivery_name") String deliveryName,
			@Context HttpServletRequest request) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_18);
			
			Source src = controller.getSource(mgr, "default", "default", projectName, envName, packageName, deliveryName);
			// Resources close in reverse order: the gzip stream, then the output buffer, then the
			// byte source. QueryUtils.getSourceDeliv is called inside this header, so failures
			// while fetching also go to the inner catch.
			try (ByteArrayInputStream delivInputStream = new ByteArrayInputStream(QueryUtils.getSourceDeliv(mgr, src.getResourceId()));
					ByteArrayOutputStream responseOutStream = new ByteArrayOutputStream();
					GZIPInputStream gzipInputStream = new GZIPInputStream(delivInputStream);){
				
				// A fixed 1 KB copy buffer; the whole result still ends up in memory in
				// responseOutStream.
				byte[] buffer = new byte[1024];
				int len;
				// read returns up to 1024 bytes per call and -1 at the end. For example, 2500
				// decompressed bytes need at least three reads, such as 1024, 1024 and 452, before
				// -1 ends the loop.
				while ((len = gzipInputStream.read(buffer)) != -1) {
					responseOutStream.write(buffer, 0, len);
				}
				
				// The body is the full decompressed byte array; there is no streaming to the
				// client.
				return Response.ok(responseOutStream.toByteArray()).build();
			} catch (Exception e) {
				// Any failure while fetching or decompressing is logged with its stack trace and
				// then reported to the client only as delivery not found.
				logger.warn("unexpected", e); //$NON-NLS-1$
				// The caller gets the same 404 body for a corrupt or unreadable delivery as for a
				// missing one.
				return Response.status(404).entity(new RestApiJsonResponse(RestApiException.DELIVERY_NOT_FOUND.getType(), RestApiException.DELIVERY_NOT_FOUND.getMessage()).toJsonResponse()).build();

			}
		} catch (RestApiException e) {
			// RestApiException from getSource is caught here, outside the inner try, so a
			// controller 404 keeps its own type and message instead of the generic one.
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}
	
	// Resolves the delivery in the version named in the path, then gunzips it with the same rules
	// as getActiveVersionDelivery.
	@GET
	@Path("project/{project_name}/package/{package_name}/environment/{env_name}/version/{version_name}/delivery/{delivery_name}/content")
	@Produces(MediaType.APPLICATION_XML)
	public Response getVersionDelivery(@PathParam("project_name") String projectName,
			@PathParam("env_name") String envName,
			@PathParam("package_name") String packageName,
			@PathParam("delivery_name") String deliveryName,
			@PathParam("version_name") String versionName,
			@Context HttpServletRequest request) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_38);
			
			// The signature lists deliveryName before versionName, but JAX-RS binds them by name,
			// and they are passed here in the order this getSource overload expects.
			Source src = controller.getSource(mgr, "default", "default", projectName, envName, versionName, packageName, deliveryName);
			try (ByteArrayInputStream delivInputStream = new ByteArrayInputStream(QueryUtils.getSourceDeliv(mgr, src.getResourceId()));
					ByteArrayOutputStream responseOutStream = new ByteArrayOutputStream();
					GZIPInputStream gzipInputStream = new GZIPInputStream(delivInputStream);){
				
				byte[] buffer = new byte[1024];
				int len;
				while ((len = gzipInputStream.read(buffer)) != -1) {
					responseOutStream.write(buffer, 0, len);
				}
				
				return Response.ok(responseOutStream.toByteArray()).build();
			} catch (Exception e) {
				logger.warn("unexpected", e); //$NON-NLS-1$
				return Response.status(404).entity(new RestApiJsonResponse(RestApiException.DELIVERY_NOT_FOUND.getType(), RestApiException.DELIVERY_NOT_FOUND.getMessage()).toJsonResponse()).build();

			}
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	// Resolves a build source by delivery id and returns the bytes DeliveryBuilderWrapper produces
	// from the stored delivery. A missing build source, or any failure while reading or building,
	// ends in the same DELIVERY_NOT_FOUND 404.
	@GET
	@Path("/delivery/{delivId}/content")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDeliveryContent(@PathParam("delivId") String delivId,
								 @Context HttpServletRequest request) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_58);
			
			// The id comes straight from the path; a null result skips the build block and falls
			// to the 404.
			BuildSource src = controller.getBuildSource(mgr, "default", "default", delivId);
			
			if (src != null) {
				// The wrapper gets the delivery id, the requesting user, the source resource name,
				// an empty string, and the build values and configuration names the controller
				// reads from the build.
				DeliveryBuilderWrapper builder = new DeliveryBuilderWrapper(src.getDeliveryId(), AuthenticationFilter.getUser(request), src.getSource().getResourceName(), "",
						RestRepositoryController.getBuildValues(src.getBuild()), RestRepositoryController.getConfNamesFromBuild(src.getBuild()));

				// The stored bytes are read once into memory; both streams close before the outer
				// catch clauses run.
				try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(QueryUtils.getSourceDeliv(mgr, src.getSource().getResourceId()));
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
					
					// The literal comes first, so a null compression value simply takes the raw
					// branch; only the exact value "GZIP" triggers decompression.
					if ("GZIP".equals(QueryUtils.getSourceDelivCompression(mgr, src.getSource().getResourceId()))) {
						try (GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);) {
							// The gzip stream is closed right after the build, inside the outer
							// try, so its close errors are handled by the same catches.
							builder.build(gzipInputStream, outputStream);
						}
					} else {
						// Any compression value other than "GZIP", null included, means the stored
						// bytes are passed to the builder as they are.
						builder.build(byteArrayInputStream, outputStream);
					}
					// Failures in this outer block, the gzip one included, are logged and fall through
					// to the 404 below.
					// FactoryConfigurationError is an Error, not an Exception, so it needs its own
					// catch and would escape catch (Exception) alone.
					return Response.ok(outputStream.toByteArray()).build();
				} catch (IOException e) {
					// After any of these warnings control leaves the try block and reaches the
					// shared 404 return, so the client sees no detail of the failure.
					logger.warn("unexpected", e); //$NON-NLS-1$
				} catch (FactoryConfigurationError e) {
					logger.warn("unexpected", e); //$NON-NLS-1$
				} catch (Exception e) {
					logger.warn("unexpected", e); //$NON-NLS-1$
				}
			}
			
			// reached when the build source is missing or the delivery could not be built
			return Response.status(404).entity(new RestApiJsonResponse(RestApiException.DELIVERY_NOT_FOUND.getType(), RestApiException.DELIVERY_NOT_FOUND.getMessage()).toJsonResponse()).build();
		} catch (RestApiException e) {
			// Only RestApiException from getBuildSource or the static controller helpers reaches
			// here; failures inside the build block never do.
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	// Returns the active version's resource name as plain text for the project, package and
	// environment in the path.
	@GET
	@Path("project/{project_name}/package/{package_name}/environment/{env_name}/active_version/name")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getActiveVersionName(@PathParam("project_name") String projectName,
			@PathParam("env_name") String envName,
			@PathParam("package_name") String packageName,
			@Context HttpServletRequest request) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_63);

			// This controller call takes a single "default", puts the names in project, package,
			// environment order, and takes the manager last, unlike most other calls in this
			// class.
			Version version = controller.getActiveVersion("default", projectName, packageName, envName, mgr);
			String versionName = version.getResourceName();
			
			// On success the body is the bare name string, with no JSON wrapping.
			return Response.ok(versionName).build();
	
		}catch (RestApiException e) {
			// A controller 404, for example when no active version is set, keeps its status; other
			// errors come back as 200 JSON.
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	/*****************************
	 * POST
	 ******************************/

	@POST
	@Path("project/{project_name}/package/{package_name}/version/{version_name}")
	public Response createVersion(@PathParam("project_name") String project_name,
			@PathParam("package_name") String package_name,
			@PathParam("version_name") String version_name,
			@Context HttpServletRequest request,
			@Context UriInfo uriInfo) {
		// Creates a version with the name in the path and answers 201 Created on success.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_65);
			
			// The user taken from the request by AuthenticationFilter is passed to each write
			// operation in this class.
			String user = AuthenticationFilter.getUser(request);
			// The controller method returns nothing here; a failure can only be signalled by
			// RestApiException.
			controller.createVersion(mgr, "default", "default", project_name, package_name, version_name, user);
			
			// send a created response
			UriBuilder builder = uriInfo.getAbsolutePathBuilder();
			// The Location header is the absolute request URI, so for this endpoint it names the
			// new version's own path.
			return Response.created(builder.build()).build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				// Write endpoints also keep 409 so callers can tell a conflict, such as a
				// duplicate name, from other errors.
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	// Codes other than 404 and 409 are sent as 200 with the JSON error body.
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	// Duplicates the active version under a new name when there is a single environment; the query
	// flag is passed on as a raw string, null when absent.
	@POST
	@Path("project/{project_name}/package/{package_name}/single_environment/active_version/duplicate/{duplicate_version_name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response duplicateActiveVersion(@PathParam("project_name") String project_name,
			@PathParam("package_name") String package_name,
			@PathParam("duplicate_version_name") String duplicate_version_name,
			@QueryParam("useAsNewSelectedVersion") String useAsNewSelectedVersion,
			@Context HttpServletRequest request,
			@Context UriInfo uriInfo) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_68);
			
			String user = AuthenticationFilter.getUser(request);
			// Passing null as the environment name is what selects the single-environment case in
			// this call; the environment overload further down passes the path value instead.
			boolean created = controller.duplicateActiveVersion(mgr, "default", "default", project_name, package_name, null, duplicate_version_name, useAsNewSelectedVersion, user);
			
			// The controller reports whether something new was created: true gives 201 with the
			// request URI as Location, false gives an empty 200.
			if (created) {
				// send a created response
				UriBuilder builder = uriInfo.getAbsolutePathBuilder();
				return Response.created(builder.build()).build();
			}
			else {
				// send OK 200 response
				return Response.ok().build();
			}
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	// Marks the named version as active for the given environment and returns an empty 200 on
	// success.
	@POST
	@Path("project/{project_name}/package/{package_name}/environment/{env_name}/version/{version_name}/active")
	@Produces(MediaType.APPLICATION_JSON)
	public Response setActiveVersion(@PathParam("project_name") String project_name,
			@PathParam("package_name") String package_name,
			@PathParam("env_name") String env_name,
			@PathParam("version_name") String version_name,
			@Context HttpServletRequest request,
			@Context UriInfo uriInfo) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_71);
			
			String user = AuthenticationFilter.getUser(request);
			// Argument order is project, package, environment, version, which differs from the
			// order of the segments in the path.
			controller.setActiveVersion(mgr, "default", "default", project_name, package_name, env_name, version_name, user);
			
			// No body on success; callers who need the result can read it back with
			// getActiveVersionName.
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}
	
	// Environment-scoped overload of duplicateActiveVersion; apart from passing env_name where the
	// other passes null, the flow and status mapping are the same.
	@POST
	@Path("project/{project_name}/package/{package_name}/environment/{env_name}/active_version/duplicate/{duplicate_version_name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response duplicateActiveVersion(@PathParam("project_name") String project_name,
			@PathParam("package_name") String package_name,
			@PathParam("env_name") String env_name,
			@PathParam("duplicate_version_name") String duplicate_version_name,
			@QueryParam("useAsNewSelectedVersion") String useAsNewSelectedVersion,
			@Context HttpServletRequest request,
			@Context UriInfo uriInfo) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_74);
			
			String user = AuthenticationFilter.getUser(request);
			// The created flag works as in the single-environment overload: true answers 201,
			// false an empty 200.
			boolean created = controller.duplicateActiveVersion(mgr, "default", "default", project_name, package_name, env_name, duplicate_version_name, useAsNewSelectedVersion, user);
			
			if (created) {
				// send a created response
				UriBuilder builder = uriInfo.getAbsolutePathBuilder();
				return Response.created(builder.build()).build();
			}
			else {
				// send OK 200 response
				return Response.ok().build();
			}
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	// Duplicates the named version. The duplicateEnvironmentSelection query value is passed as a
	// raw string, null when absent.
	@POST
	@Path("project/{project_name}/package/{package_name}/version/{version_name}/duplicate/{duplicate_version_name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response duplicateVersion(@PathParam("project_name") String project_name,
			@PathParam("package_name") String package_name,
			@PathParam("version_name") String version_name,
			@PathParam("duplicate_version_name") String duplicate_version_name,
			@QueryParam("duplicateEnvironmentSelection") String duplicateEnvironmentSelection,
			@Context HttpServletRequest request,
			@Context UriInfo uriInfo) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_77);
			
			String user = AuthenticationFilter.getUser(request);
			// The source version name and the new name are both passed; whether anything was
			// created decides between 201 and 200 below.
			boolean created = controller.duplicateVersion(mgr, "default", "default", project_name, package_name, version_name, duplicate_version_name, duplicateEnvironmentSelection, user);
			
			if (created) {
				// send a created response
				UriBuilder builder = uriInfo.getAbsolutePathBuilder();
				return Response.created(builder.build()).build();
			}
			else {
				// send OK 200 response
				return Response.ok().build();
			}
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}
	
	// Creates a package; an existing one yields created == false and a plain 200 rather than an
	// error, assuming the controller reports it that way.
	@POST
	@Path("project/{project_name}/package/{package_name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response createPackage(@PathParam("project_name") String project_name,
							@PathParam("package_name") String package_name,
							@Context HttpServletRequest request,
							@Context UriInfo uriInfo) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_80);
			
			String user = AuthenticationFilter.getUser(request);
			// The false argument is passed as is; the controller's boolean result is the only
			// thing that decides the status.
			boolean created = controller.createBuilder(mgr, "default", "default", project_name, package_name, false, user);
			
			if (created) {
				// send a created response
				UriBuilder builder = uriInfo.getAbsolutePathBuilder();
				// Location again echoes the request URI, which here is the package path.
				return Response.created(builder.build()).build();
			}
			else {
				// send OK 200 response
				return Response.ok().build();
			}
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	/*****************************
	 * PUT
	 ******************************/

	@PUT
	@Path("project/{project_name}/package/{package_name}/version/{version_name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateVersion(@PathParam("repository_name") String repositoryName,
						   @PathParam("project_name") String project_name,
						   @PathParam("package_name") String package_name,
						   @PathParam("version_name") String version_name,
						   @FormDataParam("fileUpload") InputStream fileInputStream,
						   @FormDataParam("fileUpload") FormDataContentDisposition fileDetail,
						   @Context HttpServletRequest request,
						   @Context UriInfo uriInfo) {
		// Imports an uploaded package file into the named version through a multipart field called
		// fileUpload. It answers 201 or 200 from the controller's created flag; only 404 among the
		// error codes is kept as is.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_83);
			
			
			String user = AuthenticationFilter.getUser(request);
			// Without the field's content disposition there is no file name, so the upload is
			// rejected before anything is written; the thrown exception goes through the same
			// catch as controller errors.
			if (fileDetail == null) {
				throw RestApiException.PACKAGE_IMPORT_ERROR;
			}
			// The upload stream is written to a temporary file named after the client's file name,
			// because the controller import works on a file path, not a stream.
			File importFile = UploadUtils.createTempPackageFile(fileInputStream, fileDetail.getFileName());
			boolean created;
			try {
				// The false argument is what separates this import from patchVersion, which passes
				// true; created is assigned inside try so the finally can still remove the file.
				created = controller.importPackage(mgr, "default", "default", project_name, package_name, version_name, importFile.getAbsolutePath(), false, user);
			} finally {
				// The temp file is removed once the import call ends, also when it fails.
				UploadUtils.deleteTempFile(importFile);
			}
			
			// created is assigned only when importPackage returns normally; if it throws, this
			// code is skipped and the catch answers.
			if (created) {
				// send a created response
				UriBuilder builder = uriInfo.getAbsolutePathBuilder();
				return Response.created(builder.build()).build();
			}
			else {
				// send OK 200 response
				return Response.ok().build();
			}
		} catch (RestApiException e) {
			// No 409 branch here, so a conflict reported by the import comes back as 200 with the
			// error body.
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	/*****************************
	 * PATCH
	 ******************************/

	@PATCH
	@Path("project/{project_name}/package/{package_name}/version/{version_name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response patchVersion(@PathParam("project_name") String project_name,
			@PathParam("package_name") String package_name,
			@PathParam("version_name") String version_name,
			@FormDataParam("fileUpload") InputStream fileInputStream,
			@FormDataParam("fileUpload") FormDataContentDisposition fileDetail,
			@Context HttpServletRequest request,
			@Context UriInfo uriInfo) {
		// Same upload flow as updateVersion, but the import flag is true.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			// The debug message differs from updateVersion, so the two flows can be told apart in
			// the logs.
			logDebug(Messages.RepositoryRestResource_85);
			
			String user = AuthenticationFilter.getUser(request);
			if (fileDetail == null) {
				throw RestApiException.PACKAGE_IMPORT_ERROR;
			}
			File importFile = UploadUtils.createTempPackageFile(fileInputStream, fileDetail.getFileName());
			try {
				// The controller's boolean result is ignored here; a successful patch always
				// answers 200, never 201.
				controller.importPackage(mgr, "default", "default", project_name, package_name, version_name, importFile.getAbsolutePath(), true, user);
			} finally {
				UploadUtils.deleteTempFile(importFile);
			}
			
			// send ok
			return Response.ok().build();
		} catch (RestApiException e) {
			// As in updateVersion, only 404 is kept and any other controller status becomes 200
			// with the JSON error.
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	/*****************************
	 * Build
	 ******************************/
	@POST
	@Path("project/{project_name}/package/{package_name}/active_version/environment/{env_name}/build")
	@Produces(MediaType.APPLICATION_JSON)
	public Response buildActiveVersion(@PathParam("project_name") String projectName,
				@PathParam("package_name") String packageName,
				@PathParam("env_name") String envName,
				@Context HttpServletRequest request) {
		// Starts a build of the active version for one environment and answers an empty 200 when
		// the controller returns normally.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_88);			
		
			String user = AuthenticationFilter.getUser(request);
			// The environment name from the path goes straight to the controller; the
			// single-environment endpoint below passes null in this position instead.
			controller.buildActiveVersion(mgr, "default", "default", projectName, packageName, envName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 424) {
				// Build endpoints keep 424 as well, so clients can tell a failed dependency from a
				// missing resource.
				return Response.status(424).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	// Builds a named version for an environment. It declares multipart input but reads no form
	// fields, so only the path values and the requesting user reach the controller.
	@POST
	@Path("project/{project_name}/package/{package_name}/version/{version_name}/environment/{env_name}/build")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response build(@PathParam("project_name") String projectName,
				@PathParam("package_name") String packageName,
				@PathParam("version_name") String versionName,
				@PathParam("env_name") String envName,
				@Context HttpServletRequest request) {
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_91);			
				
			String user = AuthenticationFilter.getUser(request);
			// The trailing true is passed unchanged to the controller; the other build endpoints
			// call buildActiveVersion, which has no such argument.
			controller.build(mgr, "default", "default", projectName, packageName, versionName, envName, user, true);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 424) {
				return Response.status(424).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}
	
	/*****************************
	 * Build on Single Environment
	 ******************************/
	
	@POST
	@Path("project/{project_name}/package/{package_name}/active_version/single_environment/build")
	@Produces(MediaType.APPLICATION_JSON)
	public Response buildActiveVersionOnSingleEnvironment(@PathParam("project_name") String projectName,
				@PathParam("package_name") String packageName,
				@Context HttpServletRequest request) {
		// Same controller call as buildActiveVersion but with no environment in the path, which is
		// why it keeps 409 in addition to 404 and 424.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_94);			
		
			String user = AuthenticationFilter.getUser(request);
			// null takes the environment's place in the argument list, just as the
			// single-environment duplicate and deploy endpoints do.
			controller.buildActiveVersion(mgr, "default", "default", projectName, packageName, null, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 424) {
				return Response.status(424).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				// The order of these checks does not matter, because each compares against a
				// single distinct code.
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	/*****************************
	 * Deploy Active Version on Single Environment
	 ******************************/
	@POST
	@Path("project/{project_name}/package/{package_name}/active_version/single_environment/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response  deployActiveVersionOnSingleEnvPost(@PathParam("project_name") String projectName,
							@PathParam("package_name") String packageName,							
							@Context HttpServletRequest request) {
		// Deploys the active version when there is a single environment; the PUT and PATCH
		// endpoints on the same path make the identical controller call.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_97);			
		
			String user = AuthenticationFilter.getUser(request);
			// The single-environment deploy has its own controller method, unlike the
			// named-version deploys, which pass null to deploy.
			controller.deployActiveVersionOnSingleEnv(mgr, "default", "default", projectName, packageName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	@POST
	@Path("project/{project_name}/package/{package_name}/active_version/environment/{env_name}/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response  deployActiveVersionPost(@PathParam("project_name") String projectName,
							@PathParam("package_name") String packageName,
							@PathParam("env_name") String envName,
							@Context HttpServletRequest request) {
		// Deploys the active version to the environment in the path. Only 404 is kept, so a 409
		// from the controller comes back as 200 with the error body.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_100);			
				
			String user = AuthenticationFilter.getUser(request);
			// The POST, PUT and PATCH handlers for this path pass the same arguments to
			// deployActiveVersion and differ only in the debug message.
			controller.deployActiveVersion(mgr, "default", "default", projectName, packageName, envName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	// Unlike the single-environment deploys, this group has no 409 branch.
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	
	@PUT
	@Path("project/{project_name}/package/{package_name}/active_version/environment/{env_name}/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployActiveVersionPut(@PathParam("project_name") String projectName,
			@PathParam("package_name") String packageName,
			@PathParam("env_name") String envName,
			@Context HttpServletRequest request) {
		// PUT variant of deployActiveVersionPost, with the same call, result and status mapping,
		// so clients may use either method.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_103);			
		
			String user = AuthenticationFilter.getUser(request);
			controller.deployActiveVersion(mgr, "default", "default", projectName, packageName, envName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	@PATCH
	@Path("project/{project_name}/package/{package_name}/active_version/environment/{env_name}/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployActiveVersionPatch(@PathParam("project_name") String projectName,
			@PathParam("package_name") String packageName,
			@PathParam("env_name") String envName,
			@Context HttpServletRequest request) {
		// PATCH variant of the same active-version deploy; its behaviour matches the POST and PUT
		// handlers for this path.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_106);			
		
			String user = AuthenticationFilter.getUser(request);
			controller.deployActiveVersion(mgr, "default", "default", projectName, packageName, envName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	
	@PUT
	@Path("project/{project_name}/package/{package_name}/active_version/single_environment/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployActiveVersionOnSingleEnvPut(@PathParam("project_name") String projectName,
			@PathParam("package_name") String packageName,			
			@Context HttpServletRequest request) {
		// PUT twin of deployActiveVersionOnSingleEnvPost, with the same controller call and the
		// same 404 and 409 handling.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_109);			
		
			String user = AuthenticationFilter.getUser(request);
			controller.deployActiveVersionOnSingleEnv(mgr, "default", "default", projectName, packageName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	@PATCH
	@Path("project/{project_name}/package/{package_name}/active_version/single_environment/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployActiveVersionOnSingleEnvPatch(@PathParam("project_name") String projectName,
			@PathParam("package_name") String packageName,
			@PathParam("env_name") String envName,
			@Context HttpServletRequest request) {
		// PATCH twin of the single-environment active deploy; only the project and package names
		// and the user reach the controller.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_112);			
		
			String user = AuthenticationFilter.getUser(request);
			controller.deployActiveVersionOnSingleEnv(mgr, "default", "default", projectName, packageName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}


	/*****************************
	 * Deploy
	 ******************************/

	@POST
	@Path("project/{project_name}/package/{package_name}/version/{version_name}/environment/{env_name}/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response  deployPost(@PathParam("project_name") String projectName,
							@PathParam("package_name") String packageName,
							@PathParam("version_name") String versionName,
							@PathParam("env_name") String envName,
							@Context HttpServletRequest request) {
		// Deploys a named version to the environment in the path and answers an empty 200 when the
		// controller returns normally.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_115);			
			
			String user = AuthenticationFilter.getUser(request);
			// The eight-argument deploy is shared by every named-version deploy endpoint;
			// environment-scoped ones pass the path value here.
			controller.deploy(mgr, "default", "default", projectName, packageName, versionName, envName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	@POST
	@Path("project/{project_name}/package/{package_name}/version/{version_name}/single_environment/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployPost(@PathParam("project_name") String projectName,
							@PathParam("package_name") String packageName,
							@PathParam("version_name") String versionName,
							@Context HttpServletRequest request) {
		// Overload for the single-environment path with no environment segment; it also keeps 409,
		// which the environment-scoped deploys do not.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_118);			
		
			String user = AuthenticationFilter.getUser(request);
			// null in the environment position selects the single-environment deploy inside the
			// same controller method.
			controller.deploy(mgr, "default", "default", projectName, packageName, versionName, null, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}
	@PATCH
	@Path("project/{project_name}/package/{package_name}/version/{version_name}/environment/{env_name}/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployPatch(@PathParam("project_name") String projectName,
			@PathParam("package_name") String packageName,
			@PathParam("version_name") String versionName,
			@PathParam("env_name") String envName,
			@Context HttpServletRequest request) {
		// PATCH twin of the environment-scoped deployPost; it differs only in the debug message.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_121);			
		
			String user = AuthenticationFilter.getUser(request);
			controller.deploy(mgr, "default", "default", projectName, packageName, versionName, envName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	@PATCH
	@Path("project/{project_name}/package/{package_name}/version/{version_name}/single_environment/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployPatch(@PathParam("project_name") String projectName,
			@PathParam("package_name") String packageName,
			@PathParam("version_name") String versionName,			
			@Context HttpServletRequest request) {
		// PATCH twin of the single-environment deployPost, passing null for the environment and
		// keeping 404 and 409.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_124);			
		
			String user = AuthenticationFilter.getUser(request);
			controller.deploy(mgr, "default", "default", projectName, packageName, versionName, null, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	
	@PUT
	@Path("project/{project_name}/package/{package_name}/version/{version_name}/environment/{env_name}/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployPut(@PathParam("project_name") String projectName,
			@PathParam("package_name") String packageName,
			@PathParam("version_name") String versionName,
			@PathParam("env_name") String envName,
			@Context HttpServletRequest request) {
		// PUT twin of the environment-scoped deploy; the same call and 404-only mapping apply.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_127);			
		
			String user = AuthenticationFilter.getUser(request);
			controller.deploy(mgr, "default", "default", projectName, packageName, versionName, envName, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

	@PUT
	@Path("project/{project_name}/package/{package_name}/version/{version_name}/single_environment/deploy")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response deployPut(@PathParam("project_name") String projectName,
			@PathParam("package_name") String packageName,
			@PathParam("version_name") String versionName,			
			@Context HttpServletRequest request) {
		// PUT twin of the single-environment deploy; like every handler in this class it closes
		// its EntityManager in finally after the response is built.
		EntityManager mgr = null;
		try {
			mgr = getEntityManager();
			logDebug(Messages.RepositoryRestResource_130);			
		
			String user = AuthenticationFilter.getUser(request);
			controller.deploy(mgr, "default", "default", projectName, packageName, versionName, null, user);
			
			return Response.ok().build();
		} catch (RestApiException e) {
			if (e.getReturnStatusCode() == 404) {
				return Response.status(404).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else if (e.getReturnStatusCode() == 409) {
				return Response.status(409).entity(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse()).build();
			}
			else {
	        	return Response.ok(new RestApiJsonResponse(e.getType(), e.getMessage()).addError(e).toJsonResponse(), MediaType.APPLICATION_JSON).build();
			}
		} finally {
			if (mgr != null) {
				mgr.close();
			}
		}
	}

}
