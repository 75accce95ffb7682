/*
 * Stand-in for the analytics datasource bundle (com.zenriza.analytics.datasource), which is not
 * published: one EntityManagerFactory, Hibernate on an in-memory H2 database whose schema is made
 * from the entities (META-INF/persistence.xml), created on first use.
 */
package com.zenriza.analytics.datasource;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

public class Activator {

  private static final Activator DEFAULT = new Activator();

  private EntityManagerFactory factory;

  public static Activator getDefault() {
    return DEFAULT;
  }

  /** A new EntityManager on each call; the caller closes it. */
  public synchronized EntityManager createEntityManager() {
    if (factory == null) {
      factory = Persistence.createEntityManagerFactory("repository");
    }
    return factory.createEntityManager();
  }
}
