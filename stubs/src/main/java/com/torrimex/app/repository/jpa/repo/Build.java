/*
 * Stand-in for the repository model (com.torrimex.app.repository.jpa.repo), which is not
 * published: a small JPA entity with the members that the REST resources and the stand-in
 * controller use.
 */
package com.torrimex.app.repository.jpa.repo;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.ArrayList;
import java.util.List;

/** A build of a version for a named environment, with one BuildSource per delivery. */
@Entity
public class Build {

  @Id
  @GeneratedValue
  private Long id;

  @ManyToOne
  private Version version;

  private String environment;

  private boolean deployed;

  @OneToMany(mappedBy = "build", cascade = CascadeType.ALL)
  private List<BuildSource> buildSources = new ArrayList<>();

  protected Build() {
  }

  public Build(Version version, String environment) {
    this.version = version;
    this.environment = environment;
  }

  public Version getVersion() {
    return version;
  }

  public String getEnvironment() {
    return environment;
  }

  public boolean isDeployed() {
    return deployed;
  }

  public void setDeployed(boolean deployed) {
    this.deployed = deployed;
  }

  public List<BuildSource> getBuildSources() {
    return buildSources;
  }
}
