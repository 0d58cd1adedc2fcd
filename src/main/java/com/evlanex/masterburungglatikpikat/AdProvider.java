package com.evlanex.masterburungglatikpikat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network behind AdHelper. This build has none: the providers are the NoOp ones.
 */
public abstract class AdProvider {
    static final int BANNER = 1;

    public abstract boolean show(Activity activity, ViewGroup viewGroup, int adType);

    protected abstract boolean isEnabled();

    protected abstract int getPriority();

    protected abstract boolean attach(Activity activity, View adView);
}
