package com.evlanex.masterburungglatikpikat;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics event logging through Flurry.
 */
public final class AnalyticsTracker {

  /**
   * Logs a page view; the activity type is only added when it is neither null nor empty.
   * 
   * @param activity the name of the activity
   */
  public static void logPageView(final String activity) {
    if (com.flurry.android.a.a()) {
      // A new map per call, so events never share a bundle.
      final Map<String, String> bundle = new HashMap<String, String>();
      bundle.put("package_name", "com.example.masterburungglatikpikat");
      // Both checks are needed: equals on null would throw, and an empty name adds no
      // activity_type key.
      if (activity != null) if (!activity.equals("")) bundle.put("activity_type", activity);
      com.flurry.android.a.a("page_view", bundle);
    }
  }

  /**
   * Convenience to check whether the tracker is actually tracking
   * 
   * @return whether the tracker is tracking
   */
  public static boolean isActive() {
    return com.flurry.android.a.a();
  }

  /**
   * Calls through to the tracker while tracking is active.
   */
  public static void stop() {
    // Same guard as the other methods, so b is only called once that check passes.
    if (com.flurry.android.a.a()) com.flurry.android.a.b();
  }

  /**
   * Logs a banner ad event while tracking is active.
   */
  public static void logBannerAd() {
    if (com.flurry.android.a.a()) {
      final Map<String, String> bundle = new HashMap<String, String>();
      bundle.put("package_name", "com.example.masterburungglatikpikat");
      com.flurry.android.a.a("banner_ad", bundle);
    }
  }
}
