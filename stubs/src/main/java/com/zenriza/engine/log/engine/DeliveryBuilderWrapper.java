/*
 * Stand-in for the delivery engine (com.zenriza.engine.log.engine), which is not published: it
 * builds a delivery for a client as JSON, with each ${key} of the delivery XML replaced by the
 * build's value and the XML turned into JSON by org.json.
 */
package com.zenriza.engine.log.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.XML;

public class DeliveryBuilderWrapper {

  private final String deliveryId;
  private final String user;
  private final String resourceName;
  private final Map<String, String> values;
  private final List<String> confNames;

  /** The fourth argument, an empty string at the one call site, is not used by this stand-in. */
  public DeliveryBuilderWrapper(String deliveryId, String user, String resourceName, String unused,
      Map<String, String> values, List<String> confNames) {
    this.deliveryId = deliveryId;
    this.user = user;
    this.resourceName = resourceName;
    this.values = values;
    this.confNames = confNames;
  }

  public void build(InputStream delivery, OutputStream out) throws IOException {
    String xml = new String(delivery.readAllBytes(), StandardCharsets.UTF_8);
    for (Map.Entry<String, String> value : values.entrySet()) {
      xml = xml.replace("${" + value.getKey() + "}", value.getValue());
    }
    JSONObject json = new JSONObject().put("id", deliveryId).put("name", resourceName).put("user", user)
        .put("configurations", confNames).put("content", XML.toJSONObject(xml));
    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
  }
}
