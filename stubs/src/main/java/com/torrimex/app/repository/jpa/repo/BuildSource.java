/*
 * Stand-in for the repository model (com.torrimex.app.repository.jpa.repo), which is not
 * published: a small JPA entity with the members that the REST resources and the stand-in
 * controller use.
 */
package com.torrimex.app.repository.jpa.repo;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Objects;

/**
 * One built delivery. Equal when deliveryId and checksum are: the deliveries list hashes its
 * elements, and that hash must be the same on every request.
 */
@Entity
public class BuildSource {

  @Id
  private String deliveryId;

  private String checksum;

  @ManyToOne
  private Build build;

  @ManyToOne
  private Source source;

  protected BuildSource() {
  }

  public BuildSource(String deliveryId, String checksum, Build build, Source source) {
    this.deliveryId = deliveryId;
    this.checksum = checksum;
    this.build = build;
    this.source = source;
  }

  public String getDeliveryId() {
    return deliveryId;
  }

  public String getChecksum() {
    return checksum;
  }

  public Build getBuild() {
    return build;
  }

  public Source getSource() {
    return source;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BuildSource other && Objects.equals(deliveryId, other.deliveryId)
        && Objects.equals(checksum, other.checksum);
  }

  @Override
  public int hashCode() {
    return Objects.hash(deliveryId, checksum);
  }
}
