/*
 * Stand-in for the RAP HTTP service API (org.eclipse.rap.service.http), which is not on Maven
 * Central: the members that the bundle calls. com.zenriza.host.JettyHttpService implements it.
 */
package org.eclipse.rap.service.http;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;

import java.util.Dictionary;

public interface HttpService {

  void registerServlet(String alias, Servlet servlet, Dictionary<?, ?> initparams, HttpContext context)
      throws ServletException, NamespaceException;

  void registerResources(String alias, String name, HttpContext context) throws NamespaceException;
}
