/*
 * Exposes the second repository REST API under /api/2 to callers in the two admin roles, covering
 * package and version management, package file import, builds, deploys and polling of environment
 * deliveries. Each handler opens its own EntityManager in try-with-resources, gets the caller from
 * the request through AuthenticationFilter, and hands the work to a RestRepositoryController,
 * mostly passing "default" for the two leading scope arguments. Names are checked against a regex
 * before the controller runs; a mismatch gives 422 with a JSON error body. Uploads go through a
 * temporary file that is deleted once the controller returns or throws.
 */
package com.zenriza.repository.rest;

import com.torrimex.app.repository.jpa.repo.BuildSource;
import com.torrimex.app.repository.jpa.repo.Version;
import com.torrimex.app.repository.repo.util.RestApiException;
import com.torrimex.app.repository.repo.util.RestRepositoryController;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.servers.Server;
import io.swagger.v3.oas.annotations.servers.ServerVariable;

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

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rest Service - version 2 
*/
@OpenAPIDefinition(
	    info = @Info(
	                  title = "Analytics swagger", 
	                  description = "Analytics swagger", 
	                  version = "2"
	                  ),
	    servers = @Server(
	                    url = "/{context}/services",
	                    variables = @ServerVariable(
	                        name = "context",
	                        description = "context",
	                        defaultValue = "drarara-xdi-analytics"
                            )
	                    )
		)
@Path("/api/2")
@RolesAllowed({"analyticsAdmin", "analyticsRepositoryAdmin"})
public class RepositoryRestResource2 {

    // Built in the constructor. Handlers pass their own EntityManager into every call, so no
    // persistence state is kept here between calls.
    private RestRepositoryController controller;

    private final Logger logger = LogManager.getLogger(getClass());

    
    public RepositoryRestResource2() {
        this.controller = new RestRepositoryController();
    }
    public RestRepositoryController getController() {
        return this.controller;
    }
    

    private void logDebug(String debugMessage) {
        logger.debug(debugMessage);
    }

    // Returns a new EntityManager from the datasource activator on each call. Every handler here
    // wraps it in try-with-resources, so it is closed when the request ends, also when an
    // exception escapes.
    public EntityManager getEntityManager() {
        return com.zenriza.analytics.datasource.Activator.getDefault().createEntityManager();
    }

    // Delegates to AuthenticationFilter; the name returned is passed to the controller as the
    // acting user on the calls that change data.
    public String getUser(HttpServletRequest request) {
        return AuthenticationFilter.getUser(request);
    }

    // Supports cheap polling: the client sends the checksum it last received and gets 304 if the
    // environment's build sources still hash to that value. Otherwise it gets 200 with the new
    // checksum, hasChanged and the full delivery list.
    @GET
    @Path("/environment/{env_name}/deliveries")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Return Version Delivery list", operationId = "getDeliveries")
    public Response getDeliveries(@PathParam("env_name") String env_name, @QueryParam("checksum") int checksum
    		, @QueryParam("isWebService") Boolean isWebService, @Context HttpServletRequest httpServletRequest) {
        try (EntityManager entityManager = getEntityManager()) {
            logDebug(Messages.RepositoryRestResource2_9);
             // isWebService is forwarded as received and is null when the query parameter is
             // omitted.
             List<BuildSource>  buildSrc = controller.getEnvBuild(entityManager, "default", "default", env_name, isWebService);
            JSONObject header = new JSONObject();
            Comparator<BuildSource> comparator = new Comparator<>() {
            	public int compare(BuildSource o1, BuildSource o2) {
            		return o1.getChecksum().compareTo(o2.getChecksum());
            	}
			};
            // Sorting by each source's checksum makes the hash below independent of the order in
            // which the controller returned the rows, so an unchanged set gives the same value on
            // every poll.
            buildSrc.sort(comparator);
            // deepHashCode combines element hash codes in list order, and an empty list hashes to
            // 1. Because checksum is a primitive int, an omitted query parameter arrives as 0, so
            // a first call reports a change unless the computed hash happens to be 0.
            int newChecksum = Arrays.deepHashCode(buildSrc.toArray());
            boolean hasChanged = newChecksum!=checksum;
            header.put("checksum",newChecksum);
            header.put("hasChanged",hasChanged);
            if( hasChanged ) {
	            JSONArray ja = new JSONArray();
	            for( BuildSource it : buildSrc) {
	            	JSONObject deliv = new JSONObject();
	            	// A JSONException is only logged, and the possibly partly filled object is
	            	// still appended, so one bad entry does not fail the whole list.
	            	try {
						deliv.put("name", it.getSource().getResourceName());
						deliv.put("id", it.getDeliveryId());
						// The project is reached through the builder of the build's version, and
						// the package name is that builder's own resource name.
						deliv.put("project", it.getBuild().getVersion().getBuilder().getProject().getResourceName());
						deliv.put("package", it.getBuild().getVersion().getBuilder().getResourceName()); 
	            	} catch (JSONException e) {
						logger.warn("unexpected",e);
					}
	            	ja.put(deliv);
	            }
	            header.put("deliveries", ja);	            
	            // The body is the header object itself, which now also holds the deliveries array.
	            return Response.ok(header.toString()).build();
            }
            else {
                // 304 carries no body, so the client keeps its cached list and checksum.
                return Response.notModified().build();
            }
        }
    }

