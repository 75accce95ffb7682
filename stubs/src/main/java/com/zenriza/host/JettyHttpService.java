/*
 * Stand-in for the host's HTTP service: the HttpService of org.eclipse.rap.service.http on
 * Jetty, one view per bundle (the Launcher registers it as a ServiceFactory). Sign-in is the
 * container's: BASIC authentication on /services/api/* with the users and roles of
 * stubs/realm.properties.
 */
package com.zenriza.host;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Dictionary;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.rap.service.http.HttpContext;
import org.eclipse.rap.service.http.HttpService;
import org.eclipse.rap.service.http.NamespaceException;
import org.osgi.framework.Bundle;

public class JettyHttpService implements HttpService {

  public static final String CONTEXT_PATH = "/drarara-xdi-analytics";

  private final ServletContextHandler context;
  private final Set<String> aliases;
  private final Bundle bundle;

  JettyHttpService(ServletContextHandler context, Set<String> aliases, Bundle bundle) {
    this.context = context;
    this.aliases = aliases;
    this.bundle = bundle;
  }

  /** The servlet context of the web application, with its sign-in, on a new server. */
  static ServletContextHandler createContext(Server server, Path realm) {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
    context.setContextPath(CONTEXT_PATH);
    context.getMimeTypes().addMimeMapping("yaml", "application/yaml");
    ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
    security.setAuthenticator(new BasicAuthenticator());
    security.setLoginService(new HashLoginService("repository", ResourceFactory.of(server).newResource(realm)));
    ConstraintMapping api = new ConstraintMapping();
    api.setPathSpec("/services/api/*");
    api.setConstraint(Constraint.ANY_USER);
    security.addConstraintMapping(api);
    server.setHandler(context);
    return context;
  }

  @Override
  public void registerServlet(String alias, Servlet servlet, Dictionary<?, ?> initparams, HttpContext httpContext)
      throws NamespaceException {
    // Ignores initparams and httpContext, unlike the OSGi Http Service, which hands initparams to
    // the servlet through its ServletConfig and calls the context's handleSecurity before each
    // request.
    register(alias, servlet);
  }

  @Override
  public void registerResources(String alias, String name, HttpContext httpContext) throws NamespaceException {
    // Reads the bundle's entries directly and ignores httpContext, unlike the OSGi Http Service,
    // which maps resource names through HttpContext.getResource and calls handleSecurity first.
    register(alias, new BundleEntries(bundle, name));
  }

  private void register(String alias, Servlet servlet) throws NamespaceException {
    synchronized (aliases) {
      if (!aliases.add(alias)) {
        throw new NamespaceException("Already registered: " + alias);
      }
    }
    context.addServlet(new ServletHolder(servlet), alias + "/*");
  }

  /** Serves the entries of a bundle under a name; a folder answers with its index.html. */
  private static class BundleEntries extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient Bundle bundle;
    private final String name;

    BundleEntries(Bundle bundle, String name) {
      this.bundle = bundle;
      this.name = name;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String path = name + Objects.toString(request.getPathInfo(), "");
      if (bundle.getEntryPaths(path) != null) {
        if (!path.endsWith("/")) {
          response.sendRedirect(request.getRequestURI() + "/");
          return;
        }
        path += "index.html";
      }
      URL entry = bundle.getEntry(path);
      if (entry == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      response.setContentType(getServletContext().getMimeType(path));
      try (InputStream in = entry.openStream()) {
        in.transferTo(response.getOutputStream());
      }
    }
  }
}
