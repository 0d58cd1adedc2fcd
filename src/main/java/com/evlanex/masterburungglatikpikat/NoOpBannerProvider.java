/*
 * Every method here returns a fixed result no matter what it receives: show, isEnabled and attach
 * give false, while getPriority gives zero.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A No-Op version of AdProvider; every call reports false or zero.
 */
public final class NoOpBannerProvider extends AdProvider {
    @Override
    public final boolean show(Activity activity, ViewGroup viewGroup, int adType) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

    /**
     * Neither the activity nor the ad view is touched, so a null for either still just yields
     * false.
     */
    @Override
    protected final boolean attach(Activity activity, View adView) {
        return false;
    }
}
