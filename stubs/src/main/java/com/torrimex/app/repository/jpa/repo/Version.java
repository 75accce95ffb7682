/*
 * Stand-in for the repository model (com.torrimex.app.repository.jpa.repo), which is not
 * published: a small JPA entity with the members that the REST resources and the stand-in
 * controller use.
 */
package com.torrimex.app.repository.jpa.repo;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/** A version of a package; its deliveries are the Sources that point at it. */
@Entity
public class Version {

  @Id
  @GeneratedValue
  private Long id;

  private String resourceName;

  @ManyToOne
  private Builder builder;

  protected Version() {
  }

  public Version(String resourceName, Builder builder) {
    this.resourceName = resourceName;
    this.builder = builder;
  }

  public String getResourceName() {
    return resourceName;
  }

  public Builder getBuilder() {
    return builder;
  }
}
