/*
 * Publishes a Jersey servlet and static Swagger/OpenAPI resources on an OSGi HttpService as soon
 * as one appears. start installs Jersey's RuntimeDelegate, then opens a ServiceTracker whose
 * addingService does the registrations for the first tracked service and stores its reference in
 * ref. removedService clears ref so a later service can take over, and stop drops the context and
 * closes the tracker.
 */
package com.zenriza.repository.rest;

import jakarta.servlet.ServletException;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.ext.RuntimeDelegate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.rap.service.http.HttpService;
import org.eclipse.rap.service.http.NamespaceException;
import org.glassfish.jersey.internal.RuntimeDelegateImpl;
import org.glassfish.jersey.servlet.ServletContainer;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

  private BundleContext context;
  private ServiceTracker<HttpService, HttpService> httpServiceTracker;
  /**
   * Reference of the HttpService that holds the registrations, or null while none does; it is read
   * and written only in the tracker callbacks.
   */
  private ServiceReference ref;
  private final Logger logger = LogManager.getLogger(getClass());
  /**
   * With the suffixes added below, this gives the aliases /services/openapi3.yaml and
   * /services/openapi3.json.
   */
  private static final String OPEN_API_FILENAME = "openapi3";

  BundleContext getContext() {
    return context;
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception {

    // register Jersey's RuntimeDelegate explicitly
    RuntimeDelegate.setInstance(new RuntimeDelegateImpl());

    context = bundleContext;
    // The tracker is built once per Activator, so a later start reopens the same tracker instead
    // of creating another.
    if (httpServiceTracker == null) {
      httpServiceTracker = new ServiceTracker<HttpService, HttpService>(context, HttpService.class, null) {
        @Override
        public HttpService addingService(ServiceReference<HttpService> reference) {
          HttpService result = super.addingService(reference);
          // Only one HttpService at a time gets the registrations; ref is cleared when that service
          // goes away, so the next one seen gets them again.
          if (ref == null) {
            ref = reference;
            if (result != null) {
              /*
               * Jersey is loaded when the servlet container is registered, so the JAX-RS
               * class loader is set as context class loader meanwhile.
               */
              ClassLoader tccl = Thread.currentThread().getContextClassLoader();
              try {

                Thread.currentThread().setContextClassLoader(Application.class.getClassLoader());

                // All registrations share one try block, so a ServletException or
                // NamespaceException here skips the resource registrations after it; the error is
                // only logged.
                result.registerServlet("/services", new ServletContainer(new DrararaRestApp()), null, null);
                // Serves the bundle's /swagger resources under the alias /swagger-ui/api/2.
                result.registerResources("/swagger-ui/api/2", "/swagger", null);
                result.registerResources("/services" + "/" + OPEN_API_FILENAME+".yaml", "/swagger" + "/" + OPEN_API_FILENAME+".yaml", null);
                result.registerResources("/services" + "/" + OPEN_API_FILENAME+".json", "/swagger" + "/" + OPEN_API_FILENAME+".json", null);

              } catch (ServletException e) {
                logger.warn("unexpected", e);
              } catch (NamespaceException e) {
                logger.warn("unexpected", e);
              } finally {
                // Restores the caller's context class loader even when a registration throws.
                Thread.currentThread().setContextClassLoader(tccl);
              }
            }
          }
          return result;
        }

        @Override
        public void removedService(ServiceReference<HttpService> reference, HttpService service) {
          if (reference.equals(ref)) {
            ref = null;
          }
          super.removedService(reference, service);
        }
      };
    }
    httpServiceTracker.open();
  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    this.context = null;
    // Closing the tracker calls removedService for each tracked service, which resets ref.
    httpServiceTracker.close();
  }
}
