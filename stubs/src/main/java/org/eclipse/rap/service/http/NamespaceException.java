/*
 * Stand-in for the RAP HTTP service API (org.eclipse.rap.service.http): thrown when an alias is
 * already registered.
 */
package org.eclipse.rap.service.http;

public class NamespaceException extends Exception {

  private static final long serialVersionUID = 1L;

  public NamespaceException(String message) {
    super(message);
  }
}
