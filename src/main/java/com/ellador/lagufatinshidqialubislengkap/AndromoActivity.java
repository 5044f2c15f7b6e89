package com.ellador.lagufatinshidqialubislengkap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: an AppCompat activity whose layout holds a toolbar with the id
 * toolbar. Subclasses supply the layout in setContentView() and get the toolbar's colors through
 * onToolbarSwatchReady once it is set up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityCheck.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views exist. The toolbar takes colorPrimary, and
     * -1 asks the subclass for the toolbar theme's own text color.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean inflate) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void onToolbarSwatchReady(final int toolbarColor, final int statusColor) {
    }

    /**
     * Ads are not part of this app, so there is nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public static class ActivityHelper {

        /**
         * True when the manifest names a parent for the activity, so Up can lead there.
         */
        public boolean isParentReachable(final Activity activity, final String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
