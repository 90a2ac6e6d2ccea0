/*
 * Gives every screen the same start-up. onCreate lets the subclass set its layout, then shows or
 * hides the support action bar according to isToolbarEnabled, and turns on the up arrow when
 * isParentReachable allows it. onPostCreate then passes the theme's colorPrimary to
 * onToolbarSwatchReady, which subclasses override to tint their own controls. Subclasses supply
 * the abstract answers, and ParentHelper checks their parent class names against the running
 * activity.
 */
package com.fennorex.katyperry.music;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's content view, shows the action bar with the
 * screen's title, and hands the toolbar colour to the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read and configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With no support action bar, for example under a theme without one, both the toolbar flag
        // and the up arrow are left alone.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The up arrow is shown only when the subclass reports a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // opaque white: no main colour of its own, the subclass takes it from the toolbar theme
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), Color.WHITE);
    }

    /** Sets the title shown in the action bar. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The inflater and searchEnabled arguments go unused here; only the platform's default menu
     * handling runs.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called when ads may be loaded after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour and the main colour for the controls (-1: no swatch). */
    protected void onToolbarSwatchReady(int swatchColor, int mainColor) {
    }

    /** Tells whether the up arrow has a parent screen to go to. */
    static class ParentHelper {
        /**
         * Walks the activity's parent class names, each joined to the package name. It returns
         * true at the first name that is not the running activity's own class. A
         * non-AndromoActivity, or an empty array, gives false, and so does a list naming only the
         * activity itself.
         */
        boolean isReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!activity.getClass().getName().equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
