/*
 * Applies a patch to any target, returning the result or throwing ObjectPatchException.
 */
package com.zenriza.repository.rest;

public interface ObjectPatch {
    <T> T apply(T target) throws ObjectPatchException;
}
