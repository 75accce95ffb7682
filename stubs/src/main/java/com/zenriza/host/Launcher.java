/*
 * Stand-in for the host program that loads this plug-in: it starts a real Equinox framework,
 * with an HTTP service on Jetty (JettyHttpService), installs the Eclipse and OSGi bundles of the
 * class path, the product bundle com.zenriza.ui.common.ext of stubs/ and this project's bundle,
 * and starts org.eclipse.core.runtime (for Platform.getBundle) and this project's bundle. Every
 * bundle loads its classes from the launcher's class path.
 */
package com.zenriza.host;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.rap.service.http.HttpService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

public final class Launcher {

  /** The class path's bundles that the framework installs: Eclipse, OSGi, DS and this project. */
  private static final Pattern BUNDLES =
      Pattern.compile("org\\.eclipse\\.(core|equinox)\\.|org\\.osgi\\.|org\\.apache\\.felix\\.scr|com\\.zenriza\\.");

  private static final Set<String> STARTED = Set.of("org.eclipse.core.runtime", "com.zenriza.repository.rest");

  private Launcher() {
  }

  public static void main(String[] args) throws Exception {
    int port = Integer.getInteger("http.port", 8080);
    start(port);
    System.out.println("Ready: http://localhost:" + port + JettyHttpService.CONTEXT_PATH);
  }

  /**
   * Starts the server and the framework, which starts the bundles. Ending the process stops the
   * framework, then the server.
   */
  public static Framework start(int port) throws Exception {
    Server server = new Server(port);
    ServletContextHandler context = JettyHttpService.createContext(server, Path.of("stubs", "realm.properties"));
    server.start();

    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
        Constants.FRAMEWORK_STORAGE, "target/osgi",
        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
        Constants.FRAMEWORK_BOOTDELEGATION, "*",
        "osgi.parentClassloader", "fwk"));
    framework.start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        framework.stop();
        framework.waitForStop(10000);
        server.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));

    BundleContext bundleContext = framework.getBundleContext();
    Set<String> aliases = new HashSet<>();
    bundleContext.registerService(HttpService.class, new ServiceFactory<HttpService>() {
      @Override
      public HttpService getService(Bundle bundle, ServiceRegistration<HttpService> registration) {
        return new JettyHttpService(context, aliases, bundle);
      }

      @Override
      public void ungetService(Bundle bundle, ServiceRegistration<HttpService> registration, HttpService service) {
        // the servlets stay until the server stops
      }
    }, null);

    bundleContext.installBundle("reference:" + Path.of("stubs", "com.zenriza.ui.common.ext").toUri());
    Enumeration<URL> manifests = Launcher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
    while (manifests.hasMoreElements()) {
      URL manifest = manifests.nextElement();
      String name;
      try (InputStream in = manifest.openStream()) {
        name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
      }
      if (name != null && BUNDLES.matcher(name).lookingAt()) {
        // jar:file:/x.jar!/META-INF/MANIFEST.MF or file:/x/classes/META-INF/MANIFEST.MF
        String location = manifest.toString().replaceFirst("^jar:", "").replaceFirst("!?/META-INF/MANIFEST\\.MF$", "");
        bundleContext.installBundle("reference:" + location);
      }
    }
    framework.adapt(FrameworkWiring.class).resolveBundles(null);
    for (Bundle bundle : bundleContext.getBundles()) {
      if (STARTED.contains(bundle.getSymbolicName())) {
        bundle.start();
      }
    }
    return framework;
  }
}