    @POST
    @Path("project/{project_name}/package/{package_name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create Package", operationId = "createPackage")
    public Response createPackage(@PathParam("project_name") String project_name,
                                  @PathParam("package_name") String package_name,
    		                      @QueryParam("deployAsWebservice") Boolean deployAsWebservice,
                                  @Context HttpServletRequest httpServletRequest, @Context UriInfo uriInfo) {
        try (EntityManager entityManager = getEntityManager()) {
            logDebug(Messages.RepositoryRestResource2_19);

            String user = getUser(httpServletRequest);
            
            // Accepts zero or more letters, digits, underscores and spaces; any other character
            // gives 422 before the controller is called.
            if (!package_name.matches("[A-Za-z0-9\\_ ]*")) { //$NON-NLS-1$
                return Response.status(422)
                        .entity(new RestApiJsonResponse(RestApiException.INVALID_PACKAGE_NAME.getType() ,RestApiException.INVALID_PACKAGE_NAME.getMessage())
                                .addError(RestApiException.INVALID_PACKAGE_NAME).toJsonResponse())
                        .build();
            }
            // deployAsWebservice is forwarded as received and may be null. The controller reports
            // whether it created a new package, and that choice picks the status below.
            final boolean isNewPackage = controller.createBuilder(entityManager, "default", "default",  project_name, package_name, deployAsWebservice, user);
            

            if (isNewPackage) {
                // Location is the request's own absolute URI, for example
                // .../api/2/project/P/package/Q, so the 201 points at the package just created; an
                // existing package gets a plain 200.
                UriBuilder builder = uriInfo.getAbsolutePathBuilder();
                return Response.created(builder.build()).build();
            } else {
                return Response.ok().build();
            }
        }

    }

    
   @POST
   @Path("project/{project_name}/package/{package_name}/environment/{env_name}/version/{version_name}/working")
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(summary = "Set version to working by name", operationId = "setWorkingVersion")
   public Response setWorkingVersion(@PathParam("project_name") String project_name,
                                     @PathParam("package_name") String package_name,
									 @PathParam("env_name") String env_name, 
                                     @PathParam("version_name") String version_name, @Context HttpServletRequest httpServletRequest, @Context UriInfo uriInfo) {
       // A failure in setActiveVersion propagates as an exception after the EntityManager is
       // closed; a normal return always gives 200 with no body.
       try (EntityManager entityManager = getEntityManager()) {
           logDebug(Messages.RepositoryRestResource2_23);

           String user = getUser(httpServletRequest);
           
           controller.setActiveVersion(entityManager, "default", "default",  project_name, package_name, env_name, version_name, user);
           return Response.ok().build();
       }
   }

 
    
   @POST
   @Path("project/{project_name}/package/{package_name}/version/{version_name}/duplicate/{duplicate_version_name}")
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(summary = "Duplicate version", operationId = "duplicateVersion")
   public Response duplicateVersion(@PathParam("project_name") String project_name, @PathParam("package_name") String package_name, @PathParam("version_name") String version_name, @PathParam("duplicate_version_name") String duplicate_version_name, @Context HttpServletRequest httpServletRequest, @Context UriInfo uriInfo) {
       try (EntityManager entityManager = getEntityManager()) {
           logDebug(Messages.RepositoryRestResource2_1);

           String user = getUser(httpServletRequest);
           
           // The name of the copy is matched against the pattern. Dots are allowed here, spaces
           // are not.
           if (!duplicate_version_name.matches("[A-Za-z0-9\\.\\_]*")) { //$NON-NLS-1$
               return Response.status(422)
                       .entity(new RestApiJsonResponse(RestApiException.INVALID_VERSION_NAME.getType() ,RestApiException.INVALID_VERSION_NAME.getMessage())
                               .addError(RestApiException.INVALID_VERSION_NAME).toJsonResponse())
                       .build();
           }
          
           // Passes the string "false" as a flag argument. isNewVersion chooses between 201, with
           // the request URI as Location, and 200.
           final boolean isNewVersion = controller.duplicateVersion(entityManager, "default", "default", project_name, package_name, version_name, duplicate_version_name, Boolean.FALSE.toString(), user);

           if (isNewVersion) {
               UriBuilder builder = uriInfo.getAbsolutePathBuilder();
               return Response.created(builder.build()).build();
           } else {
               return Response.ok().build();
           }
           
       }
   }

   
    
