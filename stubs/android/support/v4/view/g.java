package android.support.v4.view;

import android.view.MenuItem;

import com.ellador.lagufatinshidqialubislengkap.R;

/**
 * Stand-in for an obfuscated name of the support library's menu item helper: it starts and stops
 * the refresh animation of a menu item through the real MenuItemCompat.
 */
public class g {

    /** Starts the animation: the item shows a spinning progress bar. */
    public static void b(final MenuItem item) {
        MenuItemCompat.setActionView(item, R.layout.action_refresh_progress);
    }

    /** Stops the animation. */
    public static void a(final MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }
}
