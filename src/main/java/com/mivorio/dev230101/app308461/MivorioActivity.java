/*
 * Template for the app's screens. onCreate calls the subclass's setContentView. If
 * isToolbarEnabled, it installs the toolbar as action bar, shows up navigation per
 * isParentReachable, and reports the toolbar's background and title colours to
 * onToolbarSwatchReady. A one-second delayed call to onDelayedAdLoad is posted on a Handler and
 * removed in onDestroy, so it never runs after the screen is gone. Subclasses override the boolean
 * and analytics hooks, whose defaults turn everything off, and the home button finishes the
 * screen.
 */
package com.mivorio.dev230101.app308461;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, sets up
 * the toolbar as the support action bar and schedules the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();
    /**
     * Held in a field so onDestroy can remove exactly the Runnable that onCreate posted; a new
     * instance would not match.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds whether a screen has a parent to go up to: another screen class of the app named
     * by the screen's parent class names array.
     */
    static class ParentResolver {
        /**
         * The flavor names the look of the asking screen; every flavor resolves the same way.
         */
        boolean isReachable(MivorioActivity activity, String flavor) {
            // With package name P and entry "Main", the class tried is P.Main; an entry naming
            // this screen's own class is skipped, and the first entry that loads and extends
            // Activity answers true.
            String packagePrefix = activity.getPackageName() + ".";
            String ownClassName = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                String className = packagePrefix + name;
                if (className.equals(ownClassName)) continue;
                try {
                    // Class.forName loads and initializes the named class; a name missing from
                    // this build falls to the catch and the loop goes on.
                    if (Activity.class.isAssignableFrom(Class.forName(className))) return true;
                } catch (ClassNotFoundException e) {
                    // not a screen of this build
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below looks up R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns
            // it here rather than null.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            int backgroundColor = -1;
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable background yields a colour; a gradient, an image or no
            // background leaves -1.
            if (background instanceof ColorDrawable) backgroundColor = ((ColorDrawable) background).getColor();
            int titleColor = -1;
            // The title colour is taken from the first TextView child found; with none, titleColor
            // stays -1.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView) {
                    titleColor = ((TextView) child).getCurrentTextColor();
                    break;
                }
            }
            // The status bar is recoloured only when the subclass opts in and a background colour
            // was read.
            if (getHandleCustomWindowColor() && backgroundColor != -1) {
                getWindow().setStatusBarColor(backgroundColor);
            }
            onToolbarSwatchReady(backgroundColor, titleColor);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Whether the layout holds a toolbar ({@code R.id.toolbar}) to use as the action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Whether the status bar takes the toolbar's background colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether the screen shows the details of one entry rather than a list. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the toolbar offers up navigation. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The screen classes, relative to the app's package, that may be the parent of this one. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The kind of screen, as reported to analytics. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The screen's title, as reported to analytics. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Called once the toolbar is set up, with its background and title colours; -1 stands for a
     * colour that could not be read.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    /** Called once, a while after the screen is created, to load the ad banner. */
    public void onDelayedAdLoad() {
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /**
     * Ends the screen's options menu set-up after the subclass has inflated its items; with
     * hideMenu true the menu is not shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // Activity.onCreateOptionsMenu returns true, so the result is simply !hideMenu, and false
        // keeps the menu from showing.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes this screen, going back to whatever lies beneath it in the task
            // rather than starting a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
