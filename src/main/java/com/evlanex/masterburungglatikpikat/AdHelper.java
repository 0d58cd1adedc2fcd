package com.evlanex.masterburungglatikpikat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Places a banner in a screen's ad slot through the first enabled provider, by priority; the
 * slot is hidden when no provider shows one. The providers are the NoOp stand-ins, so no ad shows.
 */
public final class AdHelper {
    private static final AdProvider[] PROVIDERS = {
            new NoOpBannerProvider(), new NoOpAdProvider(), new NoOpInterstitialProvider(), new NoOpNativeProvider()};
    private static WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    private static WeakReference<ViewGroup> lastLayout = new WeakReference<ViewGroup>(null);

    private AdHelper() {
    }

    public static boolean attachBanner(Activity activity, ViewGroup layout) {
        if (layout == null) {
            return false;
        }
        lastActivity = new WeakReference<Activity>(activity);
        lastLayout = new WeakReference<ViewGroup>(layout);
        AdProvider[] providers = PROVIDERS.clone();
        Arrays.sort(providers, new Comparator<AdProvider>() {
            @Override
            public int compare(AdProvider a, AdProvider b) {
                return b.getPriority() - a.getPriority();
            }
        });
        for (AdProvider provider : providers) {
            if (provider.isEnabled() && provider.show(activity, layout, AdProvider.BANNER)) {
                layout.setVisibility(View.VISIBLE);
                AnalyticsTracker.logBannerAd();
                return true;
            }
        }
        layout.setVisibility(View.GONE);
        return false;
    }

    /** Shows the banner again in the last slot, when a screen comes back. */
    public static boolean resume() {
        Activity activity = lastActivity.get();
        ViewGroup layout = lastLayout.get();
        return (activity != null) && !activity.isFinishing() && attachBanner(activity, layout);
    }
}
