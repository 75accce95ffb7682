package com.zenriza.repository.rest;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.zenriza.host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.launch.Framework;

/** The host, started once for the whole test run on a free port, and requests to it. */
final class Host {

  static final String V1 = "/services/api/1/application/default/repository/default";
  static final String V2 = "/services/api/2";
  static final String BASE;
  static final Framework FRAMEWORK;

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  static {
    try {
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      BASE = "http://localhost:" + port + "/drarara-xdi-analytics";
      FRAMEWORK = Launcher.start(port);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private Host() {
  }

  /** A request as the user (password = name in stubs/realm.properties); POST, PUT and PATCH are multipart. */
  static HttpResponse<String> send(String method, String path, String user, byte[] upload) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(UTF_8)));
    if (method.equals("GET") || method.equals("DELETE")) {
      request.method(method, HttpRequest.BodyPublishers.noBody());
    } else {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (upload != null) {
        body.writeBytes(("--part\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"package.pck\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        body.writeBytes(upload);
        body.writeBytes("\r\n".getBytes(UTF_8));
      }
      body.writeBytes("--part--\r\n".getBytes(UTF_8));
      request.header("Content-Type", "multipart/form-data; boundary=part")
          .method(method, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  static HttpResponse<String> call(String method, String path) throws Exception {
    return send(method, path, "admin", null);
  }

  static HttpResponse<String> get(String path) throws Exception {
    return call("GET", path);
  }

  /** A package file: a zip archive of name, XML, name, XML... */
  static byte[] zip(String... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  /** Creates the package and the version, and imports the deliveries into it; returns the package path. */
  static String version(String project, String pkg, String version, String... entries) throws Exception {
    String path = "/project/" + project + "/package/" + pkg;
    call("POST", V2 + path);
    call("POST", V1 + path + "/version/" + version);
    send("PATCH", V1 + path + "/version/" + version, "admin", zip(entries));
    return path;
  }

  /** The names of the deliveries deployed in the environment. */
  static List<String> deployed(String environment) throws Exception {
    return names(get(V2 + "/environment/" + environment + "/deliveries"));
  }

  /** The sorted names of the deliveries of a deliveries list. */
  static List<String> names(HttpResponse<String> list) {
    List<String> names = new ArrayList<>();
    JSONArray deliveries = new JSONObject(list.body()).getJSONArray("deliveries");
    for (int i = 0; i < deliveries.length(); i++) {
      names.add(deliveries.getJSONObject(i).getString("name"));
    }
    names.sort(null);
    return names;
  }

  /** The code of the first error of a JSON error body. */
  static String errorCode(HttpResponse<String> response) {
    return new JSONObject(response.body()).getJSONArray("errors").getJSONObject(0).getString("code");
  }
}
