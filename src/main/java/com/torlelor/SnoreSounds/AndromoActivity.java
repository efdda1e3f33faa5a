package com.torlelor.SnoreSounds;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: puts the screen's content in place, shows its title in the action
 * bar with an Up arrow only when its parent screen is reachable, and hands the theme's primary
 * colour to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to: the first screen of the app's screen list
     * is the top one, every other screen has it as its parent.
     */
    static class ParentChecker {
        /** The theme name does not change the answer. */
        boolean isReachable(Activity activity, String theme) {
            // The cast throws ClassCastException for an activity that does not extend
            // AndromoActivity.
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null || classNames.length == 0) {
                return false;
            }
            // List entries are relative to the package: with package p and entry X, the name
            // compared is "p.X".
            String firstClassName = activity.getPackageName() + "." + classNames[0];
            // Only the first entry is compared, so every screen except that one gets the Up arrow.
            return !firstClassName.equals(activity.getClass().getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view goes in before the action bar is looked up.
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The Up arrow follows isParentReachable; with no action bar nothing is shown.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from an image: the toolbar colour is the theme's, with the
        // toolbar theme's tints (-1).
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract boolean isParentReachable();
    public abstract String[] getParentClassNamesArray();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isToolbarEnabled();
    protected abstract void setContentView();
    protected abstract boolean isDetailActivity();
    protected abstract void onToolbarSwatchReady(int swatch, int theme);

    /** Screens load their ads here; the base has none. */
    public void onDelayedAdLoad() { }

    /** Shows the title in the action bar. */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** The screen inflates its own menu; the base only shows it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ignored) {
        // The inflater and the flag are not used; the framework's result decides whether the menu
        // is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
