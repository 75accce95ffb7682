/*
 * Drives each REST job end to end against the one host that Host starts, sending real HTTP
 * requests as admin and checking status codes, JSON bodies and the deliveries left deployed. All
 * tests share that host and its store, so each test uses its own project name (j05, j06 and so on)
 * and its own environment names, which keeps packages, versions and deployments from different
 * tests apart. Most tests follow the same order: version() creates the package and version and
 * imports deliveries, then a version is made active, built for an environment and deployed before
 * anything is read back. Many jobs are called through both the V1 and the V2 prefix.
 */
package com.zenriza.repository.rest;

import static com.zenriza.repository.rest.Host.V1;
import static com.zenriza.repository.rest.Host.V2;
import static com.zenriza.repository.rest.Host.call;
import static com.zenriza.repository.rest.Host.deployed;
import static com.zenriza.repository.rest.Host.errorCode;
import static com.zenriza.repository.rest.Host.get;
import static com.zenriza.repository.rest.Host.send;
import static com.zenriza.repository.rest.Host.version;
import static com.zenriza.repository.rest.Host.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.rap.service.http.HttpService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/** One test for each job of the REST bundle, through the running host. */
class JobsTest {

  /**
   * A carries an ${environment} placeholder; builtDeliveryContent checks that the built copy of A
   * has env equal to the environment it was built for, while B has no placeholder.
   */
  private static final String A = "<delivery><name>a</name><env>${environment}</env></delivery>";
  private static final String B = "<delivery><name>b</name></delivery>";

  @Test
  void startThePlugin() {
    // Looks the REST bundle up by symbolic name in the framework that Host started; orElseThrow
    // fails the test when no such bundle is installed.
    Bundle bundle = Arrays.stream(Host.FRAMEWORK.getBundleContext().getBundles())
        .filter(b -> "com.zenriza.repository.rest".equals(b.getSymbolicName())).findFirst().orElseThrow();
    assertEquals(Bundle.ACTIVE, bundle.getState());
    // OBJECTCLASS holds an array of interface names, so the first entry of the first service in
    // use must be the HttpService class name.
    assertEquals(HttpService.class.getName(),
        ((String[]) bundle.getServicesInUse()[0].getProperty(Constants.OBJECTCLASS))[0]);
  }

  @Test
  void productVersion() throws Exception {
    // The info endpoint and the V1 version path must report the same product version string.
    assertEquals("1.0.0-stand-in", new JSONObject(get("/services/api/info").body()).getString("version"));
    assertEquals("1.0.0-stand-in", new JSONObject(get(V1 + "/version").body()).getString("version"));
  }

  @Test
  void openApiDocument() throws Exception {
    // The JSON document must map the V2 deliveries GET to operationId getDeliveries, and the YAML
    // form must carry the import operation too.
    JSONObject paths = new JSONObject(get("/services/openapi3.json").body()).getJSONObject("paths");
    assertEquals("getDeliveries",
        paths.getJSONObject("/api/2/environment/{env_name}/deliveries").getJSONObject("get").getString("operationId"));
    assertTrue(get("/services/openapi3.yaml").body().contains("operationId: importPck"));
  }

