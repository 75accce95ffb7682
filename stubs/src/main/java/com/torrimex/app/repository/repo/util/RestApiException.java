/*
 * Stand-in for the repository's REST error type (com.torrimex.app.repository.repo.util), which
 * is not published: an HTTP status, the "error" status word, a code and a message per error.
 */
package com.torrimex.app.repository.repo.util;

import java.util.ArrayList;
import java.util.List;

public class RestApiException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public static final RestApiException AUTH_FORBIDDEN = new RestApiException(403, "AUTH_FORBIDDEN", "Access forbidden");
  public static final RestApiException REST_NOT_ALLOWED = new RestApiException(405, "REST_NOT_ALLOWED", "Method not allowed");
  public static final RestApiException SERVER_ERROR = new RestApiException(500, "SERVER_ERROR", "Internal server error");
  public static final RestApiException DELIVERY_NOT_FOUND = new RestApiException(404, "DELIVERY_NOT_FOUND", "Delivery not found");
  public static final RestApiException INVALID_PACKAGE_NAME = new RestApiException(422, "INVALID_PACKAGE_NAME", "Invalid package name");
  public static final RestApiException INVALID_VERSION_NAME = new RestApiException(422, "INVALID_VERSION_NAME", "Invalid version name");
  public static final RestApiException PACKAGE_IMPORT_ERROR = new RestApiException(400, "PACKAGE_IMPORT_ERROR", "The package file cannot be imported");
  public static final RestApiException PROJECT_NOT_FOUND = new RestApiException(404, "PROJECT_NOT_FOUND", "Project not found");
  public static final RestApiException PACKAGE_NOT_FOUND = new RestApiException(404, "PACKAGE_NOT_FOUND", "Package not found");
  public static final RestApiException VERSION_NOT_FOUND = new RestApiException(404, "VERSION_NOT_FOUND", "Version not found");
  public static final RestApiException VERSION_ALREADY_EXISTS = new RestApiException(409, "VERSION_ALREADY_EXISTS", "Version already exists");
  public static final RestApiException ENVIRONMENT_NOT_FOUND = new RestApiException(404, "ENVIRONMENT_NOT_FOUND", "Environment not found");
  public static final RestApiException ACTIVE_VERSION_NOT_FOUND = new RestApiException(404, "ACTIVE_VERSION_NOT_FOUND", "No active version in this environment");
  public static final RestApiException SEVERAL_ENVIRONMENTS = new RestApiException(409, "SEVERAL_ENVIRONMENTS", "The package is active in several environments");
  public static final RestApiException EMPTY_VERSION = new RestApiException(424, "EMPTY_VERSION", "The version has no delivery to build");
  public static final RestApiException BUILD_NOT_FOUND = new RestApiException(404, "BUILD_NOT_FOUND", "No build of this version for this environment");

  private final int returnStatusCode;
  private final String code;
  private final List<RestApiException> subError = new ArrayList<>();

  private RestApiException(int returnStatusCode, String code, String message) {
    super(message, null, false, false);
    this.returnStatusCode = returnStatusCode;
    this.code = code;
  }

  public int getReturnStatusCode() {
    return returnStatusCode;
  }

  public String getType() {
    return "error";
  }

  public String getCode() {
    return code;
  }

  public List<RestApiException> getSubError() {
    return subError;
  }
}
