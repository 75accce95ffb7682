/*
 * Checks the rules that the jobs depend on: V2 name checks and V1 version uniqueness,
 * single_environment needing exactly one active environment, build needing deliveries and deploy
 * needing a build, the deliveries checksum following deploys and the web-service filter, and
 * import errors. Each test uses its own project name, so its packages and environments do not meet
 * those of other tests on the shared host.
 */
package com.zenriza.repository.rest;

import static com.zenriza.repository.rest.Host.V1;
import static com.zenriza.repository.rest.Host.V2;
import static com.zenriza.repository.rest.Host.call;
import static com.zenriza.repository.rest.Host.deployed;
import static com.zenriza.repository.rest.Host.errorCode;
import static com.zenriza.repository.rest.Host.get;
import static com.zenriza.repository.rest.Host.names;
import static com.zenriza.repository.rest.Host.send;
import static com.zenriza.repository.rest.Host.version;
import static com.zenriza.repository.rest.Host.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest {

  private static final String XML = "<delivery/>";

  @Test
  void v2NamesAreCheckedAndV1VersionsAreUnique() throws Exception {
    String path = version("names", "k", "v", "a.xml", XML);
    // List.of sends all four requests before the loop; in each the name bad-name is refused by V2
    // with 422 and status "error".
    for (HttpResponse<String> invalid : List.of(call("POST", V2 + "/project/names/package/bad-name"),
        call("POST", V2 + path + "/version/bad-name"), call("POST", V2 + path + "/version/v/duplicate/bad-name"),
        send("PUT", V2 + path + "/version/bad-name?createVersion=true", "admin", zip("a.xml", XML)))) {
      assertEquals(422, invalid.statusCode());
      assertEquals("error", new JSONObject(invalid.body()).getString("status"));
    }
    // Creating an existing version through V1 gives 409 VERSION_ALREADY_EXISTS, unlike a repeated
    // package create.
    HttpResponse<String> existing = call("POST", V1 + path + "/version/v");
    assertEquals(409, existing.statusCode());
    assertEquals("VERSION_ALREADY_EXISTS", errorCode(existing));
  }

  @Test
  void singleEnvironmentNeedsExactlyOneActiveEnvironment() throws Exception {
    String path = version("single", "k", "v", "a.xml", XML);
    // With no active environment single_environment gives 404; with two active ones, single1 and
    // single2, it gives 409.
    assertEquals(404, call("POST", V1 + path + "/active_version/single_environment/build").statusCode());
    call("POST", V1 + path + "/environment/single1/version/v/active");
    call("POST", V1 + path + "/environment/single2/version/v/active");
    assertEquals(409, call("POST", V1 + path + "/version/v/single_environment/deploy").statusCode());
  }

  @Test
  void buildNeedsDeliveriesAndDeployNeedsABuild() throws Exception {
    // An empty version fails to build with 424 EMPTY_VERSION, and deploying the failed build gives
    // 404.
    String path = version("build", "k", "empty");
    HttpResponse<String> empty = call("POST", V1 + path + "/version/empty/environment/build/build");
    assertEquals(424, empty.statusCode());
    assertEquals("EMPTY_VERSION", errorCode(empty));
    assertEquals(404, call("POST", V1 + path + "/version/empty/environment/build/deploy").statusCode());
  }

  @Test
  void deliveriesChecksumFollowsDeploysAndWebServiceFlag() throws Exception {
    String path = version("checksum", "k", "v", "a.xml", XML);
    // A second package flagged as a web service, in the same project and environment as k.
    call("POST", V2 + "/project/checksum/package/ws?deployAsWebservice=true");
    call("POST", V1 + "/project/checksum/package/ws/version/v");
    send("PATCH", V1 + "/project/checksum/package/ws/version/v", "admin", zip("ws.xml", XML));
    call("POST", V2 + path + "/environment/checksum/version/v/build");
    call("POST", V2 + path + "/environment/checksum/version/v/deploy");
    // The checksum is taken after only k is deployed, so deploying ws must change it: the old
    // value then gets 200 and a new checksum.
    int checksum = new JSONObject(get(V2 + "/environment/checksum/deliveries").body()).getInt("checksum");
    call("POST", V2 + "/project/checksum/package/ws/environment/checksum/version/v/build");
    call("POST", V2 + "/project/checksum/package/ws/environment/checksum/version/v/deploy");
    HttpResponse<String> changed = get(V2 + "/environment/checksum/deliveries?checksum=" + checksum);
    assertEquals(200, changed.statusCode());
    assertNotEquals(checksum, new JSONObject(changed.body()).getInt("checksum"));
    assertEquals(List.of("a.xml", "ws.xml"), deployed("checksum"));
    // isWebService splits the list: true keeps only ws.xml, false only a.xml.
    assertEquals(List.of("ws.xml"), names(get(V2 + "/environment/checksum/deliveries?isWebService=true")));
    assertEquals(List.of("a.xml"), names(get(V2 + "/environment/checksum/deliveries?isWebService=false")));
  }

  @Test
  void importNeedsTheVersionWhenAskedAndAZipArchive() throws Exception {
    String path = version("import", "k", "v");
    // A V2 PATCH to a version that does not exist gives 404 VERSION_NOT_FOUND; raw XML that is not
    // a zip gives PACKAGE_IMPORT_ERROR, with its status code not checked.
    HttpResponse<String> missing = send("PATCH", V2 + path + "/version/missing", "admin", zip("a.xml", XML));
    assertEquals(404, missing.statusCode());
    assertEquals("VERSION_NOT_FOUND", errorCode(missing));
    HttpResponse<String> notZip = send("PATCH", V1 + path + "/version/v", "admin", XML.getBytes(StandardCharsets.UTF_8));
    assertEquals("PACKAGE_IMPORT_ERROR", errorCode(notZip));
  }
}
