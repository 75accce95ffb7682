/*
 * Stand-in for the repository model (com.torrimex.app.repository.jpa.repo), which is not
 * published: a small JPA entity with the members that the REST resources and the stand-in
 * controller use.
 */
package com.torrimex.app.repository.jpa.repo;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/** A project, which holds packages. */
@Entity
public class Project {

  @Id
  @GeneratedValue
  private Long id;

  private String resourceName;

  protected Project() {
  }

  public Project(String resourceName) {
    this.resourceName = resourceName;
  }

  public String getResourceName() {
    return resourceName;
  }
}