   // Declared to consume multipart but reads no form fields; all input comes from the path and the
   // deletePrevious query flag.
   @POST
   @Path("project/{project_name}/package/{package_name}/environment/{env_name}/version/{version_name}/build")
   @Produces(MediaType.APPLICATION_JSON)
   @Consumes(MediaType.MULTIPART_FORM_DATA)
   @Operation(summary = "Build Version", operationId = "buildVersion")
   public Response build(@PathParam("project_name") String project_name,
                                     @PathParam("package_name") String package_name, 
                                     @PathParam("version_name") String version_name,
                                   @PathParam("env_name") String env_name,
                                     @QueryParam("deletePrevious") Boolean deletePrevious,
                                   @Context HttpServletRequest httpServletRequest) {
       try (EntityManager entityManager = getEntityManager()) {
           logDebug(Messages.RepositoryRestResource2_30);

           String user = getUser(httpServletRequest);
           // An omitted deletePrevious arrives as null and is treated as false.
           if (deletePrevious == null) {
               deletePrevious = false;
           }
           
           // The controller takes the version name before the environment name, the reverse of
           // their order in the URL.
           controller.build(entityManager, "default", "default", project_name, package_name, version_name, env_name, user, deletePrevious);
           return Response.ok().build();
       }
   }
   
   

    
   // Like build, it accepts multipart but uses only path values, and it answers 200 once
   // controller.deploy returns.
   @POST
   @Path("project/{project_name}/package/{package_name}/environment/{env_name}/version/{version_name}/deploy")
   @Produces(MediaType.APPLICATION_JSON)
   @Consumes(MediaType.MULTIPART_FORM_DATA)
   @Operation(summary = "Deploy Version", operationId = "deployVersion")
   public Response deployPost(@PathParam("project_name") String project_name,
                                     @PathParam("package_name") String package_name, 
                                     @PathParam("version_name") String version_name,
                                   @PathParam("env_name") String env_name,
                                   @Context HttpServletRequest httpServletRequest) {
       try (EntityManager entityManager = getEntityManager()) {
           logDebug(Messages.RepositoryRestResource2_33);

           String user = getUser(httpServletRequest);
           
           controller.deploy(entityManager, "default", "default", project_name, package_name, version_name, env_name, user);
           return Response.ok().build();
       }
   }
   
    
    
   @POST
   @Path("project/{project_name}/package/{package_name}/version/{version_name}")
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(summary = "Create a new Version", operationId = "createVersion")
   public Response createVersion(@PathParam("project_name") String project_name,
                                  @PathParam("package_name") String package_name,
                                  @PathParam("version_name") String version_name,
                                  @Context HttpServletRequest httpServletRequest, @Context UriInfo uriInfo) {
       try (EntityManager entityManager = getEntityManager()) {
           logDebug(Messages.RepositoryRestResource2_36);

           String user = getUser(httpServletRequest);
           
           // Same rule as for duplicated names: letters, digits, dots and underscores, with no
           // spaces.
           if (!version_name.matches("[A-Za-z0-9\\.\\_]*")) { //$NON-NLS-1$
               return Response.status(422)
                       .entity(new RestApiJsonResponse(RestApiException.INVALID_VERSION_NAME.getType() ,RestApiException.INVALID_VERSION_NAME.getMessage())
                               .addError(RestApiException.INVALID_VERSION_NAME).toJsonResponse())
                       .build();
           }

           controller.createVersion(entityManager, "default", "default",  project_name, package_name, version_name, user);
           
           // Unlike createPackage, this always answers 201 once the controller returns, with the
           // request URI as Location.
           UriBuilder builder = uriInfo.getAbsolutePathBuilder();
           return Response.created(builder.build()).build();
       }

   }

   
   

   // Answers {"name": ...} with the resource name of the version the controller reports as active
   // for the package in that environment.
   @GET
   @Path("project/{project_name}/package/{package_name}/environment/{env_name}/working_version/name")
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(summary = "Return Working Version name", operationId = "getWorkingVersionName")
   public Response getWorkingVersionName(@PathParam("project_name") String projectName, @PathParam("env_name") String environmentName, @PathParam("package_name") String packageName, @Context HttpServletRequest httpServletRequest) {

       try (EntityManager entityManager = getEntityManager()) {


           getUser(httpServletRequest);


           logDebug(Messages.RepositoryRestResource2_40);


           // This controller method takes a single "default" scope argument and takes the
           // EntityManager last, unlike the write calls.
           Version v = controller.getActiveVersion("default", projectName, packageName, environmentName, entityManager);
           String vName = v.getResourceName();
           JSONObject json = new JSONObject();
           // Only a failure of put is caught and logged, in which case the response body is an
           // empty JSON object.
           try {
               json.put("name", vName); //$NON-NLS-1$
          
           } catch (Exception e) {
               logger.warn("unexpected",e);
           }

           return Response.ok(json.toString()).build();

       }
   }

