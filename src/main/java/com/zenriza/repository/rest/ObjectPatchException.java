package com.zenriza.repository.rest;

/**
 * Thrown by ObjectPatch when a patch cannot be applied.
 */
public class ObjectPatchException extends Exception {

    private static final long serialVersionUID = 1L;
}
