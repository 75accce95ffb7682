/*
 * Annotation that marks a resource method as the handler for HTTP PATCH requests; JAX-RS reads it
 * at runtime through @HttpMethod.
 */
package com.zenriza.repository.rest;

import jakarta.ws.rs.HttpMethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
@HttpMethod("PATCH")
@Documented
public @interface PATCH {
}
