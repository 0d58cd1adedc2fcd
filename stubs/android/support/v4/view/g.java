/*
 * Stand-in for an obfuscated support-library helper that no served package holds: it starts and
 * stops a menu item's progress by giving the item an indeterminate progress bar as its action
 * view, over the platform's own MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Stops the item's progress. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the item's progress. */
    public static void b(MenuItem item) {
        item.setActionView(com.evlanex.masterburungglatikpikat.R.layout.refresh_progress);
    }
}
