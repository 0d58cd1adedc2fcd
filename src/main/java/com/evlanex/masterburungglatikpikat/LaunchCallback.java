/*
 * Implements the one callback method with two calls in turn: first a bare package name key and
 * value, then an app_launch event carrying a one-entry map with that name.
 */
package com.evlanex.masterburungglatikpikat;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback that logs the app launch.
 */
final class LaunchCallback implements com.flurry.android.b {

  @Override
  public final void a() {
    com.flurry.android.a.a("package_name", "com.example.masterburungglatikpikat");
    final Map<String, String> bundle = new HashMap<String, String>();
    bundle.put("package_name", "com.example.masterburungglatikpikat");
    com.flurry.android.a.a("app_launch", bundle);
  }
}
