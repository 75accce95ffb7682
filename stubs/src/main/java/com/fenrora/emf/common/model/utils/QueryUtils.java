/*
 * Stand-in for the model query helpers (com.fenrora.emf.common.model.utils), which are not
 * published: reads a stored delivery and its compression marker by the Source's resourceId.
 */
package com.fenrora.emf.common.model.utils;

import jakarta.persistence.EntityManager;

public class QueryUtils {

  private QueryUtils() {
  }

  public static byte[] getSourceDeliv(EntityManager em, Long resourceId) {
    return em.createQuery("select s.deliv from Source s where s.resourceId = :id", byte[].class)
        .setParameter("id", resourceId).getSingleResult();
  }

  public static String getSourceDelivCompression(EntityManager em, Long resourceId) {
    return em.createQuery("select s.compression from Source s where s.resourceId = :id", String.class)
        .setParameter("id", resourceId).getSingleResult();
  }
}
