/*
 * Stand-in for the repository model (com.torrimex.app.repository.jpa.repo), which is not
 * published: a small JPA entity with the members that the REST resources and the stand-in
 * controller use.
 */
package com.torrimex.app.repository.jpa.repo;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;

/**
 * One delivery of a version, stored gzip-compressed. A delivery taken out of its version keeps
 * its row (version null), so that the builds made from it can still be read.
 */
@Entity
public class Source {

  @Id
  @GeneratedValue
  private Long resourceId;

  private String resourceName;

  @ManyToOne
  private Version version;

  @Lob
  private byte[] deliv;

  private String compression;

  protected Source() {
  }

  public Source(String resourceName, Version version, byte[] gzippedDeliv) {
    this.resourceName = resourceName;
    this.version = version;
    this.deliv = gzippedDeliv;
    this.compression = "GZIP";
  }

  public Long getResourceId() {
    return resourceId;
  }

  public String getResourceName() {
    return resourceName;
  }

  public byte[] getDeliv() {
    return deliv;
  }

  public void setVersion(Version version) {
    this.version = version;
  }
}
