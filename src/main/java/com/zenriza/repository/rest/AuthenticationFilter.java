package com.zenriza.repository.rest;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Names the user of a REST call. Sign-in itself is done by the web container.
 */
public class AuthenticationFilter {

  private static final Logger logger = LogManager.getLogger(AuthenticationFilter.class);

  private AuthenticationFilter() {
  }

  /**
   * Returns "DEBUG_REST_USER" without reading the request only when torrimex.roles is exactly
   * "Admin". Otherwise the request must carry a user principal.
   */
  public static String getUser(HttpServletRequest request) {
    if ("Admin".equals(System.getProperty("torrimex.roles"))) {
      logger.debug(Messages.AuthenticationFilter_3);
      return "DEBUG_REST_USER";
    }

    String userName = request.getUserPrincipal().getName();
    logger.debug(Messages.AuthenticationFilter_4 + userName);
    return userName;
  }
}
