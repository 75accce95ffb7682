/*
 * Stand-in for the repository controller (com.torrimex.app.repository.repo.util), which is not
 * published: the operations that the REST resources call, on the JPA model of
 * com.torrimex.app.repository.jpa.repo. There is one application and one repository, so their
 * names are not read. Writes run in a transaction on the given EntityManager.
 */
package com.torrimex.app.repository.repo.util;

import com.torrimex.app.repository.jpa.repo.Build;
import com.torrimex.app.repository.jpa.repo.BuildSource;
import com.torrimex.app.repository.jpa.repo.Builder;
import com.torrimex.app.repository.jpa.repo.Project;
import com.torrimex.app.repository.jpa.repo.Source;
import com.torrimex.app.repository.jpa.repo.Version;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.TypedQuery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RestRepositoryController {

  /** Creates the project when missing; true when the package is new, false when it existed. */
  public boolean createBuilder(EntityManager em, String application, String repository, String projectName,
      String packageName, Boolean deployAsWebservice, String user) {
    return inTransaction(em, () -> {
      Project project = findProject(em, projectName);
      if (project == null) {
        project = new Project(projectName);
        em.persist(project);
      }
      if (findBuilder(em, project, packageName) != null) {
        return false;
      }
      em.persist(new Builder(packageName, project, Boolean.TRUE.equals(deployAsWebservice)));
      return true;
    });
  }

  public void createVersion(EntityManager em, String application, String repository, String projectName,
      String packageName, String versionName, String user) {
    inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      if (findVersion(em, builder, versionName) != null) {
        throw RestApiException.VERSION_ALREADY_EXISTS;
      }
      em.persist(new Version(versionName, builder));
      return null;
    });
  }

  /**
   * Adds the deliveries of a package file to the version, replacing those of the same name. When
   * versionMustExist is false a missing version is created, and true is returned.
   */
  public boolean importPackage(EntityManager em, String application, String repository, String projectName,
      String packageName, String versionName, String path, boolean versionMustExist, String user) {
    return importFile(em, projectName, packageName, versionName, path, versionMustExist, false);
  }

  /** As importPackage, after all the deliveries of the version have been removed. */
  public boolean removeAllVersionSources(EntityManager em, String application, String projectName,
      String packageName, String versionName, String path, boolean versionMustExist, String user) {
    return importFile(em, projectName, packageName, versionName, path, versionMustExist, true);
  }

  public void setActiveVersion(EntityManager em, String application, String repository, String projectName,
      String packageName, String environment, String versionName, String user) {
    inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      builder.getActiveVersions().put(environment, version(em, builder, versionName));
      return null;
    });
  }

  public Version getActiveVersion(String application, String projectName, String packageName, String environment,
      EntityManager em) {
    Builder builder = builder(em, projectName, packageName);
    return activeVersion(builder, environment(builder, environment));
  }

  /**
   * Copies the version and its deliveries; true when the copy is new. "true" makes the copy
   * active wherever the original is active.
   */
  public boolean duplicateVersion(EntityManager em, String application, String repository, String projectName,
      String packageName, String versionName, String copyName, String duplicateEnvironmentSelection,
      String user) {
    return inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      Version original = version(em, builder, versionName);
      boolean created = findVersion(em, builder, copyName) == null;
      Version copy = copy(em, builder, original, copyName);
      if (Boolean.parseBoolean(duplicateEnvironmentSelection)) {
        builder.getActiveVersions().replaceAll((environment, active) -> active == original ? copy : active);
      }
      return created;
    });
  }

  /** Copies the environment's active version; "true" makes the copy active there. */
  public boolean duplicateActiveVersion(EntityManager em, String application, String repository,
      String projectName, String packageName, String environment, String copyName, String useAsNewSelectedVersion,
      String user) {
    return inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      String env = environment(builder, environment);
      boolean created = findVersion(em, builder, copyName) == null;
      Version copy = copy(em, builder, activeVersion(builder, env), copyName);
      if (Boolean.parseBoolean(useAsNewSelectedVersion)) {
        builder.getActiveVersions().put(env, copy);
      }
      return created;
    });
  }

  /** The delivery of the environment's active version, or null when it has none of that name. */
  public Source getSource(EntityManager em, String application, String repository, String projectName,
      String environment, String packageName, String deliveryName) {
    Builder builder = builder(em, projectName, packageName);
    return findSource(em, activeVersion(builder, environment(builder, environment)), deliveryName);
  }

  /** The delivery of the named version, or null when it has none of that name. */
  public Source getSource(EntityManager em, String application, String repository, String projectName,
      String environment, String versionName, String packageName, String deliveryName) {
    Builder builder = builder(em, projectName, packageName);
    if (count(em, "select count(b) from Build b where b.environment = :env", environment) == 0
        && count(em, "select count(b) from Builder b join b.activeVersions v where key(v) = :env", environment) == 0) {
      throw RestApiException.ENVIRONMENT_NOT_FOUND;
    }
    return findSource(em, version(em, builder, versionName), deliveryName);
  }

  public void build(EntityManager em, String application, String repository, String projectName,
      String packageName, String versionName, String environment, String user, boolean deletePrevious) {
    inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      build(em, version(em, builder, versionName), environment(builder, environment), deletePrevious);
      return null;
    });
  }

  public void buildActiveVersion(EntityManager em, String application, String repository, String projectName,
      String packageName, String environment, String user) {
    inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      String env = environment(builder, environment);
      build(em, activeVersion(builder, env), env, false);
      return null;
    });
  }

  /** The newest build of the version for the environment becomes the one deployed there. */
  public void deploy(EntityManager em, String application, String repository, String projectName,
      String packageName, String versionName, String environment, String user) {
    inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      deploy(em, builder, version(em, builder, versionName), environment(builder, environment));
      return null;
    });
  }

  public void deployActiveVersion(EntityManager em, String application, String repository, String projectName,
      String packageName, String environment, String user) {
    inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      String env = environment(builder, environment);
      deploy(em, builder, activeVersion(builder, env), env);
      return null;
    });
  }

  public void deployActiveVersionOnSingleEnv(EntityManager em, String application, String repository,
      String projectName, String packageName, String user) {
    deployActiveVersion(em, application, repository, projectName, packageName, null, user);
  }

  /** The built deliveries deployed in the environment, of web-service packages or not when asked. */
  public List<BuildSource> getEnvBuild(EntityManager em, String application, String repository, String environment,
      Boolean isWebService) {
    TypedQuery<BuildSource> query = em.createQuery("select s from BuildSource s where s.build.deployed = true"
        + " and s.build.environment = :env"
        + (isWebService == null ? "" : " and s.build.version.builder.webService = :webService")
        + " order by s.deliveryId", BuildSource.class).setParameter("env", environment);
    if (isWebService != null) {
      query.setParameter("webService", isWebService);
    }
    return new ArrayList<>(query.getResultList());
  }

  public BuildSource getBuildSource(EntityManager em, String application, String repository, String deliveryId) {
    return em.find(BuildSource.class, deliveryId);
  }

  public static Map<String, String> getBuildValues(Build build) {
    Version version = build.getVersion();
    return Map.of("project", version.getBuilder().getProject().getResourceName(),
        "package", version.getBuilder().getResourceName(), "version", version.getResourceName(),
        "environment", build.getEnvironment());
  }

  public static List<String> getConfNamesFromBuild(Build build) {
    return List.of(build.getEnvironment());
  }

  private boolean importFile(EntityManager em, String projectName, String packageName, String versionName,
      String path, boolean versionMustExist, boolean removeAll) {
    Map<String, byte[]> deliveries = readPackage(path);
    return inTransaction(em, () -> {
      Builder builder = builder(em, projectName, packageName);
      Version version = findVersion(em, builder, versionName);
      boolean created = version == null;
      if (created) {
        if (versionMustExist) {
          throw RestApiException.VERSION_NOT_FOUND;
        }
        version = new Version(versionName, builder);
        em.persist(version);
      }
      store(em, version, deliveries, removeAll);
      return created;
    });
  }

  /** A package file is a zip archive of delivery files: name to gzip-compressed content. */
  private static Map<String, byte[]> readPackage(String path) {
    Map<String, byte[]> deliveries = new LinkedHashMap<>();
    try (ZipFile zip = new ZipFile(path)) {
      for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
        ZipEntry entry = entries.nextElement();
        if (!entry.isDirectory()) {
          ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
          try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            zip.getInputStream(entry).transferTo(out);
          }
          deliveries.put(entry.getName(), gzipped.toByteArray());
        }
      }
    } catch (IOException e) {
      throw RestApiException.PACKAGE_IMPORT_ERROR;
    }
    return deliveries;
  }

  /** Adds the deliveries to the version, in place of those of the same name, or of all when asked. */
  private static void store(EntityManager em, Version version, Map<String, byte[]> deliveries, boolean removeAll) {
    for (Source source : sources(em, version)) {
      if (removeAll || deliveries.containsKey(source.getResourceName())) {
        source.setVersion(null);
      }
    }
    deliveries.forEach((name, deliv) -> em.persist(new Source(name, version, deliv)));
  }

  private static Version copy(EntityManager em, Builder builder, Version original, String copyName) {
    Version copy = findVersion(em, builder, copyName);
    if (copy == null) {
      copy = new Version(copyName, builder);
      em.persist(copy);
    }
    Map<String, byte[]> deliveries = new LinkedHashMap<>();
    for (Source source : sources(em, original)) {
      deliveries.put(source.getResourceName(), source.getDeliv());
    }
    store(em, copy, deliveries, false);
    return copy;
  }

  private static void build(EntityManager em, Version version, String environment, boolean deletePrevious) {
    List<Source> sources = sources(em, version);
    if (sources.isEmpty()) {
      throw RestApiException.EMPTY_VERSION;
    }
    if (deletePrevious) {
      for (Build previous : builds(em, version, environment)) {
        if (!previous.isDeployed()) {
          em.remove(previous);
        }
      }
    }
    Build build = new Build(version, environment);
    for (Source source : sources) {
      build.getBuildSources().add(new BuildSource(UUID.randomUUID().toString(),
          checksum(source.getDeliv(), environment), build, source));
    }
    em.persist(build);
  }

  private static void deploy(EntityManager em, Builder builder, Version version, String environment) {
    List<Build> builds = builds(em, version, environment);
    if (builds.isEmpty()) {
      throw RestApiException.BUILD_NOT_FOUND;
    }
    em.createQuery("select b from Build b where b.version.builder = :builder and b.environment = :env"
        + " and b.deployed = true", Build.class).setParameter("builder", builder).setParameter("env", environment)
        .getResultList().forEach(deployed -> deployed.setDeployed(false));
    builds.get(0).setDeployed(true);
  }

  /** The version's builds for the environment, newest first. */
  private static List<Build> builds(EntityManager em, Version version, String environment) {
    return em.createQuery("select b from Build b where b.version = :version and b.environment = :env"
        + " order by b.id desc", Build.class).setParameter("version", version).setParameter("env", environment)
        .getResultList();
  }

  private static String checksum(byte[] deliv, String environment) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(deliv);
      return HexFormat.of().formatHex(digest.digest(environment.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A null environment is the one environment in which the package has an active version. */
  private static String environment(Builder builder, String environment) {
    if (environment != null) {
      return environment;
    }
    Set<String> environments = builder.getActiveVersions().keySet();
    if (environments.isEmpty()) {
      throw RestApiException.ACTIVE_VERSION_NOT_FOUND;
    }
    if (environments.size() > 1) {
      throw RestApiException.SEVERAL_ENVIRONMENTS;
    }
    return environments.iterator().next();
  }

  private static Version activeVersion(Builder builder, String environment) {
    return required(builder.getActiveVersions().get(environment), RestApiException.ACTIVE_VERSION_NOT_FOUND);
  }

  private static Builder builder(EntityManager em, String projectName, String packageName) {
    Project project = required(findProject(em, projectName), RestApiException.PROJECT_NOT_FOUND);
    return required(findBuilder(em, project, packageName), RestApiException.PACKAGE_NOT_FOUND);
  }

  private static Version version(EntityManager em, Builder builder, String versionName) {
    return required(findVersion(em, builder, versionName), RestApiException.VERSION_NOT_FOUND);
  }

  private static Project findProject(EntityManager em, String name) {
    return first(em.createQuery("select p from Project p where p.resourceName = :name", Project.class)
        .setParameter("name", name));
  }

  private static Builder findBuilder(EntityManager em, Project project, String name) {
    return first(em.createQuery("select b from Builder b where b.project = :project and b.resourceName = :name",
        Builder.class).setParameter("project", project).setParameter("name", name));
  }

  private static Version findVersion(EntityManager em, Builder builder, String name) {
    return first(em.createQuery("select v from Version v where v.builder = :builder and v.resourceName = :name",
        Version.class).setParameter("builder", builder).setParameter("name", name));
  }

  private static Source findSource(EntityManager em, Version version, String name) {
    return first(em.createQuery("select s from Source s where s.version = :version and s.resourceName = :name",
        Source.class).setParameter("version", version).setParameter("name", name));
  }

  private static List<Source> sources(EntityManager em, Version version) {
    return em.createQuery("select s from Source s where s.version = :version order by s.resourceId", Source.class)
        .setParameter("version", version).getResultList();
  }

  private static long count(EntityManager em, String jpql, String environment) {
    return em.createQuery(jpql, Long.class).setParameter("env", environment).getSingleResult();
  }

  private static <T> T first(TypedQuery<T> query) {
    return query.getResultStream().findFirst().orElse(null);
  }

  private static <T> T required(T value, RestApiException missing) {
    if (value == null) {
      throw missing;
    }
    return value;
  }

  private static <T> T inTransaction(EntityManager em, Supplier<T> work) {
    EntityTransaction transaction = em.getTransaction();
    transaction.begin();
    try {
      T result = work.get();
      transaction.commit();
      return result;
    } finally {
      if (transaction.isActive()) {
        transaction.rollback();
      }
    }
  }
}