    // Hands the uploaded package file to removeAllVersionSources and answers 201 when the
    // controller reports a new version, or 200 otherwise.
    @PUT
    @Path("project/{project_name}/package/{package_name}/version/{version_name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Remove all pck from Version and import a new one", operationId = "clearAndImportPck")
    public Response updateVersion(@PathParam("project_name") String project_name,
                                  @PathParam("package_name") String package_name,
                                  @PathParam("version_name") String version_name,
                                  @QueryParam("createVersion") Boolean createVersion,
                                  @FormDataParam("fileUpload") InputStream fileInputStream,
                                  @FormDataParam("fileUpload") FormDataContentDisposition fileDetail,
                                  @Context HttpServletRequest httpServletRequest, @Context UriInfo uriInfo) {
        try (EntityManager entityManager = getEntityManager()) {
            logDebug(Messages.RepositoryRestResource2_43);

            String user = getUser(httpServletRequest);
            // An omitted createVersion is treated as false, so the name check below is skipped and
            // true is passed as !createVersion.
            if (createVersion == null) {
                createVersion = false;
            }
            // The version name is validated only when createVersion is true; otherwise it reaches
            // the controller unchecked.
            if (createVersion) {
                if (!version_name.matches("[A-Za-z0-9\\.\\_]*")) { //$NON-NLS-1$
                    return Response.status(422)
                            .entity(new RestApiJsonResponse(RestApiException.INVALID_VERSION_NAME.getType() ,RestApiException.INVALID_VERSION_NAME.getMessage())
                                    .addError(RestApiException.INVALID_VERSION_NAME).toJsonResponse())
                            .build();
                }
            }
           
            // A request without a fileUpload part has no content disposition and is rejected with
            // PACKAGE_IMPORT_ERROR before any temporary file exists.
            if (fileDetail == null) {
                throw RestApiException.PACKAGE_IMPORT_ERROR;
            }
            // Copies the upload stream into a temporary file named after the client's file name,
            // because the controller is given a path rather than a stream.
            File importFile = UploadUtils.createTempPackageFile(fileInputStream, fileDetail.getFileName());

            // The flag argument is !createVersion. This call takes a single "default" argument,
            // unlike the other controller calls.
            boolean isNewVersion;
            try {
                isNewVersion = controller.removeAllVersionSources(entityManager, "default", project_name, package_name, version_name, importFile.getAbsolutePath(), !createVersion, user);
            } finally {
                // The temporary file is removed only after the controller has finished reading the
                // path, also when it failed.
                UploadUtils.deleteTempFile(importFile);
            }
            return isNewVersion ? Response.created(uriInfo.getAbsolutePathBuilder().build()).build() : Response.ok().build();
        }

    }

    // Unlike updateVersion, it calls importPackage with true as the flag, takes no createVersion
    // option, and always answers 200 on success.
    @PATCH
    @Path("project/{project_name}/package/{package_name}/version/{version_name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Import pck to a Version", operationId = "importPck", method="PATCH")
    public Response patchVersion(@PathParam("project_name") String project_name,
                                 @PathParam("package_name") String package_name,
                                 @PathParam("version_name") String version_name,
                                 @FormDataParam("fileUpload") InputStream fileInputStream,
                                 @FormDataParam("fileUpload") FormDataContentDisposition fileDetail,
                                 @Context HttpServletRequest httpServletRequest, @Context UriInfo uriInfo) {
        try (EntityManager entityManager = getEntityManager()) {
            logDebug(Messages.RepositoryRestResource2_47);

            String user = getUser(httpServletRequest);

            // Same guard as the PUT handler: a missing fileUpload part gives PACKAGE_IMPORT_ERROR
            // before anything is written to disk.
            if (fileDetail == null) {
                throw RestApiException.PACKAGE_IMPORT_ERROR;
            }
            File importFile = UploadUtils.createTempPackageFile(fileInputStream, fileDetail.getFileName());
            try {
                controller.importPackage(entityManager, "default", "default", project_name, package_name, version_name, importFile.getAbsolutePath(), true, user);
            } finally {
                // Runs in finally, so the temporary file does not outlive the request when the
                // import throws.
                UploadUtils.deleteTempFile(importFile);
            }

            return Response.ok().build();
        }
    }
}
