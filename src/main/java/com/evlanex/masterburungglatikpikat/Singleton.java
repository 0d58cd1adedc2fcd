package com.evlanex.masterburungglatikpikat;

/**
 * Singleton created on demand through a holder class.
 */
public final class Singleton {
  private Singleton() {}

  static final class InstanceHolder {
    /**
     * Created when InstanceHolder is first loaded; class initialisation runs only once.
     */
    public static final Singleton INSTANCE = new Singleton();
  }
}
