/*
 * Answers GET /api/info with a JSON object read from a properties file inside another bundle.
 * getVersion finds the bundle and resolves its analytics.version entry to a file URL. It then
 * loads that file as Properties and copies the analytics-version value into the key "version". If
 * any step finds nothing, the object stays empty and the reply is {} with status 200.
 */
package com.zenriza.repository.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

@Path("/api/")
public class InfoResource {

  private Logger logger = LogManager.getLogger(getClass());

  private void logDebug(String message) {
    logger.debug(message);
  }

  /**
   * Returns "DEBUG_REST_USER" without reading the request only when torrimex.roles is exactly
   * "Admin". Otherwise the request must carry a user principal.
   */
  private String getUser(HttpServletRequest request) {
    logDebug(Messages.InfoResource_0);

    if (System.getProperty("torrimex.roles") != null) {
      String roles = System.getProperty("torrimex.roles");
      if (roles.equals("Admin")) {
        logDebug(Messages.InfoResource_4);
        return "DEBUG_REST_USER";
      } // else let's go on and get the real user.
    }

    // default to the logged user
    String userName = request.getUserPrincipal().getName();
    logDebug(Messages.InfoResource_6 + userName);
    return userName;
  }

  @GET
  @Path("info")
  public Response getVersion(@Context HttpServletRequest request) throws IOException {

    JSONObject version = new JSONObject();

    Bundle bundle = Platform.getBundle("com.zenriza.ui.common.ext");

    if (bundle != null) {

      URL bundleUrl = bundle.getEntry("/analytics.version");
      if (bundleUrl != null) {
        // FileLocator.toFileURL can throw IOException, which is declared by the method rather than
        // caught here.
        URL url = FileLocator.toFileURL(bundleUrl);
        if (url != null) {
          try (InputStream inputStream = url.openStream()) {
            if (inputStream != null) {
              Properties prop = new Properties();
              prop.load(inputStream);
              if (prop.containsKey("analytics-version")) {
                version.put("version", prop.getProperty("analytics-version"));
              }
            }
          } catch (Exception ignored) {
          }
        }
      }
    }

    // For example, a file containing analytics-version=2.1 gives the body {"version":"2.1"}.
    return Response.ok(version.toString()).build();
  }

}
