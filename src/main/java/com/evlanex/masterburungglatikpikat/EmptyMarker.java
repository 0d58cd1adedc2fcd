package com.evlanex.masterburungglatikpikat;

/**
 * Empty marker class.
 */
public final class EmptyMarker {
}
