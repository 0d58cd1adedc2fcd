package com.evlanex.masterburungglatikpikat;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the toolbar and its colors, Up navigation, and
 * the analytics of a screen's visit.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells whether a screen's parent screens can be reached from here. */
    public static class ParentChecker {
        /** True when one of the screen's parent classes is a screen of this app. */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app: try the next one.
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called once the toolbar's background and front colors are known; -1 when unknown. */
    protected void onToolbarSwatchReady(int backgroundColor, int frontColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && (actionBar != null)) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        else if (actionBar != null) {
            actionBar.hide();
        }
    }

    /** The toolbar's colors are handed on once the screen has made its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.resolveAttrInt(this, R.attr.toolbar_theme);
            int frontColor = (toolbarTheme != 0) ? ThemeUtils.colorOf(ThemeUtils.themeOf(this, toolbarTheme)) : -1;
            int backgroundColor = ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(backgroundColor != 0 ? backgroundColor : -1, frontColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.flurry.android.a.a(this, new LaunchCallback());
        AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.stop();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** The options menu common to the screens; a screen that consumed the menu passes true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean consumed) {
        return super.onCreateOptionsMenu(menu) || consumed || menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