  @Test
  void swaggerUi() throws Exception {
    HttpResponse<String> page = get("/swagger-ui/api/2/");
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("swagger-initializer.js"));
    // The url in the initializer script may be relative; resolving it against the page directory
    // must give the JSON document, e.g. "../../../services/openapi3.json" from
    // BASE/swagger-ui/api/2/ climbs three levels to BASE and lands on BASE/services/openapi3.json.
    Matcher url = Pattern.compile("url: \"([^\"]+)\"").matcher(get("/swagger-ui/api/2/swagger-initializer.js").body());
    assertTrue(url.find());
    assertEquals(URI.create(Host.BASE + "/services/openapi3.json"),
        URI.create(Host.BASE + "/swagger-ui/api/2/").resolve(url.group(1)));
  }

  @Test
  void accessAndErrorMapping() throws Exception {
    // A guest gets 403 AUTH_FORBIDDEN, DELETE on a package path gets 405 REST_NOT_ALLOWED, and a
    // 300-character package name falls through to the generic 500 SERVER_ERROR; an unknown path
    // gives 404 with no body checked.
    HttpResponse<String> forbidden = send("POST", V2 + "/project/j05/package/k", "guest", null);
    assertEquals(403, forbidden.statusCode());
    assertEquals("AUTH_FORBIDDEN", errorCode(forbidden));
    HttpResponse<String> notAllowed = call("DELETE", V2 + "/project/j05/package/k");
    assertEquals(405, notAllowed.statusCode());
    assertEquals("REST_NOT_ALLOWED", errorCode(notAllowed));
    HttpResponse<String> tooLong = call("POST", V2 + "/project/j05/package/" + "k".repeat(300));
    assertEquals(500, tooLong.statusCode());
    assertEquals("SERVER_ERROR", errorCode(tooLong));
    assertEquals(404, get(V2 + "/unknown").statusCode());
  }

  @Test
  void createPackage() throws Exception {
    // Creating a package answers 201 the first time and 200 when it already exists, on both
    // prefixes; deployAsWebservice is passed only on the first V2 call.
    assertEquals(201, call("POST", V1 + "/project/j06/package/k").statusCode());
    assertEquals(200, call("POST", V1 + "/project/j06/package/k").statusCode());
    assertEquals(201, call("POST", V2 + "/project/j06/package/ws?deployAsWebservice=true").statusCode());
    assertEquals(200, call("POST", V2 + "/project/j06/package/ws").statusCode());
  }

  @Test
  void createVersion() throws Exception {
    // The package is created first, since a version belongs to a package; both prefixes answer
    // 201.
    call("POST", V2 + "/project/j07/package/k");
    assertEquals(201, call("POST", V1 + "/project/j07/package/k/version/v1").statusCode());
    assertEquals(201, call("POST", V2 + "/project/j07/package/k/version/v2").statusCode());
  }

  @Test
  void importAPackageFile() throws Exception {
    // The version is made with no deliveries so the PATCHes below do all the importing.
    String path = version("j08", "k", "v");
    // Snapshots the upload directories before and after the import; the difference must be exactly
    // one new directory, readable only by its owner.
    List<Path> uploads = uploadDirectories();
    assertEquals(200, send("PATCH", V1 + path + "/version/v", "admin", zip("a.xml", A)).statusCode());
    List<Path> made = uploadDirectories();
    made.removeAll(uploads);
    assertEquals(1, made.size());
    assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(made.get(0))));
    // The second PATCH adds b.xml without removing a.xml, so both exist after activation.
    assertEquals(200, send("PATCH", V2 + path + "/version/v", "admin", zip("b.xml", B)).statusCode());
    call("POST", V1 + path + "/environment/dev/version/v/active");
    assertEquals(200, get(V1 + path + "/environment/dev/active_version/delivery/a.xml/exist").statusCode());
    assertEquals(200, get(V1 + path + "/environment/dev/active_version/delivery/b.xml/exist").statusCode());
  }

  @Test
  void replaceAVersion() throws Exception {
    // PUT answers 201 when it creates the version and 200 when it replaces it; on V2 a new version
    // needs createVersion=true.
    String path = version("j09", "k", "old");
    assertEquals(201, send("PUT", V1 + path + "/version/v", "admin", zip("a.xml", A)).statusCode());
    assertEquals(200, send("PUT", V1 + path + "/version/v", "admin", zip("b.xml", B)).statusCode());
    assertEquals(201, send("PUT", V2 + path + "/version/w?createVersion=true", "admin", zip("a.xml", A)).statusCode());
    assertEquals(200, send("PUT", V2 + path + "/version/v", "admin", zip("c.xml", B)).statusCode());
    call("POST", V1 + path + "/environment/dev/version/v/active");
    // After the last PUT, a.xml is gone and c.xml is present, so PUT replaces the whole delivery
    // set where PATCH adds to it.
    assertEquals(404, get(V1 + path + "/environment/dev/active_version/delivery/a.xml/exist").statusCode());
    assertEquals(200, get(V1 + path + "/environment/dev/active_version/delivery/c.xml/exist").statusCode());
  }

  @Test
  void setTheActiveVersion() throws Exception {
    // Setting "active" through V1 and reading "working_version" through V2 must name the same
    // version.
    String path = version("j10", "k", "v", "a.xml", A);
    assertEquals(200, call("POST", V1 + path + "/environment/dev/version/v/active").statusCode());
    assertEquals("v", new JSONObject(get(V2 + path + "/environment/dev/working_version/name").body()).getString("name"));
  }

  @Test
  void readTheActiveVersionName() throws Exception {
    // The reverse direction: V2 "working" is set, V1 "active_version/name" returns the bare name
    // as plain text, not JSON.
    String path = version("j11", "k", "v", "a.xml", A);
    assertEquals(200, call("POST", V2 + path + "/environment/dev/version/v/working").statusCode());
    assertEquals("v", get(V1 + path + "/environment/dev/active_version/name").body());
  }

  @Test
  void duplicateAVersion() throws Exception {
    // V1 duplicates with duplicateEnvironmentSelection=false and V2 with no flag; both copies must
    // keep a.xml.
    String path = version("j12", "k", "v", "a.xml", A);
    assertEquals(201, call("POST", V1 + path + "/version/v/duplicate/c1?duplicateEnvironmentSelection=false").statusCode());
    assertEquals(201, call("POST", V2 + path + "/version/v/duplicate/c2").statusCode());
    call("POST", V1 + path + "/environment/dev/version/c2/active");
    assertEquals(200, get(V1 + path + "/environment/dev/version/c1/delivery/a.xml/exist").statusCode());
    assertEquals(200, get(V1 + path + "/environment/dev/active_version/delivery/a.xml/exist").statusCode());
  }

  @Test
  void duplicateTheActiveVersion() throws Exception {
    String path = version("j13", "k", "v", "a.xml", A);
    call("POST", V1 + path + "/environment/dev/version/v/active");
    // useAsNewSelectedVersion=true makes the copy c1 the active version in dev.
    assertEquals(201, call("POST", V1 + path + "/environment/dev/active_version/duplicate/c1?useAsNewSelectedVersion=true")
        .statusCode());
    assertEquals("c1", get(V1 + path + "/environment/dev/active_version/name").body());
    // Only dev has an active version, so single_environment resolves to dev; without the flag c2
    // does not become active and the name stays c1.
    assertEquals(201, call("POST", V1 + path + "/single_environment/active_version/duplicate/c2").statusCode());
    assertEquals("c1", get(V1 + path + "/environment/dev/active_version/name").body());
    assertEquals(200, get(V1 + path + "/environment/dev/version/c2/delivery/a.xml/exist").statusCode());
  }

  @Test
  void doesADeliveryExist() throws Exception {
    String path = version("j14", "k", "v", "a.xml", A);
    call("POST", V1 + path + "/environment/dev/version/v/active");
    // An existing delivery gives 200; a missing one gives 404 with a JSON body whose status is
    // "error".
    assertEquals(200, get(V1 + path + "/environment/dev/active_version/delivery/a.xml/exist").statusCode());
    HttpResponse<String> missing = get(V1 + path + "/environment/dev/version/v/delivery/b.xml/exist");
    assertEquals(404, missing.statusCode());
    assertEquals("error", new JSONObject(missing.body()).getString("status"));
  }

  @Test
  void rawDeliveryContent() throws Exception {
    // The accented text checks that content survives the UTF-8 zip upload and storage and comes
    // back unchanged by active and by named version.
    String xml = "<delivery>\u00e9t\u00e9</delivery>";
    String path = version("j15", "k", "v", "a.xml", xml);
    call("POST", V1 + path + "/environment/dev/version/v/active");
    assertEquals(xml, get(V1 + path + "/environment/dev/active_version/delivery/a.xml/content").body());
    assertEquals(xml, get(V1 + path + "/environment/dev/version/v/delivery/a.xml/content").body());
  }

  @Test
  void buildAVersion() throws Exception {
    // V1 orders the path version then environment, V2 environment then version; deployed() returns
    // sorted names, so the order in the zip does not matter.
    String path = version("j16", "k", "v", "a.xml", A, "b.xml", B);
    assertEquals(200, call("POST", V1 + path + "/version/v/environment/j16/build").statusCode());
    call("POST", V1 + path + "/version/v/environment/j16/deploy");
    assertEquals(List.of("a.xml", "b.xml"), deployed("j16"));
    // deletePrevious=true is accepted on V2 builds into a fresh environment.
    assertEquals(200, call("POST", V2 + path + "/environment/j16b/version/v/build?deletePrevious=true").statusCode());
    call("POST", V2 + path + "/environment/j16b/version/v/deploy");
    assertEquals(List.of("a.xml", "b.xml"), deployed("j16b"));
  }

  @Test
  void buildTheActiveVersion() throws Exception {
    String path = version("j17", "k", "v", "a.xml", A);
    call("POST", V1 + path + "/environment/j17/version/v/active");
    assertEquals(200, call("POST", V1 + path + "/active_version/environment/j17/build").statusCode());
    call("POST", V1 + path + "/active_version/environment/j17/deploy");
    assertEquals(List.of("a.xml"), deployed("j17"));
    // A second package of the same project is active only in j17s, so its single_environment
    // resolves there.
    String single = version("j17", "single", "v", "b.xml", B);
    call("POST", V1 + single + "/environment/j17s/version/v/active");
    assertEquals(200, call("POST", V1 + single + "/active_version/single_environment/build").statusCode());
    call("POST", V1 + single + "/active_version/single_environment/deploy");
    assertEquals(List.of("b.xml"), deployed("j17s"));
  }

  @Test
  void deployAVersion() throws Exception {
    // Two versions of one package, both built for j18, so each deploy below has a build to use.
    String path = version("j18", "k", "v", "a.xml", A);
    version("j18", "k", "w", "b.xml", B);
    call("POST", V1 + path + "/environment/j18/version/v/active");
    call("POST", V1 + path + "/version/v/environment/j18/build");
    call("POST", V1 + path + "/version/w/environment/j18/build");
    // Each verb is accepted, and each deploy replaces the deployed deliveries rather than adding
    // to them: w leaves only b.xml, v only a.xml.
    for (String method : List.of("POST", "PUT", "PATCH")) {
      assertEquals(200, call(method, V1 + path + "/version/w/environment/j18/deploy").statusCode());
      assertEquals(List.of("b.xml"), deployed("j18"));
      // v is active only in j18, so single_environment deploys v there.
      assertEquals(200, call(method, V1 + path + "/version/v/single_environment/deploy").statusCode());
      assertEquals(List.of("a.xml"), deployed("j18"));
    }
    assertEquals(200, call("POST", V2 + path + "/environment/j18/version/w/deploy").statusCode());
    assertEquals(List.of("b.xml"), deployed("j18"));
  }

  @Test
  void deployTheActiveVersion() throws Exception {
    String path = version("j19", "k", "v", "a.xml", A);
    version("j19", "k", "w", "b.xml", B);
    call("POST", V1 + path + "/version/v/environment/j19/build");
    call("POST", V1 + path + "/version/w/environment/j19/build");
    for (String method : List.of("POST", "PUT", "PATCH")) {
      // Re-activating v each pass means active_version follows the latest activation, then w is
      // activated for the single_environment deploy.
      call("POST", V1 + path + "/environment/j19/version/v/active");
      assertEquals(200, call(method, V1 + path + "/active_version/environment/j19/deploy").statusCode());
      assertEquals(List.of("a.xml"), deployed("j19"));
      call("POST", V1 + path + "/environment/j19/version/w/active");
      assertEquals(200, call(method, V1 + path + "/active_version/single_environment/deploy").statusCode());
      assertEquals(List.of("b.xml"), deployed("j19"));
    }
  }

  @Test
  void listDeployedDeliveries() throws Exception {
    String path = version("j20", "k", "v", "a.xml", A);
    call("POST", V2 + path + "/environment/j20/version/v/build");
    call("POST", V2 + path + "/environment/j20/version/v/deploy");
    HttpResponse<String> list = get(V2 + "/environment/j20/deliveries");
    assertEquals(200, list.statusCode());
    JSONObject body = new JSONObject(list.body());
    assertEquals("a.xml", body.getJSONArray("deliveries").getJSONObject(0).getString("name"));
    // Passing back the current checksum gives 304 when nothing was deployed since.
    assertEquals(304, get(V2 + "/environment/j20/deliveries?checksum=" + body.getInt("checksum")).statusCode());
  }

  @Test
  void builtDeliveryContent() throws Exception {
    // broken.xml is not well-formed XML; it is still built, deployed and listed, so the list has
    // two entries.
    String path = version("j21", "k", "v", "a.xml", A, "broken.xml", "<delivery>");
    call("POST", V2 + path + "/environment/j21/version/v/build");
    call("POST", V2 + path + "/environment/j21/version/v/deploy");
    JSONArray deliveries = new JSONObject(get(V2 + "/environment/j21/deliveries").body()).getJSONArray("deliveries");
    assertEquals(2, deliveries.length());
    for (int i = 0; i < deliveries.length(); i++) {
      // Content is fetched by the delivery id from the list; the broken one gives 404, while a.xml
      // comes back as JSON with env filled in as j21.
      HttpResponse<String> content = get(V1 + "/delivery/" + deliveries.getJSONObject(i).getString("id") + "/content");
      if (deliveries.getJSONObject(i).getString("name").equals("broken.xml")) {
        assertEquals(404, content.statusCode());
      } else {
        assertEquals("j21", new JSONObject(content.body()).getJSONObject("content").getJSONObject("delivery").getString("env"));
      }
    }
  }

  /** The directories that uploads were written to, in the temporary folder. */
  private static List<Path> uploadDirectories() throws IOException {
    // Only direct entries of the temporary folder are listed; the try closes the directory stream.
    try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
      return files.filter(file -> file.getFileName().toString().startsWith("fileupload_")).collect(Collectors.toList());
    }
  }
}
