/*
 * Stand-in for the RAP HTTP service API (org.eclipse.rap.service.http): the bundle only passes
 * null for it, so it has no members here.
 */
package org.eclipse.rap.service.http;

public interface HttpContext {
}
