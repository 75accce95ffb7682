/*
 * Stand-in for the repository model (com.torrimex.app.repository.jpa.repo), which is not
 * published: a small JPA entity with the members that the REST resources and the stand-in
 * controller use.
 */
package com.torrimex.app.repository.jpa.repo;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;

import java.util.HashMap;
import java.util.Map;

/** A package of a project, with its active version in each environment, by environment name. */
@Entity
public class Builder {

  @Id
  @GeneratedValue
  private Long id;

  private String resourceName;

  @ManyToOne
  private Project project;

  private boolean webService;

  @ManyToMany
  @JoinTable(name = "ACTIVE_VERSION")
  @MapKeyColumn(name = "ENVIRONMENT")
  private Map<String, Version> activeVersions = new HashMap<>();

  protected Builder() {
  }

  public Builder(String resourceName, Project project, boolean webService) {
    this.resourceName = resourceName;
    this.project = project;
    this.webService = webService;
  }

  public String getResourceName() {
    return resourceName;
  }

  public Project getProject() {
    return project;
  }

  public Map<String, Version> getActiveVersions() {
    return activeVersions;
  }
}
