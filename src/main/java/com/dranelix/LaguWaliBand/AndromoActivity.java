/*
 * Base screen that sets the layout on creation and then shows or hides the support action bar, and
 * after creation hands the theme's primary colours to the screen. Subclasses answer the abstract
 * questions: onCreate reads isToolbarEnabled and isParentReachable, and onPostCreate calls
 * onToolbarSwatchReady only when the toolbar is enabled.
 */
package com.dranelix.LaguWaliBand;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view and the action bar, and tells the
 * screen the bar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen has a parent to go up to.
     */
    public static class ParentResolver {
        /**
         * @param style the navigation style of the app
         * @return whether the manifest names a parent of the activity
         */
        public boolean isReachable(Activity activity, String style) {
            // The style argument is not read. The answer depends only on whether the manifest
            // declares a parent activity.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Called once the action bar's colours are known.
     */
    protected abstract void onToolbarSwatchReady(int lightColor, int darkColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, so the bar fetched below is whichever
        // one exists after the screen's own setContentView has run.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A screen with no support action bar skips both branches. With the toolbar disabled the
        // bar is hidden; otherwise the up arrow shows only when isParentReachable says so.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // colorPrimary is passed as the light colour and colorPrimaryDark as the dark one,
            // both resolved from this screen's theme. Nothing is passed when the toolbar is
            // disabled.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes a screen's options menu.
     *
     * @param hasCommonItems whether the screen shows the app's common menu items; this app has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasCommonItems) {
        // The inflater and hasCommonItems are not used; the result is just the default answer for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an ad that waited for the screen may be loaded. */
    public void onDelayedAdLoad() {
    }
}
