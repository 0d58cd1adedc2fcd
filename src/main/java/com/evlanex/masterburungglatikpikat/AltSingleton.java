package com.evlanex.masterburungglatikpikat;

/**
 * Singleton created on demand through a holder class.
 */
public final class AltSingleton {
  private AltSingleton() {}

  static final class InstanceHolder {
    /**
     * Created when InstanceHolder is first loaded; class initialisation runs only once.
     */
    public static final AltSingleton INSTANCE = new AltSingleton();
  }
}
